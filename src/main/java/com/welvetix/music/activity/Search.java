/*
 * Search screen for the "query" extra. On a first start it adds a GoogleSearchPragment, passing
 * the query and an empty sortType, and gives that fragment this activity. spellingShow displays a
 * clickable "did you mean" line that opens a new Search for the corrected text. validator accepts
 * only http(s) links on the site's domain whose path has at least three segments, takes the second
 * segment as the file id and opens DetailMusic; any other link produces an error toast.
 */
package com.welvetix.music.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvetix.music.R;
import com.welvetix.music.pragmen.GoogleSearchPragment;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Search screen for the "query" extra: one unsorted GoogleSearchPragment, the spelling suggestion
 * line, and the check that turns a result link into a file id for DetailMusic.
 */
public class Search extends Menu {

    /**
     * Looked up once in onCreate; it stays in the layout's initial state until spellingShow makes
     * it visible.
     */
    private TextView spelling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        String query = getIntent().getStringExtra("query");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(query);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        spelling = findViewById(R.id.spelling);
        // This guard stops the fragment from being added a second time when the activity is
        // recreated and the manager restores the existing one.
        if (savedInstanceState == null) {
            GoogleSearchPragment searchPragment = new GoogleSearchPragment();
            searchPragment.setGlobalAds(globalAds);
            // The fragment receives this activity itself, so it can reach spellingShow and
            // validator.
            searchPragment.setSearch(this);
            Bundle bundle = new Bundle();
            bundle.putString("query", query);
            bundle.putString("sortType", "");
            searchPragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, searchPragment).commit();
        }
    }

    /**
     * Each call replaces the text and the click listener, so only the latest correction is ever
     * opened.
     */
    public void spellingShow(final String correctedQuery) {
        spelling.setText(getResources().getString(R.string.did_you_mean, correctedQuery));
        spelling.setVisibility(View.VISIBLE);
        spelling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The corrected search is started as a new Search on top of this one, not by
                // reloading this one, so Back returns to the original query.
                Intent intent = new Intent(Search.this, Search.class);
                intent.putExtra("query", correctedQuery);
                startActivity(intent);
                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });
    }

    /**
     * A file link of the 4shared site, /kind/id/name, opens DetailMusic for that id.
     */
    public void validator(String url) {
        // Example: the path /mp3/abc123/song.html on a host of the site gives the segments [mp3,
        // abc123, song.html], so musicId becomes "abc123".
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        String host = uri.getHost();
        // Both the exact domain and any subdomain of it pass, but a host that merely ends with the
        // same letters without the dot does not. A path shorter than three segments, or one whose
        // second segment is empty, falls through to the toast.
        if ((StringUtils.equals(uri.getScheme(), "http") || StringUtils.equals(uri.getScheme(), "https"))
                && host != null && (host.equals("4shared.com") || host.endsWith(".4shared.com"))
                && segments.size() >= 3 && !segments.get(1).isEmpty()) {
            Intent intent = new Intent(this, DetailMusic.class);
            intent.putExtra("musicId", segments.get(1));
            startActivity(intent);
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        } else {
            // The rejected link itself is put into the general error text.
            Toast.makeText(this, getResources().getString(R.string.general_error, url), Toast.LENGTH_LONG).show();
        }
    }
}
