/*
 * Checks the search screen opened with a "query" extra, whose results load into a RecyclerView. A
 * misspelt query shows a suggestion that starts a new Search with the corrected text, and a result
 * opens DetailMusic by "musicId". Results come twenty per page with ad rows, and scrolling loads
 * more. A query with no match shows a message, and validator answers an outside link with an error
 * toast.
 */
package com.welvetix.music.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvetix.music.Host;
import com.welvetix.music.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Each test needs the configuration stored by the start check before Search queries the
     * server.
     */
    @Before
    public void startBehindCheck() {
        Host.startBehindCheck();
    }

    @Test
    public void misspeltQueryListsResultsSuggestsSpellingAndOpensDetail() {
        final Search search = open("mornin rain");
        final RecyclerView list = search.findViewById(R.id.recyclerView);
        // "mornin rain" still yields two results, and the suggestion is shown alongside them.
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        TextView spelling = search.findViewById(R.id.spelling);
        assertEquals("Did you mean: morning rain", spelling.getText().toString());
        // Tapping the suggestion starts a new Search carrying the corrected query.
        spelling.performClick();
        Intent corrected = shadowOf(search).getNextStartedActivity();
        assertEquals("morning rain", corrected.getStringExtra("query"));

        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailMusic.class.getName(), detail.getComponent().getClassName());
        // Unlike ListLagu, which passes the whole file as "json", a search result passes only its
        // id.
        assertEquals("f0001", detail.getStringExtra("musicId"));
    }

    @Test
    public void resultsPageByTwentyWithAdRowsAndScrollLoadsNextPage() {
        Search search = open("mp3");
        final RecyclerView list = search.findViewById(R.id.recyclerView);
        // Twenty results plus two ad rows make 22 items on the first page.
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 22);
        // No suggestion is shown for "mp3", so the spelling view stays gone.
        assertEquals(View.GONE, search.findViewById(R.id.spelling).getVisibility());
        // Scrolling to the last index, 21, loads the next page and adds five items for 27.
        list.smoothScrollToPosition(21);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 27);

        // a recreated result view starts again at the first page
        Host.recreateFragmentView(search);
        final RecyclerView again = search.findViewById(R.id.recyclerView);
        Host.waitUntil(() -> again.getAdapter().getItemCount() == 22);
    }

    @Test
    public void noMatchShowsNotFoundAndForeignLinkShowsError() {
        Search search = open("zzzz");
        final TextView errorInfo = search.findViewById(R.id.errorInfo);
        // The message appears only after the server answers, so its showing is awaited.
        Host.waitUntil(() -> errorInfo.isShown());
        assertEquals("No music found for zzzz", errorInfo.getText().toString());

        search.validator("https://www.example.com/mp3/f0001/Morning_Rain.html");
        assertEquals("Error: https://www.example.com/mp3/f0001/Morning_Rain.html", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }

    /**
     * Builds Search with the query extra and runs setup, so each test starts from a created and
     * resumed screen.
     */
    private static Search open(String query) {
        return Robolectric.buildActivity(Search.class, new Intent().putExtra("query", query)).setup().get();
    }
}
