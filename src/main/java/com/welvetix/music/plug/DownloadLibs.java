/*
 * Shows a dialog that tracks one download, identified by dlid, through broadcasts from
 * ServiceDownload. While the dialog is started it listens for update, stop, start and finish
 * actions, ignores those carrying another dlid, and copies reqid, state, sizes and percent into
 * its progress views. Its second button sends a stop request to ServiceDownload once a reqid has
 * arrived. After success that button is relabelled to open and launches PlayerLagu with the saved
 * uri. When built with hasFinish true, the dialog starts directly in the successful state, using
 * the given size and file uri.
 */
package com.welvetix.music.plug;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvetix.music.R;
import com.welvetix.music.activity.PlayerLagu;

import org.apache.commons.lang3.StringUtils;

public class DownloadLibs extends Dialog {
    /**
     * Starts as pending and then takes whatever state the latest matching broadcast carries;
     * openCancel chooses between opening and stopping from it.
     */
    private String state = ServiceDownload.STATUS_PENDING;
    /**
     * Zero means no request id has arrived yet, and openCancel sends no stop request until a
     * broadcast sets it.
     */
    private long reqid = 0;
    private GlobalUtils globalUtils;

    private ProgressBar progress;
    private TextView textFinished;
    private TextView textPercent;
    private TextView textSize;
    private TextView textProgress;

    /**
     * Location of the finished file, set from fileUri or from a successful broadcast and passed to
     * the player.
     */
    private String uri;

    private Resources res;

    private Button cancel;

    private final Context context;

    private final String dlid;

    private final String title;

    private final String thumbnailUrl;

    private final boolean hasFinish;

    private final String fileSize;
    private final String fileUri;

    public DownloadLibs(@NonNull Context context, String dlid, String title, String thumbnailUrl, boolean hasFinish, String fileSize, String fileUri) {
        super(context);
        this.context = context;
        this.dlid = dlid;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.hasFinish = hasFinish;
        this.fileSize = fileSize;
        this.fileUri = fileUri;
    }

    /**
     * The views are looked up here, before onStart registers the receiver that updates them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.proses_download);
        res = context.getResources();
        globalUtils = new GlobalUtils(context);
        progress = findViewById(R.id.progress);
        textFinished = findViewById(R.id.textFinished);
        textPercent = findViewById(R.id.textPercent);
        textSize = findViewById(R.id.textSize);
        textProgress = findViewById(R.id.textProgress);
        Button hide = findViewById(R.id.hide);
        cancel = findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss first; this one then opens or stops, depending on state.
                dismiss();
                openCancel();
            }
        });

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);

        // With hasFinish, the dialog shows 100 percent and the given size in both size fields
        // without waiting for any broadcast.
        if (hasFinish) {
            state = ServiceDownload.STATUS_SUCCESSFUL;
            progress.setProgress(100);
            textSize.setText(fileSize);
            textFinished.setText(fileSize);
            cancel.setText(res.getString(R.string.open));
            uri = fileUri;
        } else {
            progress.setProgress(0);
        }

        textProgress.setText(state);
    }

    // Registered through the constructor's context while the dialog is shown, so updates arrive
    // then; dismissing the dialog unregisters it.
    @Override
    protected void onStart() {
        super.onStart();
        initBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters on the same context that onStart registered on, keeping registration and
        // removal paired.
        context.unregisterReceiver(broadcastReceiver);
    }

    private void openCancel() {
        if (StringUtils.equals(state, ServiceDownload.STATUS_SUCCESSFUL)) {
            Intent intent = new Intent(context, PlayerLagu.class);
            intent.putExtra("audioUrl", uri);
            intent.putExtra("isUri", true);
            intent.putExtra("audioTitle", title);
            intent.putExtra("audioThumb", thumbnailUrl);
            context.startActivity(intent);
        } else {
            if (reqid != 0) {
                Intent intent = new Intent(context, ServiceDownload.class);
                intent.setAction(ServiceDownload.DOWNLOAD_STOP);
                intent.putExtra("dlid", dlid);
                intent.putExtra("reqid", reqid);
                context.startService(intent);
            }
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent != null && intent.getAction() != null) {
                String dwlid = intent.getStringExtra("dlid");

                if (StringUtils.equals(dlid, dwlid)) {
                    // Missing extras fall back to defaults: reqid, sizes and percent become 0, and
                    // state and msg become null.
                    reqid = intent.getLongExtra("reqid", 0);
                    state = intent.getStringExtra("state");
                    String msg = intent.getStringExtra("msg");
                    Long size = intent.getLongExtra("size", 0);
                    Long finished = intent.getLongExtra("finished", 0);
                    int percent = intent.getIntExtra("percent", 0);

                    progress.setProgress(percent);
                    textSize.setText(globalUtils.readableFileSize(size));
                    textProgress.setText(state);
                    textPercent.setText(percent + "%");
                    textFinished.setText(globalUtils.readableFileSize(finished));

                    // Only a successful state relabels the button and stores the file location,
                    // which openCancel then hands to the player.
                    if (StringUtils.equals(state, ServiceDownload.STATUS_SUCCESSFUL)) {
                        cancel.setText(res.getString(R.string.open));
                        uri = intent.getStringExtra("uri");
                    }

                    if (StringUtils.equals(state, ServiceDownload.STATUS_FAILED)) {
                        // msg fills the placeholder in the general_error string.
                        Toast.makeText(context, res.getString(R.string.general_error, msg), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * All four actions go to the same receiver, which treats them alike and reads the state from
     * the extras.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ServiceDownload.DOWNLOAD_UPDATE);
        intentFilter.addAction(ServiceDownload.DOWNLOAD_STOP);
        intentFilter.addAction(ServiceDownload.DOWNLOAD_START);
        intentFilter.addAction(ServiceDownload.DOWNLOAD_FINISH);

        context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
