/*
 * Shows the details of one audio file taken from the 4shared API and lets the user play or
 * download it. onCreate takes either a ready JSON string or a music id; the id path fetches the
 * JSON through ForConnection, and both paths end in parseJsonData, which fills the views and wires
 * the play and download buttons. The fields id, titleName, mime, fileName, thumbnailUrl and
 * previewUrl are set there and read later by the click handlers, while fileUri is set by
 * checkDownload. A missing local copy leads through getDownloadLink to requestDownload, which
 * hands the job to ServiceDownload; the cover image drives the app bar and window colours.
 */
package com.welvetix.music.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdSize;
import com.welvetix.music.R;
import com.welvetix.music.plug.DownloadLibs;
import com.welvetix.music.plug.ForConnection;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.plug.ResizeImage;
import com.welvetix.music.plug.ServiceDownload;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.util.TextUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMusic extends Menu {
    private Context context;
    private Resources res;
    private GlobalUtils globalUtils;

    private Toolbar toolbar;
    private AppBarLayout appbarLayout;
    private CoordinatorLayout coordinatorLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView thumb;
    private LinearLayout layoutError, adSmall, exifInfo, adLarge;
    private TextView txtTitle, errorInfo, fileinfo, exifContent;
    private NestedScrollView nestedScroll;
    private CircularProgressBar progressBar;
    private FloatingActionButton menuPlay, menuDownload;

    /**
     * thumbnailUrl starts as an empty string, so passing it as an extra or testing it never sees
     * null unless it is reassigned; previewUrl stays null when the JSON has none, and that hides
     * the play button.
     */
    private String id, fileName, thumbnailUrl = "", previewUrl, mime, fileUri, downloadLinnk, titleName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_lagu);

        //define utils
        context = this;
        res = getResources();

        //setup toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.view_music_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        globalUtils = new GlobalUtils(this);

        //define id
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        appbarLayout = findViewById(R.id.appbarLayout);
        // The app bar starts collapsed without animation and is only expanded by setThumb once a
        // cover bitmap has loaded.
        appbarLayout.setExpanded(false, false);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(false);
        thumb = findViewById(R.id.thumb);

        LinearLayout noinet = findViewById(R.id.noinet);
        layoutError = findViewById(R.id.layoutError);
        errorInfo = findViewById(R.id.errorInfo);
        nestedScroll = findViewById(R.id.nestedScroll);
        txtTitle = findViewById(R.id.title);

        adSmall = findViewById(R.id.adSmall);
        fileinfo = findViewById(R.id.fileinfo);

        exifInfo = findViewById(R.id.exifInfo);
        exifContent = findViewById(R.id.exifContent);

        adLarge = findViewById(R.id.adLarge);

        menuPlay = findViewById(R.id.menuPlay);
        menuDownload = findViewById(R.id.menuDownload);

        LinearLayout adView = findViewById(R.id.adView);

        progressBar = findViewById(R.id.progressBar);

        // When offline, only the no-connection view is shown, and no ads or file data are
        // requested.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            globalAds.banner50(adView);
            globalAds.loadInterstitial();

            globalAds.requestNative();

            Intent intent = getIntent();
            String jsonData = intent.getStringExtra("json");
            String musicId = intent.getStringExtra("musicId");

            // A non-empty "json" extra wins over "musicId"; with neither, the error view is shown
            // and nothing is fetched.
            if (jsonData != null && !jsonData.isEmpty()) {
                parseJsonData(jsonData);
            } else if (musicId != null && !musicId.isEmpty()) {
                getFileData(musicId);
            } else {
                setError(res.getString(R.string.general_error, "Json Null Or Empty"));
            }
        }
    }

    private void getFileData(String musicId) {
        String fourUrl = "https://api.4shared.com/v1_1/files/"+musicId+"?locale=en-US";
        new ForConnection(this, fourUrl, new ForConnection.Response() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(String data) {
                progressBar.setVisibility(View.GONE);
                if (data != null && !data.isEmpty()) {
                    parseJsonData(data);
                } else {
                    setError(res.getString(R.string.view_copyright));
                }
            }
        }).execute();
    }

    private void parseJsonData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // JSON without a non-null "id" counts as invalid; the getString and getLong calls
            // below throw JSONException when a key is missing, which ends in the catch at the
            // bottom with the exception message.
            if (json.has("id") && !json.isNull("id")) {
                mime = json.getString("mimeType");
                // Only "audio/mpeg" is accepted; StringUtils.equals is null-safe, so any other
                // value takes the not-music error path.
                if (!StringUtils.equals(mime, "audio/mpeg")) {
                    setError(res.getString(R.string.search_not_music));
                } else {
                    nestedScroll.setVisibility(View.VISIBLE);

                    String nama = json.getString("name");
                    // titleName is the display form of the name, e.g. "my_song.mp3" becomes "my
                    // song.mp3".
                    titleName = nama.replace("_", " ");

                    // Each listed character becomes an underscore, e.g. "a/b:c?.mp3" becomes
                    // "a_b_c_.mp3".
                    fileName = nama.replaceAll("[|?*<\":>+\\[\\]/']","_");
                    // Names over 100 characters keep their first 100 and get ".mp3" appended, so
                    // the result is 104 characters and the original extension may be cut off.
                    if (fileName.length()>100) {
                        fileName = fileName.substring(0, 100) + ".mp3";
                    }

                    id = json.getString("id");
                    String md5 = json.getString("md5");
                    String modified = json.getString("modified");

                    if (json.has("previewUrl") && !json.isNull("previewUrl")) {
                        previewUrl = json.getString("previewUrl");
                    }
                    if (json.has("thumbnailUrl") && !json.isNull("thumbnailUrl")) {
                        thumbnailUrl = json.getString("thumbnailUrl");
                    }
                    Long size = json.getLong("size");

                    toolbar.setTitle(titleName);
                    txtTitle.setText(titleName);

                    //get date ----
                    DateTimeZone timeZone = globalUtils.timeZone();
                    DateTimeFormatter formatter = globalUtils.formatter(timeZone);
                    // The "modified" string is parsed by Joda's converter as an ISO 8601 instant
                    // in the app's time zone before being formatted for display.
                    DateTime datetime = new DateTime(modified, timeZone);
                    String dateoutput = formatter.print(datetime);
                    String filesize = globalUtils.readableFileSize(size);
                    String infoFile = "";
                    infoFile += "Date : " + dateoutput + "\n";
                    infoFile += "Size : " + filesize + "\n";
                    infoFile += "Mime Type : " + mime + "\n";
                    infoFile += "Md5 : " + md5 + "\n";
                    // The description, when present, is appended as a line of its own with no
                    // label.
                    if (json.has("description") && !json.isNull("description")) {
                        infoFile += json.getString("description") + "\n";
                    }
                    fileinfo.setText(infoFile);

                    adSmall.setVisibility(View.VISIBLE);
                    globalAds.fbBanner(adSmall, AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);

                    // Each ID3 entry with a non-empty value becomes a "Key : value" line with the
                    // key capitalised, e.g. "artist"/"Foo" gives "Artist : Foo" and
                    // "bitrate"/"128" gives "Bitrate : 128 kbps". A year shorter than four
                    // characters is blanked and so dropped by the final emptiness check, and
                    // "samplerate" is relabelled "Sample Rate".
                    if (json.has("id3") && !json.isNull("id3")) {
                        JSONObject dataID3 = json.getJSONObject("id3");
                        exifInfo.setVisibility(View.VISIBLE);
                        String exifinfo = "";
                        for (Iterator<String> keys = dataID3.keys(); keys.hasNext();) {
                            String currentDynamicKey = keys.next();
                            // getString turns non-string JSON values such as numbers into their
                            // text form, so the length check works for every value type.
                            String currentDynamicValue = dataID3.getString(currentDynamicKey);
                            if (currentDynamicValue.length() != 0) {
                                String currentKey = WordUtils.capitalize(currentDynamicKey), currentValue = currentDynamicValue;
                                if ("bitrate".equals(currentDynamicKey)) {
                                    currentValue += " kbps";
                                }
                                if ("year".equals(currentDynamicKey) && currentDynamicValue.length() < 4) {
                                    currentValue = "";
                                }
                                if ("samplerate".equals(currentDynamicKey)) {
                                    currentKey = "Sample Rate";
                                }
                                //kalo length dalam format detik
                                if ("length".equals(currentDynamicKey)) {
                                    // The length value is read as whole seconds and passed to
                                    // GlobalUtils with the "HH:mm:ss" pattern.
                                    currentValue = globalUtils.ConvertSecondToHHMMString(Integer.parseInt(currentValue), "HH:mm:ss");
                                }
                                if(!TextUtils.isEmpty(currentValue)) {
                                    exifinfo += currentKey + " : " + currentValue + "\n";
                                }
                            }
                        }
                        exifContent.setText(exifinfo);
                    }

                    //start thumb
                    if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                        setThumb(thumbnailUrl);
                    }

                    if (previewUrl != null) {
                        menuPlay.setVisibility(View.VISIBLE);
                        menuPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // If an interstitial is shown, this tap does nothing else, and the
                                // user has to tap again to play.
                                if(!globalAds.showInterstitial()) {
                                    Intent intent = new Intent(context, PlayerLagu.class);
                                    // checkDownload also sets fileUri, so a finished local copy is
                                    // played when one exists and the remote preview otherwise;
                                    // both cases are flagged with isUri true.
                                    if (checkDownload()) {
                                        intent.putExtra("audioUrl", fileUri);
                                        intent.putExtra("isUri", true);
                                    } else {
                                        intent.putExtra("audioUrl", previewUrl);
                                        intent.putExtra("isUri", true);
                                    }
                                    intent.putExtra("audioTitle", titleName);
                                    intent.putExtra("audioThumb", thumbnailUrl);
                                    context.startActivity(intent);
                                }
                            }
                        });
                    }
                    menuDownload.setVisibility(View.VISIBLE);
                    menuDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The same interstitial gate applies; a finished local copy opens
                            // DownloadLibs with true plus size and URI, otherwise a download link
                            // is fetched first.
                            if (!globalAds.showInterstitial()) {
                                if (checkDownload()) {
                                    DownloadLibs dlProgress = new DownloadLibs(context, id, titleName, thumbnailUrl, true, filesize, fileUri);
                                    dlProgress.show();
                                } else {
                                    getDownloadLink();
                                }
                            }
                        }
                    });

                    adLarge.setVisibility(View.VISIBLE);
                    globalAds.fbBanner(adLarge, AdSize.MEDIUM_RECTANGLE, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                }
            } else {
                setError(res.getString(R.string.general_error, "Invalid Json Data"));
            }
        } catch (JSONException e) {
            setError(res.getString(R.string.general_error, e.getMessage()));
        }
    }

    private void getDownloadLink() {
        // The v1_2 download endpoint is expected to return the download URL itself as the response
        // body.
        String fourUrl = "https://api.4shared.com/v1_2/files/"+id+"/download?locale=en-US";
        new ForConnection(this, fourUrl, new ForConnection.Response() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(String data) {
                progressBar.setVisibility(View.GONE);
                // Only a body starting with "http" is used; anything else is dropped silently
                // after the progress bar is hidden.
                if (data != null && !data.isEmpty() && StringUtils.startsWith(data, "http")) {
                    downloadLinnk = data;
                    requestDownload();
                }
            }
        }).execute();
    }

    /**
     * Packs title, URL, mime type and file name into JSON for ServiceDownload under
     * DOWNLOAD_START, keyed by the file id as "dlid", then opens DownloadLibs with false and no
     * size or URI because the file is not yet local.
     */
    private void requestDownload() {
        try {
            JSONObject json = new JSONObject();
            json.put("title", titleName);
            json.put("url", downloadLinnk);
            json.put("mime", mime);
            json.put("filename", fileName);

            Intent intent = new Intent(context, ServiceDownload.class);
            intent.setAction(ServiceDownload.DOWNLOAD_START);
            intent.putExtra("dlid", id);
            intent.putExtra("data", json.toString());
            startService(intent);

            DownloadLibs dlProgress = new DownloadLibs(this, id, titleName, thumbnailUrl, false, null, null);
            dlProgress.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setThumb(String thumbnailUrl) {
        // Both listener methods return false, so Glide still delivers the bitmap to thumb through
        // into(); the listener only adds the layout and colour work.
        Glide.with(context).load(thumbnailUrl).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // From KitKat the bitmap is used as is; on older versions it is first scaled with
                // ResizeImage.matchWidth, and the rest of the steps are the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    thumb.setImageBitmap(bitmap);
                    collapsingToolbarLayout.setTitleEnabled(true);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // For square or portrait covers (width <= height), the app bar offset is
                    // adjusted after layout through post, because the bar has no final size until
                    // then.
                    if (width <= height) {
                        appbarLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                            }
                        });
                    }
                    appbarLayout.setExpanded(true, true);
                } else {
                    Bitmap newbitmap = new ResizeImage(context).matchWidth(bitmap);
                    thumb.setImageBitmap(newbitmap);
                    collapsingToolbarLayout.setTitleEnabled(true);
                    int width = newbitmap.getWidth();
                    int height = newbitmap.getHeight();
                    if (width <= height) {
                        appbarLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                            }
                        });
                    }
                    appbarLayout.setExpanded(true, true);
                }
                // The palette is always taken from the original bitmap, not from the resized copy.
                setPalette(bitmap);
                return false;
            }
        }).into(thumb);
    }

    /**
     * Generates the palette asynchronously; the muted swatch falls back to black when the palette
     * has none.
     */
    private void setPalette(Bitmap bitmap) {
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @SuppressWarnings("ResourceType")
            public void onGenerated(Palette palette) {
                int defaultColor = ContextCompat.getColor(context, android.R.color.black);
                int muted = palette.getMutedColor(defaultColor);

                // Status and navigation bar colours can only be set from Lollipop onwards, so
                // older versions skip these calls.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(muted);
                    getWindow().setNavigationBarColor(muted);
                }
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    // -1 marks the range as not yet read; it is cached on the first offset
                    // callback, once the bar has been laid out.
                    int scrollRange = -1;
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // verticalOffset runs from 0 (expanded) to -scrollRange (collapsed), so
                        // the sum is the visible height left. For example, with a range of 600, an
                        // offset of -500 leaves 100, below 160, so the title and dark bars show;
                        // an offset of -200 leaves 400, so the title is blanked and the muted
                        // colour returns.
                        if (scrollRange + verticalOffset < 160) {
                            collapsingToolbarLayout.setTitle(titleName);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.colorAsliDark));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(context, R.color.colorAsliDark));
                            }
                        } else {
                            collapsingToolbarLayout.setTitle(" ");
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(muted);
                                getWindow().setNavigationBarColor(muted);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Scans every DownloadManager entry for a description equal to this file id, ignoring case.
     * Returns true, with fileUri set, only when that entry's local file exists. A matching entry
     * whose file is missing, or whose local URI is null, is stopped through ServiceDownload, and
     * the scan continues.
     */
    private boolean checkDownload() {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // A query with no filter returns every entry the DownloadManager holds, not only this
        // app's ones for this file.
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int indexId = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                long idDl = cursor.getLong(indexId);

                int descIndex = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                String desc = cursor.getString(descIndex);
                // equalsIgnoreCase is null-safe, so entries without a description never match.
                if (StringUtils.equalsIgnoreCase(desc, id)) {
                    int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    fileUri = cursor.getString(uriIndex);
                    try {
                        Uri uriFile = Uri.parse(fileUri);
                        File file = new File(uriFile.getPath());

                        if (file.exists()) {
                            // The cursor is closed here because this return skips the close at the
                            // end.
                            cursor.close();
                            return true;
                        } else {
                            // fileUri is cleared so the stale path is not handed to the player or
                            // to DownloadLibs.
                            fileUri = null;
                            Intent intent = new Intent(context, ServiceDownload.class);
                            intent.setAction(ServiceDownload.DOWNLOAD_STOP);
                            intent.putExtra("dlid", id);
                            intent.putExtra("reqid", idDl);
                            startService(intent);
                        }
                    } catch (NullPointerException e) {
                        Intent intent = new Intent(context, ServiceDownload.class);
                        intent.setAction(ServiceDownload.DOWNLOAD_STOP);
                        intent.putExtra("dlid", id);
                        intent.putExtra("reqid", idDl);
                        startService(intent);
                    }
                }
                // Advancing happens after every row, matched or not, so the scan ends at the
                // cursor's end unless a file was found.
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home closes the screen only when no interstitial was shown; the event counts
                // as handled either way.
                if(!globalAds.showInterstitial()) {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The ad objects are released before the activity is torn down.
        globalAds.fbDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back works like Up: the first press may show an interstitial instead of closing.
        if(!globalAds.showInterstitial()) {
            finish();
        }
    }

    /**
     * Hides the content and shows the message; the floating buttons keep whatever visibility they
     * already had.
     */
    private void setError(String msg) {
        nestedScroll.setVisibility(View.GONE);
        layoutError.setVisibility(View.VISIBLE);
        errorInfo.setText(msg);
    }
}
