/*
 * Checks the song list screen end to end. It covers the first page of rows with ad rows, the first
 * row's texts, and a tap that opens DetailMusic with the file passed as JSON. It also checks that
 * scrolling to the end loads another page and that a recreated list view reloads from page one.
 * Host.waitUntil bridges the asynchronous loading between these steps.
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


import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListLaguTest {

    @Test
    public void listsNewestFilesWithAdRowsDropsRepeatsAndOpensDetail() throws Exception {
        // The date text follows the default time zone, so it is pinned to UTC for "07:17" to hold
        // on any machine.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        ListLagu screen = Robolectric.setupActivity(ListLagu.class);
        final RecyclerView list = screen.findViewById(R.id.recyclerView);
        // 20 files, the repeated md5 dropped: 19 rows and an ad row after each 8
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 21);
        // The count can be reached before the first row is laid out, so its view holder is waited
        // for separately.
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Desert_Wind.mp3", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("06 Dec 2026 07:17", ((TextView) first.findViewById(R.id.date)).getText().toString());
        assertEquals("3.4 MB", ((TextView) first.findViewById(R.id.size)).getText().toString());

        first.performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailMusic.class.getName(), detail.getComponent().getClassName());
        // The row hands its whole file to DetailMusic as a JSON string under "json", which is
        // parsed back here to check the id.
        assertEquals("f0012", new JSONObject(detail.getStringExtra("json")).getString("id"));

        list.smoothScrollToPosition(20);
        // Scrolling to the last index, 20, loads the next page, which adds five items for 26.
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 26);

        // a recreated list view starts again at the first page
        Host.recreateFragmentView(screen);
        final RecyclerView again = screen.findViewById(R.id.recyclerView);
        Host.waitUntil(() -> again.getAdapter().getItemCount() == 21);
    }
}
