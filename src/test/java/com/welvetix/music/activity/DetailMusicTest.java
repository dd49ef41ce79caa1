/*
 * Robolectric tests for DetailMusic. Before each test the host runs the licence check with the
 * permission granted, and the default time zone is set to UTC so that dates print without an
 * offset. A screen is opened either with a musicId extra, which loads asynchronously and is
 * therefore waited for, or with a json extra of one file row. The tests check the title, the file
 * and ID3 text, the visibility of the menu buttons, the thumbnail and status bar colour, and the
 * exact text of each error case.
 */
package com.welvetix.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvetix.music.Host;
import com.welvetix.music.R;

import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailMusicTest {

    @Before
    public void startBehindCheck() {
        // GlobalUtils.timeZone reads this default, so the formatted dates in the assertions do not
        // depend on the machine's zone.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        Host.startBehindCheck();
    }

    @Test
    public void fileByIdShowsDetailsId3AndThumbnail() {
        final DetailMusic detail = open(new Intent().putExtra("musicId", "f0001"));
        final TextView fileinfo = detail.findViewById(R.id.fileinfo);
        // The id case loads in the background, so the test waits until the info text has been
        // filled in before reading it.
        Host.waitUntil(() -> fileinfo.getText().length() > 0);
        assertEquals("Morning Rain.mp3", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // Size text comes from readableFileSize with one decimal, and the date uses the "dd MMM
        // yyyy HH:mm" pattern in UTC.
        assertEquals("Date : 01 Jan 2026 00:00\nSize : 976.6 KB\nMime Type : audio/mpeg\n"
                + "Md5 : 93391ee219447973934a89e6aedb1edb\nA song about morning rain.\n", fileinfo.getText().toString());
        // Length is shown as HH:mm:ss, so 180 seconds reads "00:03:00".
        assertEquals("Bitrate : 128 kbps\nSample Rate : 44100\nLength : 00:03:00\nYear : 2019\n"
                + "Title : Morning Rain\nArtist : Welvetix Band\n",
                ((TextView) detail.findViewById(R.id.exifContent)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.menuPlay).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.menuDownload).getVisibility());
        final ImageView thumb = detail.findViewById(R.id.thumb);
        // The image loads asynchronously, so the status bar colour is checked only after the
        // drawable is in place.
        Host.waitUntil(() -> thumb.getDrawable() != null);
        // the thumbnail has no muted colour: the palette falls back to black
        Host.waitUntil(() -> detail.getWindow().getStatusBarColor() == Color.BLACK);
    }

    @Test
    public void rowJsonShowsDetailsAndDropsShortYear() {
        // A row JSON needs no network request, so the assertions below run without waiting.
        String json = "{\"id\":\"f0003\",\"name\":\"Sunset_Drive.mp3\",\"mimeType\":\"audio/mpeg\","
                + "\"md5\":\"9d24\",\"modified\":\"2026-03-07T10:14:00.000Z\",\"size\":1475026,"
                + "\"id3\":{\"bitrate\":\"256\",\"year\":\"19\",\"length\":\"194\"}}";
        DetailMusic detail = open(new Intent().putExtra("json", json));
        // The underscore in the file name appears as a space in the title.
        assertEquals("Sunset Drive.mp3", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // The "19" year is left out of the ID3 text, and 194 seconds is shown as "00:03:14".
        assertEquals("Bitrate : 256 kbps\nLength : 00:03:14\n",
                ((TextView) detail.findViewById(R.id.exifContent)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.menuPlay).getVisibility());
    }

    @Test
    public void notMusicUnknownIdBadJsonAndNoExtrasShowErrors() {
        // Each case opens a fresh screen and waits for the error layout to become visible.
        assertEquals("This file is not music.", waitForError(open(new Intent().putExtra("musicId", "f9002"))));
        assertEquals("This file is not available.", waitForError(open(new Intent().putExtra("musicId", "nothing"))));
        assertTrue(waitForError(open(new Intent().putExtra("json", "{not json"))).startsWith("Error: "));
        // With neither musicId nor json in the intent, the screen reports an empty JSON.
        assertEquals("Error: Json Null Or Empty", waitForError(open(new Intent())));
    }

    /**
     * setup drives the activity through create, start and resume, as a launch would.
     */
    private static DetailMusic open(Intent intent) {
        return Robolectric.buildActivity(DetailMusic.class, intent).setup().get();
    }

    private static String waitForError(DetailMusic detail) {
        final View layoutError = detail.findViewById(R.id.layoutError);
        // The message is read only after the error layout is visible, because the error may appear
        // after background work has finished.
        Host.waitUntil(() -> layoutError.getVisibility() == View.VISIBLE);
        return ((TextView) detail.findViewById(R.id.errorInfo)).getText().toString();
    }
}
