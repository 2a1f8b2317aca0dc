package com.ixratec.muhammadtahaaljunayd;

import android.content.ContentProvider;

/**
 * Class that implements a {@link ContentProvider} backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own value. get() returns null until that thread sets one.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
