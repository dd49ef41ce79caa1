/*
 * Follows a song from the detail screen into the player. Play on the detail screen sends a preview
 * URL that contains the music id, and the player prepares it through Robolectric's
 * ShadowMediaPlayer. The play button then toggles between Pause and Play. It first reads Pause,
 * since playback is already running once the media is ready.
 */
package com.welvetix.music.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvetix.music.Host;
import com.welvetix.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerLaguTest {

    @Test
    public void playButtonPlaysPreviewAndPausesAndResumes() throws Exception {
        // The start check runs first so the detail screen can load file "f0001" and show its Play
        // button.
        Host.startBehindCheck();
        final DetailMusic detail = Robolectric.buildActivity(DetailMusic.class,
                new Intent().putExtra("musicId", "f0001")).setup().get();
        Host.waitUntil(() -> detail.findViewById(R.id.menuPlay).isShown());
        detail.findViewById(R.id.menuPlay).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals("http://www.4shared.com/preview/f0001.mp3", play.getStringExtra("audioUrl"));

        // the device knows the media: 3 minutes, ready at once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(detail, Uri.parse(play.getStringExtra("audioUrl"))),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The media info is registered before the player is built and is keyed by the exact
        // "audioUrl" the player receives.
        PlayerLagu player = Robolectric.buildActivity(PlayerLagu.class, play).setup().get();
        final Button button = player.findViewById(R.id.buttonPlay);
        // The button's enabling is the signal that the media is prepared.
        Host.waitUntil(button::isEnabled);
        assertEquals("Morning Rain.mp3", ((TextView) player.findViewById(R.id.title)).getText().toString());
        // A duration of 180000 ms shows as 00:03:00, and the position starts at zero.
        assertEquals("00:00:00 / 00:03:00", ((TextView) player.findViewById(R.id.textTime)).getText().toString());
        assertEquals("Pause", button.getText().toString());

        // Each click flips the label, from Pause to Play and back to Pause.
        button.performClick();
        assertEquals("Play", button.getText().toString());
        button.performClick();
        assertEquals("Pause", button.getText().toString());
        final ImageView thumb = player.findViewById(R.id.thumb);
        // The thumbnail loads apart from playback, so it is only awaited, not compared.
        Host.waitUntil(() -> thumb.getDrawable() != null);
    }
}
