/*
 * Shows search results for a query as a paged list, fetching each page from a custom search JSON
 * endpoint and adding its items to the adapter. Before the view is created, the host must call
 * setGlobalAds and setSearch and supply the "query" and "sortType" arguments. getGSearch does each
 * fetch, and its callbacks set onLoading and loadmore. The scroll listener reads those two flags
 * to decide when to fetch the next page, which moves start on by 20. When the first page is empty
 * or cannot be parsed, the list is replaced by a not-found message.
 */
package com.welvetix.music.pragmen;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvetix.music.R;
import com.welvetix.music.activity.Search;
import com.welvetix.music.apter.GoogleSearchApter;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.plug.GoogleConnect;
import com.welvetix.music.support.GlobalSupport;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSearchPragment extends Fragment {

    /**
     * Result offset sent as the start parameter; it grows by 20 after each page that returns
     * results.
     */
    private int start = 0;
    /**
     * loadmore is true only when the last page returned results. onLoading is true between onStart
     * and onFinish, so the scroll listener never starts a second fetch while one is running.
     */
    private boolean loadmore = false, onLoading = false;

    private GlobalUtils globalUtils;
    private GlobalSupport globalAds;
    private LinearLayoutManager linear;
    private GoogleSearchApter adapter;

    private Resources res;
    private RecyclerView recyclerView;

    private Search search;
    private String query, sortType;

    private CircularProgressBar progressBar;

    private LinearLayout layoutError;
    private TextView errorInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search_prakmen, container, false);
        res = getResources();

        globalUtils = new GlobalUtils(getActivity());

        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);

        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        // globalAds and search are read here, so their setters must run before the view is
        // created.
        adapter = new GoogleSearchApter(getActivity(), globalAds, search);
        recyclerView.setAdapter(adapter);

        layoutError = view.findViewById(R.id.layoutError);
        errorInfo = view.findViewById(R.id.errorInfo);

        Bundle bundle = this.getArguments();
        // The arguments bundle is required. sortType is added to the q parameter without encoding,
        // so it must already be URL-ready or empty.
        query = bundle.getString("query");
        sortType = bundle.getString("sortType");

        // A recreated view has a new, empty adapter, so paging starts again at the first page.
        start = 0;
        getGSearch();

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

                    // Fetches more once scrolling stops within one item of the end. With 20 items,
                    // first visible position 12 and 7 children, 12 + 7 + 1 = 20 ≥ 20, so a fetch
                    // starts.
                    if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                        if (loadmore && !onLoading) {
                            getGSearch();
                        }
                    }
                }
            }
        });

        return view;
    }

    private void getGSearch() {
        try {
            // The query is form-encoded before it goes into the URL, so spaces become '+'.
            String queryEnc = URLEncoder.encode(query, "UTF-8");
            String timestamp = globalUtils.stringUnixTime();
            // num=20 matches the step added to start after each page with results.
            String gUrl = "https://www.googleapis.com/customsearch/v1element?key=YOUR_API_KEY&" +
                    "rsz=filtered_cse&num=20&hl=en&prettyPrint=false&source=gcsc&gss=.com&" +
                    "sig=YOUR_SIGNATURE&cx=YOUR_SEARCH_ENGINE_ID&" +
                    "q=" + queryEnc + sortType + "&googlehost=www.google.com&nocache=" + timestamp + "&start=" + start;

            new GoogleConnect(getActivity(), gUrl, new GoogleConnect.Response() {
                @Override
                public void onStart() {
                    onLoading = true;
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish(String data) {
                    onLoading = false;
                    progressBar.setVisibility(View.GONE);

                    try {
                        // Cleared first, so an empty page or a parse error stops further paging.
                        loadmore = false;
                        JSONObject jsonObject = new JSONObject(data);

                        if (!jsonObject.has("results") || jsonObject.isNull("results")) {
                            setError(); return;
                        }

                        JSONArray results = jsonObject.getJSONArray("results");

                        if (results.length() > 0) {

                            // A spelling suggestion is offered only on the first page of an
                            // unsorted query.
                            if (sortType.isEmpty() && start == 0) {
                                if (jsonObject.has("spelling") && !jsonObject.isNull("spelling")) {
                                    JSONObject spelling = jsonObject.getJSONObject("spelling");
                                    if (spelling.has("correctedQuery") && !spelling.isNull("correctedQuery")) {
                                        String correctedQuery = spelling.getString("correctedQuery");
                                        search.spellingShow(correctedQuery);
                                    }
                                }
                            }

                            loadmore = true;
                            // Once start is above 0, setError no longer hides the list, so results
                            // already shown stay if a later page fails.
                            start = start + 20;

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject json = results.getJSONObject(i);

                                // Results without an unescapedUrl are skipped and never reach the
                                // adapter.
                                if (!json.has("unescapedUrl") || json.isNull("unescapedUrl")) {
                                    continue;
                                }

                                String unescapedUrl = json.getString("unescapedUrl");
                                json.put("id", "content");

                                adapter.insertItem(json, unescapedUrl);
                            }

                        } else {
                            setError();
                        }

                    } catch (JSONException e) {
                        setError();
                    }
                }
            }).execute();

        } catch (UnsupportedEncodingException e) {
            setError();
        }
    }

    public void setGlobalAds(GlobalSupport globalAds) {
        this.globalAds = globalAds;
    }

    public void setSearch(Search search) {
        this.search = search;
    }

    /**
     * Replaces the list with the not-found message only while start is still 0. For example, an
     * empty first page shows the message, but a failed fetch at start 40 leaves the loaded results
     * in place.
     */
    private void setError() {
        if (start == 0) {
            recyclerView.setVisibility(View.GONE);

            layoutError.setVisibility(View.VISIBLE);
            errorInfo.setText(res.getString(R.string.search_not_found, query));
        }
    }
}
