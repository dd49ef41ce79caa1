/*
 * Plays one audio source named by the intent extras audioUrl, audioTitle and audioThumb. The
 * MediaPlayer is prepared asynchronously and starts playing by itself once ready. The single
 * button toggles between pause and start, and showState updates the button label and the
 * position/duration text after each change. onDestroy releases the player, so the instance cannot
 * be used again after that.
 */
package com.welvetix.music.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welvetix.music.R;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.plug.VectorImage;

import java.io.IOException;

/**
 * Plays one audio uri (a preview link or a downloaded file) with its title and thumbnail.
 */
public class PlayerLagu extends Menu {

    /**
     * Created once in onCreate and released in onDestroy; the click and prepared callbacks both
     * use this same player.
     */
    private MediaPlayer mediaPlayer;
    private Button buttonPlay;
    private TextView textTime;
    private GlobalUtils globalUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_lagu);
        globalUtils = new GlobalUtils(this);
        Intent intent = getIntent();
        String audioUrl = intent.getStringExtra("audioUrl");
        String audioTitle = intent.getStringExtra("audioTitle");
        String audioThumb = intent.getStringExtra("audioThumb");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(audioTitle);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.title)).setText(audioTitle);
        ImageView thumb = findViewById(R.id.thumb);
        if (audioThumb != null && !audioThumb.isEmpty()) {
            Glide.with(this).load(audioThumb).into(thumb);
        } else {
            thumb.setImageDrawable(new VectorImage().getDrawable(this, getResources(), R.drawable.ic_compact_disc));
        }
        textTime = findViewById(R.id.textTime);
        buttonPlay = findViewById(R.id.buttonPlay);
        // The button stays disabled until onPrepared, so a click can never reach start or pause
        // before the player has a prepared source.
        buttonPlay.setEnabled(false);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
                // The time text is refreshed only here and in onPrepared, so it shows the moment
                // of the last click rather than a running clock.
                showState();
            }
        });

        // The listeners are attached before prepareAsync, so the prepared callback cannot be
        // missed.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                buttonPlay.setEnabled(true);
                mp.start();
                showState();
            }
        });
        try {
            mediaPlayer.setDataSource(this, Uri.parse(audioUrl));
            // prepareAsync returns at once, and loading a remote link does not block the UI
            // thread; the prepared callback then enables the button and starts playback.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // If setting the source fails, onPrepared never runs, so the button stays disabled and
            // only this toast, with the exception message, tells the user.
            Toast.makeText(this, getResources().getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    private void showState() {
        // The label names the action the next click will take: Pause while playing, Play
        // otherwise.
        buttonPlay.setText(mediaPlayer.isPlaying() ? R.string.pause : R.string.play);
        // Milliseconds are divided by 1000 and the remainder is dropped; for example, 194500 ms
        // becomes 194 s, which is shown as "00:03:14".
        String position = globalUtils.ConvertSecondToHHMMString(mediaPlayer.getCurrentPosition() / 1000, "HH:mm:ss");
        String duration = globalUtils.ConvertSecondToHHMMString(mediaPlayer.getDuration() / 1000, "HH:mm:ss");
        textTime.setText(position + " / " + duration);
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player's native resources; it happens before super.onDestroy, and no
        // callback of this screen uses the player afterwards.
        mediaPlayer.release();
        super.onDestroy();
    }
}
