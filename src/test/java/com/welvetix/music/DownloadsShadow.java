package com.welvetix.music;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's DownloadManager as a device's: its ids start at 1 (Robolectric's at 0, which the app
 * reads as "no request yet"), and its cursor has isAfterLast, which the app's scans call. The
 * cursors it hands out are kept in CURSORS, so a test can see that each was closed.
 */
@Implements(DownloadManager.class)
public class DownloadsShadow extends ShadowDownloadManager {

    public static final List<Cursor> CURSORS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) {
            remove(id);
            id = super.enqueue(request);
        }
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor cursor = new CursorWrapper(super.query(query)) {
            @Override
            public boolean isAfterLast() {
                return getCount() == 0 || getPosition() >= getCount();
            }
        };
        CURSORS.add(cursor);
        return cursor;
    }
}
