/*
 * Stateless helpers built around one Context: network state, hiding the keyboard, date formatting
 * in the default zone, byte sizes, second counts as clock text, the app bar offset, Unix time, the
 * locale tag and a random integer. Every method reads only its arguments, the context or the
 * system clock, so an instance can be created wherever a Context is at hand.
 */
package com.welvetix.music.plug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Small helpers shared by the screens: network state, keyboard, dates, sizes and the ad draw.
 */
public class GlobalUtils {
    /**
     * Used only to reach system services, resources and display metrics.
     */
    private final Context context;

    public GlobalUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns false when there is no active network, and also when one exists but is not
     * connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void HideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only provides the window token, so any view that is attached to the window
        // being typed into will work.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public DateTimeZone timeZone() {
        return DateTimeZone.getDefault();
    }

    public DateTimeFormatter formatter(DateTimeZone timeZone) {
        // The result looks like "01 Jan 2026 00:00"; month names follow the default locale,
        // because no locale is set here.
        return DateTimeFormat.forPattern("dd MMM yyyy HH:mm").withZone(timeZone);
    }

    /**
     * 1536 gives "1.5 KB".
     */
    public String readableFileSize(long size) {
        // Zero and negative sizes return early, because the logarithm below is undefined for them.
        if (size <= 0) {
            return "0 B";
        }
        String[] units = new String[]{"B", "KB", "MB", "GB"};
        // The group is floor(log base 1024 of size), capped at GB. For example, 1000000 bytes
        // gives 1.99 and so group 1, which divides to "976.6 KB"; anything from 1024^4 bytes up
        // stays in GB, such as "2048.0 GB".
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return String.format(Locale.US, "%.1f %s", size / Math.pow(1024, group), units[group]);
    }

    public String ConvertSecondToHHMMString(int seconds, String pattern) {
        // The long multiplication keeps large second counts from overflowing int, and UTC keeps
        // the local offset out of the time. An HH pattern wraps after 24 hours, so 90000 s prints
        // as "01:00:00".
        return new DateTime(seconds * 1000L, DateTimeZone.UTC).toString(pattern);
    }

    /**
     * Starts a square or portrait thumbnail half collapsed.
     */
    public void setAppBarOffset(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            // The offset is negative, so the bar is pushed up by half its scroll range; with no
            // behavior attached, nothing changes.
            behavior.setTopAndBottomOffset(-appBarLayout.getTotalScrollRange() / 2);
            coordinatorLayout.requestLayout();
        }
    }

    public String stringUnixTime() {
        // Whole seconds since the epoch, as decimal text.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public String getLocal() {
        Locale locale = Locale.getDefault();
        // For example "en-US"; a locale without a country gives "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int randInt(int min, int max) {
        // Both ends are inclusive, so (1, 3) gives 1, 2 or 3. It requires max >= min, because
        // nextInt rejects a bound of zero or less.
        return new Random().nextInt((max - min) + 1) + min;
    }
}
