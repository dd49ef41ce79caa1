/*
 * Feeds a RecyclerView with web search results held as JSON objects in one growing JSONArray,
 * mixing in ad rows. Callers append through insertItem, which drops entries whose id is empty or
 * already seen, notifies the view of each insertion, and appends a marker object whose id is "ads"
 * whenever the length reaches a multiple of 8. onBindViewHolder reads the object at each position
 * and either shows the banner container or fills in the title, URL and thumbnail. Tapping a result
 * row first offers an interstitial, and only when none is shown does it hand the URL to the Search
 * screen's validator.
 */
package com.welvetix.music.apter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdSize;
import com.welvetix.music.R;
import com.welvetix.music.activity.Search;
import com.welvetix.music.plug.VectorImage;
import com.welvetix.music.support.GlobalSupport;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSearchApter extends RecyclerView.Adapter<GoogleSearchApter.ViewHolder> {
    private final Context context;
    private final GlobalSupport globalAds;
    private final Search search;
    /**
     * Ids of results already accepted, used to reject duplicates; ad markers are never recorded
     * here.
     */
    private final ArrayList<String> listid;
    /**
     * Built once from a vector resource and reused as the fallback and placeholder for every row.
     */
    private final Drawable defaultIcon;
    /**
     * Holds both result objects and ad markers, so adapter positions index it directly; it is only
     * ever appended to.
     */
    private JSONArray jsonData;

    public GoogleSearchApter(Context context, GlobalSupport globalAds, Search search) {
        this.context = context;
        this.globalAds = globalAds;
        this.search = search;
        jsonData = new JSONArray();
        listid = new ArrayList<>();
        defaultIcon = new VectorImage().getDrawable(context, context.getResources(), R.drawable.ic_compact_disc);
    }

    public GoogleSearchApter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.google_search_apter, parent, false);
        return new GoogleSearchApter.ViewHolder(v);
    }

    /**
     * Rows are recycled, so each branch sets the visibility of both containers and replaces the
     * click listener; a row that showed a result can later show an ad, and the reverse.
     */
    public void onBindViewHolder(final GoogleSearchApter.ViewHolder holder, int position) {
        try {
            JSONObject json = jsonData.getJSONObject(position);
            String id = json.getString("id");

            if (StringUtils.equals(id, "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                globalAds.bannerList(holder.ads, AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                // An empty listener replaces any listener left from the row's earlier use as a
                // result, so tapping an ad row does nothing.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            } else {
                String thumbUrl = null;
                String title = null;
                final String unescapedUrl;

                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                // getString throws JSONException when a key is missing, which skips the rest of
                // the bind and leaves the row's text and image from its previous use.
                unescapedUrl = json.getString("unescapedUrl");
                title = json.getString("titleNoFormatting");

                // Each level is checked with has and isNull, so a result without richSnippet,
                // cseImage or src just keeps thumbUrl null instead of throwing.
                if (json.has("richSnippet") && !json.isNull("richSnippet")) {
                    JSONObject richSnippet = json.getJSONObject("richSnippet");
                    if (richSnippet.has("cseImage") && !richSnippet.isNull("cseImage")) {
                        JSONObject cseImage = richSnippet.getJSONObject("cseImage");
                        if (cseImage.has("src") && !cseImage.isNull("src")) {
                            String src = cseImage.getString("src");
                            // A source containing any of these three fragments is ignored, so the
                            // row falls back to the default icon.
                            if (
                                    (!StringUtils.containsIgnoreCase(src, "static.4shared.com")) &&
                                            (!StringUtils.containsIgnoreCase(src, "general.png")) &&
                                            (!StringUtils.containsIgnoreCase(src, "no-cover-d1-music.png"))
                                    ) {
                                thumbUrl = src;
                            }
                        }
                    }
                }

                if (thumbUrl != null) {
                    // Glide loads the image scaled to 72 by 72 pixels, shows the default icon
                    // until it arrives, and caches it on disk.
                    Glide.with(context)
                            .load(thumbUrl)
                            .override(72, 72)
                            .placeholder(defaultIcon)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.thumb);
                } else {
                    holder.thumb.setImageDrawable(defaultIcon);
                }

                holder.title.setText(title);
                holder.urlTxt.setText(unescapedUrl);

                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When showInterstitial returns true, the ad takes this tap and the URL is
                        // not passed on.
                        if (!globalAds.showInterstitial()) {
                            search.validator(unescapedUrl);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonData.length();
    }

    /**
     * Needs a non-empty id that has not been seen before; otherwise the call does nothing.
     */
    public void insertItem(JSONObject data, String id) {
        if (
            (id != null && !id.isEmpty()) &&
                (!listid.contains(id))
            ) {
            // The position is read before put, so it is the index of the new element.
            int position = jsonData.length();
            jsonData.put(data);
            notifyItemInserted(position);
            listid.add(id);

            // add an ad row whenever the list length reaches a multiple of 8
            if (jsonData.length() % 8 == 0 ) {
                // Because the ad row counts toward the length, the first ad follows 8 results at
                // index 8, and each later one follows 7 more results: 7 more items bring the
                // length from 9 to 16, placing the next ad at index 16.
                try {
                    JSONObject json = new JSONObject();
                    json.put("id", "ads");
                    int adposition = jsonData.length();
                    jsonData.put(json);
                    notifyItemInserted(adposition);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Caches one row's views; the layout holds both an ad container and a content container, and
     * binding toggles which one is visible.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ads;

        private final RelativeLayout content;

        private final ImageView thumb;
        private final TextView title;
        private final TextView urlTxt;
        private final CardView cardView;

        private ViewHolder(View itemView) {
            super(itemView);

            ads = itemView.findViewById(R.id.ads);

            content = itemView.findViewById(R.id.content);

            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);

            urlTxt = itemView.findViewById(R.id.urlTxt);
            
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
