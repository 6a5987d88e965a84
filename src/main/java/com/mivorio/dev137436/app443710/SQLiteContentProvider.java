/*
 * Abstract ContentProvider base holding a per-thread batch flag.
 */
package com.mivorio.dev137436.app443710;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<>();
}
