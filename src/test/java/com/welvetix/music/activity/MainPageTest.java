/*
 * Exercises the main page. A keyword submitted from the keyboard opens Search with the text as the
 * "query" extra, and the list button opens ListLagu. An empty keyword only shows an error toast.
 * Back opens the toolbar's overflow menu instead of leaving.
 */
package com.welvetix.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welvetix.music.Host;
import com.welvetix.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Test
    public void keywordOpensSearchAndListMusicOpensList() {
        MainPage page = Robolectric.setupActivity(MainPage.class);
        EditText keyword = page.findViewById(R.id.editText_search);
        keyword.setText("morning rain");
        // Submitting through the keyboard's search action, not the button, must also start Search.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(Search.class.getName(), search.getComponent().getClassName());
        assertEquals("morning rain", search.getStringExtra("query"));

        page.findViewById(R.id.buttonListMusic).performClick();
        assertEquals(ListLagu.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyKeywordShowsError() {
        MainPage page = Robolectric.setupActivity(MainPage.class);
        // The field is left empty, so the button must stop at the toast and start nothing.
        page.findViewById(R.id.buttonSearch).performClick();
        assertEquals("Error: Please check your keyword", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void backOpensOverflowMenu() {
        MainPage page = Robolectric.setupActivity(MainPage.class);
        page.onBackPressed();
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // The overflow menu is not showing right after Back returns, so it is awaited before the
        // assert.
        Host.waitUntil(toolbar::isOverflowMenuShowing);
        assertTrue(toolbar.isOverflowMenuShowing());
    }
}
