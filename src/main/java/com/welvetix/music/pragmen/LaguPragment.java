/*
 * Lists MP3 files from a remote REST listing as a paged list of 20 items per page, sorted by the
 * "sortOrder" argument. onCreateView fetches the first page. The scroll listener asks for the next
 * page when scrolling stops near the end, loadmore is set and no fetch is running. Each page with
 * files moves offset on by 20 and adds the files that have both an id and an md5 to the adapter.
 * setGlobalAds must be called before the view is created, because the adapter receives it there.
 */
package com.welvetix.music.pragmen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvetix.music.R;
import com.welvetix.music.apter.LaguApter;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.smart.SmartConn;
import com.welvetix.music.support.GlobalSupport;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaguPragment extends Fragment {

    /**
     * loadmore is true only when the last page had files. onLoading is true while a fetch is
     * running, so the scroll listener never starts a second one.
     */
    private boolean loadmore = false, onLoading = false;
    /**
     * Sent as the offset parameter; it grows by 20 after each page that has files.
     */
    private int offset = 0;

    private GlobalUtils globalUtils;
    private GlobalSupport globalAds;
    private LinearLayoutManager linear;
    private LaguApter adapter;

    private CircularProgressBar progressBar;
    private String sortOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.music_prakmen, container, false);

        globalUtils = new GlobalUtils(getActivity());

        progressBar = view.findViewById(R.id.progressBar);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        adapter = new LaguApter(getActivity(), globalAds);
        recyclerView.setAdapter(adapter);

        Bundle bundle = this.getArguments();
        sortOrder = bundle.getString("sortOrder");

        // A recreated view has a new, empty adapter, so paging starts again at the first page.
        offset = 0;
        getMusic();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    int visibleItemCount = linear.getChildCount();
                    int totalItemCount = linear.getItemCount();
                    int pastVisibleItems = linear.findFirstVisibleItemPosition();

                    // Fetches more once scrolling stops within one item of the last loaded item.
                    if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                        if (loadmore && !onLoading) {
                            getMusic();
                        }
                    }
                }
            }
        });

        return view;
    }

    private void getMusic() {
        // limit and the offset step are both 20, so each request picks up right after the previous
        // page.
        String smartUrl = "http://www.4shared.com/web/rest/v1_1/files.json?" +
                "type=mp3&sort=" + sortOrder + "&limit=20&offset=" + offset + "&locale=" + globalUtils.getLocal();

        new SmartConn(getActivity(), smartUrl, null, new SmartConn.Response() {
            @Override
            public void onStart() {
                onLoading = true;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(String data) {
                onLoading = false;
                progressBar.setVisibility(View.GONE);

                // A null or empty response leaves loadmore and offset unchanged, so a later scroll
                // can request the same page again.
                if (data != null && !data.isEmpty()) {
                    try {
                        // Cleared before parsing, so a page with no files, or one that fails to
                        // parse, ends paging.
                        loadmore = false;
                        JSONObject jsonObject = new JSONObject(data);

                        // A missing or null "files" key ends paging without showing any error.
                        if (jsonObject.has("files") && !jsonObject.isNull("files")) {
                            JSONArray files = jsonObject.getJSONArray("files");
                            if (files.length() > 0) {
                                loadmore = true;
                                offset = offset + 20;

                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject json = files.getJSONObject(i);

                                    // Entries missing either id or md5 are skipped, since both are
                                    // passed to the adapter.
                                    if (!json.has("id") || json.isNull("id") || !json.has("md5") || json.isNull("md5")) {
                                        continue;
                                    }

                                    String id = json.getString("id");
                                    String md5 = json.getString("md5");

                                    adapter.insertItem(json, id, md5);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute();
    }

    public void setGlobalAds(GlobalSupport globalAds) {
        this.globalAds = globalAds;
    }
}
