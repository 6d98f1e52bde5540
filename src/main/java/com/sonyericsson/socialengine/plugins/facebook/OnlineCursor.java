/*
 * A MatrixCursor that holds its rows in memory and adds an extras Bundle. Callers can fill the
 * Bundle after creation, because getExtras hands back the live instance.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * Online cursor. A {@link MatrixCursor} that carries its own extras
 * {@link Bundle}, returned by {@link #getExtras()}.
 */
public class OnlineCursor extends MatrixCursor {
    private final Bundle mExtras = new Bundle();

    /**
     * Constructor
     * @param columnNames the names of the columns
     */
    public OnlineCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
