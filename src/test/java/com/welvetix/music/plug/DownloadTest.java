/*
 * Drives downloads from the detail screen through ServiceDownload and the DownloadLibs dialog on
 * Robolectric's DownloadManager shadow. Download on the detail screen starts a DOWNLOAD_START
 * service intent, which the tests run by hand, and the service enqueues a request. The test then
 * sets the request's status and byte counts itself to bring up the dialog's progress, Open and
 * error states. Cancel sends another service intent that removes the request.
 * DownloadsShadow.CURSORS collects the cursors opened on the download table so the test can check
 * that each one was closed.
 */
package com.welvetix.music.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvetix.music.DownloadsShadow;
import com.welvetix.music.Host;
import com.welvetix.music.R;
import com.welvetix.music.activity.DetailMusic;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The application, its DownloadManager and the shadow that counts and exposes enqueued
     * requests are shared by every test and set again before each one.
     */
    private Application app;
    private DownloadManager manager;
    private ShadowDownloadManager downloads;

    @Before
    public void startBehindCheck() {
        Host.startBehindCheck();
        app = RuntimeEnvironment.getApplication();
        manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads = shadowOf(manager);
        // Cursors left over from an earlier test are cleared so the closing check sees only this
        // test's.
        DownloadsShadow.CURSORS.clear();
    }

    @Test
    public void downloadEnqueuesShowsProgressAndOpensFinishedFile() throws Exception {
        DetailMusic detail = openDetail();
        DownloadLibs dialog = startDownload(detail);
        DownloadManager.Request request = enqueued();
        // The request takes the file name as its title and the file id as its description.
        assertEquals("Morning Rain.mp3", shadowOf(request).getTitle().toString());
        assertEquals("f0001", shadowOf(request).getDescription().toString());
        assertEquals("audio/mpeg", shadowOf(request).getMimeType().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        // The saved name turns the space in "Morning Rain" into an underscore.
        assertEquals("Morning_Rain.mp3", file.getName());

        // the device's download manager moves the request on
        shadowOf(request).setTotalSize(1000000);
        shadowOf(request).setBytesSoFar(350000);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // 350000 of 1000000 bytes is 35%. Sizes are shown in units of 1024, so 350000 / 1024 gives
        // 341.8 KB and 1000000 / 1024 gives 976.6 KB.
        Host.waitUntil(() -> text(dialog, R.id.textPercent).equals("35%"));
        assertEquals("STATUS_RUNNING", text(dialog, R.id.textProgress));
        assertEquals("341.8 KB", text(dialog, R.id.textFinished));
        assertEquals("976.6 KB", text(dialog, R.id.textSize));

        // The file is created on disk before success is reported, so the finished file that Open
        // and Play point to exists.
        file.getParentFile().mkdirs();
        file.createNewFile();
        shadowOf(request).setBytesSoFar(1000000);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Host.waitUntil(() -> text(dialog, R.id.cancel).equals("Open"));
        // Once the download has finished, the cancel button reads Open and starts the player with
        // the local file's URI.
        dialog.findViewById(R.id.cancel).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(Uri.fromFile(file).toString(), play.getStringExtra("audioUrl"));

        // a file already downloaded opens the dialog finished, and Play plays it
        detail.findViewById(R.id.menuDownload).performClick();
        DownloadLibs finished = (DownloadLibs) ShadowDialog.getLatestDialog();
        assertEquals("Open", text(finished, R.id.cancel));
        assertEquals(100, ((ProgressBar) finished.findViewById(R.id.progress)).getProgress());
        // Reopening a finished file enqueues nothing new, so the count stays at one.
        assertEquals(1, downloads.getRequestCount());
        // Play now uses the downloaded file instead of the preview.
        detail.findViewById(R.id.menuPlay).performClick();
        assertEquals(Uri.fromFile(file).toString(), shadowOf(detail).getNextStartedActivity().getStringExtra("audioUrl"));
        // a file whose id is inside this one's plays its own preview
        DetailMusic other = openDetail(new Intent().putExtra("json", "{\"id\":\"f000\",\"name\":\"t.mp3\",\"mimeType\":\"audio/mpeg\","
                + "\"md5\":\"m\",\"modified\":\"2026-01-01T00:00:00Z\",\"size\":1,\"previewUrl\":\"https://www.4shared.com/t.mp3\"}"));
        // "f000" is a prefix of "f0001", yet Play still gives this file's own previewUrl.
        other.findViewById(R.id.menuPlay).performClick();
        assertEquals("https://www.4shared.com/t.mp3", shadowOf(other).getNextStartedActivity().getStringExtra("audioUrl"));
        // every cursor opened on the download table is closed again
        Host.waitUntil(() -> DownloadsShadow.CURSORS.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void cleanedNameRepeatedStartEnqueuesOnceAndCancelRemovesRequest() {
        // Each of the twelve special characters, one of them an escaped quote in the JSON, becomes
        // an underscore. The stem is then cut to 100 characters, made of 24 cleaned characters
        // plus 76 of the hundred x, and .mp3 is kept.
        String name = "a|b?c*d<e\\\"f:g>h+i[j]k/l'" + StringUtils.repeat('x', 100) + ".mp3";
        DownloadLibs dialog = startDownload(openDetail(new Intent().putExtra("json", "{\"id\":\"f0002\",\"name\":\""
                + name + "\",\"mimeType\":\"audio/mpeg\",\"md5\":\"m\",\"modified\":\"2026-01-01T00:00:00Z\",\"size\":1}")));
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_" + StringUtils.repeat('x', 76) + ".mp3",
                new File(shadowOf(enqueued()).getDestination().getPath()).getName());
        // A second start for the same dlid, even with empty data, must not enqueue again.
        Intent again = new Intent(app, ServiceDownload.class).setAction(ServiceDownload.DOWNLOAD_START)
                .putExtra("dlid", "f0002").putExtra("data", "{}");
        runService(again);
        assertEquals(1, downloads.getRequestCount());
        // a dlid inside an earlier one's is a download of its own
        runService(new Intent(again).putExtra("dlid", "f000").putExtra("data",
                "{\"url\":\"https://www.4shared.com/f000.mp3\",\"title\":\"t\",\"filename\":\"t.mp3\",\"mime\":\"audio/mpeg\"}"));
        assertEquals(2, downloads.getRequestCount());
        // The extra request is removed so that the cancel step can end with no requests left.
        manager.remove(2);

        // Any status change reaches the dialog, and PENDING with no bytes shows 0%.
        shadowOf(enqueued()).setStatus(DownloadManager.STATUS_PENDING);
        // a broadcast of the service has reached the dialog
        Host.waitUntil(() -> text(dialog, R.id.textPercent).equals("0%"));
        dialog.findViewById(R.id.cancel).performClick();
        // Cancel starts the service again, and running that intent removes the last request.
        runService(shadowOf(app).getNextStartedService());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void failedDownloadShowsError() {
        DownloadLibs dialog = startDownload(openDetail());
        shadowOf(enqueued()).setStatus(DownloadManager.STATUS_FAILED);
        Host.waitUntil(() -> text(dialog, R.id.textProgress).equals("STATUS_FAILED"));
        // The toast holds only its "Error: " prefix here.
        assertEquals("Error: ", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.hide).performClick();
        // Hiding the dialog unregisters its DOWNLOAD_UPDATE receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ServiceDownload.DOWNLOAD_UPDATE)));
    }

    /**
     * Opens the detail screen for f0001, the file most of these tests download.
     */
    private static DetailMusic openDetail() {
        return openDetail(new Intent().putExtra("musicId", "f0001"));
    }

    /**
     * The Download button showing is the point at which the tests may click it.
     */
    private static DetailMusic openDetail(Intent intent) {
        final DetailMusic detail = Robolectric.buildActivity(DetailMusic.class, intent).setup().get();
        Host.waitUntil(() -> detail.findViewById(R.id.menuDownload).isShown());
        return detail;
    }

    /** Download on the detail screen: the link is fetched, the service started, the dialog shown. */
    private DownloadLibs startDownload(DetailMusic detail) {
        detail.findViewById(R.id.menuDownload).performClick();
        // A one-slot array lets the lambda keep the intent it finds, since a lambda cannot assign
        // a local variable.
        final Intent[] service = new Intent[1];
        Host.waitUntil(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(ServiceDownload.DOWNLOAD_START, service[0].getAction());
        // Robolectric only records started services, so the captured intent is run here, and
        // exactly one request must result.
        runService(service[0]);
        assertEquals(1, downloads.getRequestCount());
        return (DownloadLibs) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the request behind the first row of an unfiltered query, and closes the cursor so
     * the closing check at the end holds.
     */
    private DownloadManager.Request enqueued() {
        Cursor cursor = manager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        return downloads.getRequest(id);
    }

    private static void runService(Intent intent) {
        // Builds a fresh service for each intent, creates it, and delivers the intent with flags 0
        // and start id 1.
        Robolectric.buildService(ServiceDownload.class, intent).create().startCommand(0, 1);
    }

    private static String text(DownloadLibs dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
