/*
 * Runs downloads through the system DownloadManager when it receives start and stop intents, and
 * reports each download's progress by broadcast. A DOWNLOAD_START intent carries a caller key
 * "dlid" and a JSON "data" string. onStartCommand first looks the key up in the in-memory map,
 * then in the system download table via checkId, and enqueues a new request through request() only
 * when both lookups miss. It then starts a polling thread that reads the download's row every 200
 * ms and broadcasts DOWNLOAD_UPDATE until the row succeeds, fails or disappears. DOWNLOAD_STOP
 * cancels a download by its system id and forgets its key.
 */
package com.welvetix.music.plug;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDownload extends Service {

    /**
     * DOWNLOAD_START and DOWNLOAD_STOP are read as intent actions, DOWNLOAD_UPDATE is the action
     * of the progress broadcast, and the STATUS_ values go in that broadcast's "state" extra.
     */
    public static String
            DOWNLOAD_START = "DOWNLOAD_START",
            DOWNLOAD_STOP = "DOWNLOAD_STOP",

            DOWNLOAD_FINISH = "DOWNLOAD_FINISH",
            DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE",

            STATUS_FAILED = "STATUS_FAILED",
            STATUS_PAUSED = "STATUS_PAUSED",
            STATUS_PENDING = "STATUS_PENDING",
            STATUS_RUNNING = "STATUS_RUNNING",
            STATUS_SUCCESSFUL = "STATUS_SUCCESSFUL";

    /**
     * Set to the service itself in onCreate; the polling thread uses it to send broadcasts.
     */
    private Context context;
    /**
     * Maps a caller's dlid to the DownloadManager id enqueued for it by this service instance. The
     * map is empty again whenever the service is recreated, so onStartCommand also falls back to
     * checkId.
     */
    private HashMap<String,Long> downloadList;
    private DownloadManager downloadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        downloadList = new HashMap<>();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents with no action do nothing, and neither does a null intent.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();

            if (StringUtils.equals(action, DOWNLOAD_START)) {
                String dlid = intent.getStringExtra("dlid");
                Long request = downloadList.get(dlid);

                if (request == null) {
                    // request() stores the dlid as the row description and checkId matches on that
                    // description, so a download enqueued by an earlier service instance is found
                    // again instead of being enqueued twice.
                    request = checkId(dlid);
                    if (request == null) {
                        String data = intent.getStringExtra("data");
                        request = request(dlid, data);
                        // request() returns 0 when the JSON cannot be read. That value is not
                        // stored, so a later start with the same dlid tries to enqueue again.
                        if (request != 0) {
                            downloadList.put(dlid, request);
                        }
                    }
                }

                // Every start intent launches its own polling thread, even for a key whose
                // download is already known.
                startDownload(request);

            } else if (StringUtils.equals(action, DOWNLOAD_STOP)) {

                // The stop intent must carry the system id as "reqid", the same value the update
                // broadcasts carry. If reqid is 0 or missing, nothing is cancelled and the map
                // entry stays.
                long reqid = intent.getLongExtra("reqid", 0);
                String dlid = intent.getStringExtra("dlid");

                if (reqid != 0) {
                    // DownloadManager.remove stops the download if it is running, deletes any
                    // partial or complete file, and drops the row, so the poller then finds no row
                    // and exits.
                    downloadManager.remove(reqid);
                    downloadList.remove(dlid);
                }

            }
        }

        // START_NOT_STICKY means the system does not restart the service after killing it, so the
        // map is rebuilt only through checkId on later starts.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start intents and does not support binding.
        return null;
    }

    /**
     * Polls the row for one system download id on a new thread and broadcasts a DOWNLOAD_UPDATE
     * for each poll that finds the row. Each broadcast carries dlid, reqid, title, state, msg,
     * size, finished and percent; the successful one also carries uri.
     */
    private void startDownload(final Long request) {

        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set to false on success, on failure, or when the row no longer exists. The loop
                // also stops if an interrupt is seen at the loop test.
                boolean downloading = true;
                // Declared outside the loop, so a poll where the sizes are not yet known reports
                // the last percent that was computed.
                int percent = 0;

                while (downloading && !Thread.interrupted()) {
                    String statusText = "";

                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason = cursor.getInt(columnReason);

                        int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String fileuri = cursor.getString(uriIndex);

                        int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        long filesize = cursor.getLong(totalIndex);

                        int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long downloaded = cursor.getLong(downloadedIndex);

                        int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        String title = cursor.getString(titleIndex);

                        int descIndex = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                        String desc = cursor.getString(descIndex);

                        // request() set the description to the caller's dlid, so its first
                        // space-separated token recovers that key for the broadcast.
                        String dlid = desc.split(" ")[0];


                        Intent intent = new Intent(DOWNLOAD_UPDATE);
                        intent.putExtra("dlid", dlid);
                        intent.putExtra("reqid", request);
                        intent.putExtra("title", title);

                        boolean onSize = false;

                        // The total size is -1 until the server reports it, and the downloaded
                        // count starts at 0. Percent and the size extras are therefore filled only
                        // once both values are positive.
                        if (filesize > 0 && downloaded > 0) {
                            onSize = true;
                            // Rounds to the nearest whole percent: 1,500 of 4,000 bytes gives 37.5
                            // + 0.5 = 38.
                            percent = (int)(downloaded * 100d / filesize + 0.5);
                        }

                        // Failed and successful rows end the loop, while paused, pending and
                        // running rows keep it polling. Every branch sets the same five extras, so
                        // receivers can read one set of keys.
                        switch (status) {

                            // A failure reports 0 for size, finished and percent whatever progress
                            // was made. msg names the reason constant, or stays empty for a reason
                            // code not listed here.
                            case DownloadManager.STATUS_FAILED:
                                downloading = false;
                                switch (reason) {
                                    case DownloadManager.ERROR_CANNOT_RESUME:
                                        statusText = "ERROR_CANNOT_RESUME";
                                        break;
                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                        statusText = "ERROR_DEVICE_NOT_FOUND";
                                        break;
                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                        statusText = "ERROR_FILE_ALREADY_EXISTS";
                                        break;
                                    case DownloadManager.ERROR_FILE_ERROR:
                                        statusText = "ERROR_FILE_ERROR";
                                        break;
                                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                        statusText = "ERROR_HTTP_DATA_ERROR";
                                        break;
                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                        statusText = "ERROR_INSUFFICIENT_SPACE";
                                        break;
                                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                        statusText = "ERROR_TOO_MANY_REDIRECTS";
                                        break;
                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                        statusText = "ERROR_UNHANDLED_HTTP_CODE";
                                        break;
                                    case DownloadManager.ERROR_UNKNOWN:
                                        statusText = "ERROR_UNKNOWN";
                                        break;
                                }
                                intent.putExtra("state", STATUS_FAILED);
                                intent.putExtra("msg", statusText);
                                intent.putExtra("size", 0);
                                intent.putExtra("finished", 0);
                                intent.putExtra("percent", 0);
                                break;

                            // Paused downloads keep polling; msg names why the download is
                            // waiting.
                            case DownloadManager.STATUS_PAUSED:
                                switch (reason) {
                                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                        statusText = "PAUSED_QUEUED_FOR_WIFI";
                                        break;
                                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                        statusText = "PAUSED_WAITING_FOR_NETWORK";
                                        break;
                                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                        statusText = "PAUSED_WAITING_TO_RETRY";
                                        break;
                                    case DownloadManager.PAUSED_UNKNOWN:
                                        statusText = "PAUSED_UNKNOWN";
                                        break;
                                }
                                intent.putExtra("state", STATUS_PAUSED);
                                intent.putExtra("msg", statusText);
                                intent.putExtra("size", onSize ? filesize:0);
                                intent.putExtra("finished", onSize ? downloaded:0);
                                intent.putExtra("percent", percent);
                                break;

                            case DownloadManager.STATUS_PENDING:
                                intent.putExtra("state", STATUS_PENDING);
                                intent.putExtra("msg", "");
                                intent.putExtra("size", onSize ? filesize:0);
                                intent.putExtra("finished", onSize ? downloaded:0);
                                intent.putExtra("percent", percent);
                                break;

                            case DownloadManager.STATUS_RUNNING:
                                intent.putExtra("state", STATUS_RUNNING);
                                intent.putExtra("msg", "");
                                intent.putExtra("size", onSize ? filesize:0);
                                intent.putExtra("finished", onSize ? downloaded:0);
                                intent.putExtra("percent", percent);
                                break;

                            // Only the successful update carries "uri", taken from the row's local
                            // URI column.
                            case DownloadManager.STATUS_SUCCESSFUL:
                                downloading = false;
                                intent.putExtra("state", STATUS_SUCCESSFUL);
                                intent.putExtra("msg", "");
                                intent.putExtra("size", onSize ? filesize:0);
                                intent.putExtra("finished", onSize ? downloaded:0);
                                intent.putExtra("percent", percent);
                                intent.putExtra("uri", fileuri);
                                break;
                        }

                        // Sent as an implicit broadcast with the DOWNLOAD_UPDATE action. Receivers
                        // tell downloads apart by dlid or reqid.
                        context.sendBroadcast(intent);

                    } else {
                        // No row exists for this id, for example after a stop removed it, so
                        // polling ends without a broadcast.
                        downloading = false;
                    }
                    cursor.close();

                    try {
                        // Pausing 200 ms between polls gives about five updates a second while a
                        // download runs.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a DownloadManager request from the JSON fields url, title, filename and mime, saving
     * the file under that filename in the public Downloads directory. The dlid becomes the row
     * description, which is how checkId and the polling thread link rows back to the caller.
     * Returns the system id, or 0 if the JSON is malformed or any of the four fields is missing.
     */
    private Long request(String dlid, String data) {
        Long id = 0L;
        try {
            JSONObject json = new JSONObject(data);
            String url = json.getString("url");
            String title = json.getString("title");
            String filename = json.getString("filename");
            String mime = json.getString("mime");

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(title);
            request.setDescription(dlid);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.setMimeType(mime);
            // The notification is shown while the download is in progress.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // Lets the media scanner index the finished file.
            request.allowScanningByMediaScanner();
            id = downloadManager.enqueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Scans the download table and returns the id of the first row whose description is dlid,
     * ignoring case. Returns null if no row matches.
     */
    private Long checkId(String dlid) {
        // The query has no filter, so every download row this app can see is scanned.
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                int indexId = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                long idDl = cursor.getLong(indexId);

                int descIndex = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                String desc = cursor.getString(descIndex);
                // The match ignores case, so description "AB1" matches dlid "ab1"; StringUtils
                // also counts two nulls as equal.
                if (StringUtils.equalsIgnoreCase(desc, dlid)) {
                    cursor.close();
                    return idDl;
                }

                cursor.moveToNext();
            }
        }
        // Reached only when no row matched, so the cursor is closed here before returning null.
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }
}
