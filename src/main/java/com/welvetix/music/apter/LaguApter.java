/*
 * Lists music entries from JSON in a RecyclerView, mixing in ad rows the same way as the search
 * adapter. insertItem accepts an entry only when its id and md5 are both non-empty and neither has
 * been seen before. It then appends the entry and, when the length reaches a multiple of 8, an
 * object whose id is "ads". onBindViewHolder shows either the banner or the entry's name, its
 * modified date formatted in the app's time zone, a readable size and a thumbnail. Tapping an
 * entry, when no interstitial is shown, opens DetailMusic with the whole JSON object as a string
 * extra and plays a slide transition.
 */
package com.welvetix.music.apter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.welvetix.music.activity.DetailMusic;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.plug.VectorImage;
import com.welvetix.music.support.GlobalSupport;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaguApter extends RecyclerView.Adapter<LaguApter.ViewHolder> {
    private final Context context;

    private final Activity activity;

    /**
     * listid and md5list together drop duplicates by either key, so two entries with different ids
     * but the same md5 count as one.
     */
    private final ArrayList<String> listid;
    private final ArrayList<String> md5list;

    private final GlobalUtils globalUtils;
    private final GlobalSupport globalAds;

    private JSONArray jsonData;

    private final DateTimeZone timeZone;
    private final DateTimeFormatter formatter;
    private final Drawable defaultIcon;

    public LaguApter(Context context, GlobalSupport globalAds) {
        this.context = context;
        this.globalAds = globalAds;
        // The context is cast to Activity, so this adapter must be built with an Activity; any
        // other context type throws ClassCastException here.
        activity = (Activity) context;
        globalUtils = new GlobalUtils(context);
        listid = new ArrayList<>();
        md5list = new ArrayList<>();
        jsonData = new JSONArray();
        // The time zone and formatter are fetched once and reused for every bind.
        timeZone = globalUtils.timeZone();
        formatter = globalUtils.formatter(timeZone);
        defaultIcon = new VectorImage().getDrawable(context, context.getResources(), R.drawable.ic_compact_disc);
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_apter, parent, false);
        return new ViewHolder(v);
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // Declared final because the click listener below captures it to pass on to
            // DetailMusic.
            final JSONObject json = jsonData.getJSONObject(position);
            String id = json.getString("id");

            if (StringUtils.equals(id, "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                globalAds.bannerList(holder.ads, AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                // An empty listener overrides any entry listener a recycled row still carries, so
                // ad rows ignore taps.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                String thumbnailUrl = null;

                // "name", "modified" and "size" are required; a missing key raises JSONException,
                // which is caught at the end and leaves the row only partly bound.
                String name = json.getString("name");
                String modified = json.getString("modified");
                Long size = json.getLong("size");

                if (json.has("thumbnailUrl") && !json.isNull("thumbnailUrl")) {
                    thumbnailUrl = json.getString("thumbnailUrl");
                }

                // Joda's DateTime constructor parses the modified string as an instant in the
                // configured zone, and the shared formatter then prints it.
                DateTime datetime = new DateTime(modified, timeZone);
                String dateoutput = formatter.print(datetime);

                // readableFileSize turns the byte count into display text.
                String filesize = globalUtils.readableFileSize(size);

                holder.title.setText(name);
                holder.date.setText(dateoutput);
                holder.size.setText(filesize);

                if (thumbnailUrl != null) {
                    Glide.with(context)
                            .load(thumbnailUrl)
                            .override(72, 72)
                            .placeholder(defaultIcon)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.thumb);
                } else {
                    // Without thumbnailUrl the default icon is set directly, which replaces any
                    // image left from a recycled row.
                    holder.thumb.setImageDrawable(defaultIcon);
                }

                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!globalAds.showInterstitial()) {
                            Intent intent = new Intent(context, DetailMusic.class);
                            // The detail screen receives the entry serialized back to JSON text,
                            // not the object itself.
                            intent.putExtra("json", json.toString());
                            context.startActivity(intent);
                            // Called right after startActivity so the custom slide animations
                            // apply to this transition.
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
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
     * Rejects a null or empty id or md5, or either one already recorded; an accepted entry records
     * both keys.
     */
    public void insertItem(JSONObject data, String id, String md5) {
        if (
            (id != null && !id.isEmpty()) &&
            (md5 != null && !md5.isEmpty()) &&
            (!listid.contains(id)) &&
            (!md5list.contains(md5))
        ) {
            int position = jsonData.length();
            jsonData.put(data);
            notifyItemInserted(position);
            listid.add(id);
            md5list.add(md5);

            // add an ad row whenever the list length reaches a multiple of 8
            if (jsonData.length() % 8 == 0 ) {
                // With 22 accepted entries, ad rows sit at indexes 8, 16 and 24, with 8 entries
                // before the first and 7 before each later one, for a total length of 25.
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
     * Caches one row's views, including separate text fields for date and size next to the ad and
     * content containers.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ads;

        private final RelativeLayout content;

        private final ImageView thumb;
        private final TextView title;
        private final TextView date;
        private final TextView size;

        private final CardView cardView;

        private ViewHolder(View itemView) {
            super(itemView);

            ads = itemView.findViewById(R.id.ads);

            content = itemView.findViewById(R.id.content);

            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            size = itemView.findViewById(R.id.size);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
