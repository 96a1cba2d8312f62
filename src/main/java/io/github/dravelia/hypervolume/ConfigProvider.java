/*
 * Serves the stored config to other processes as a cursor with one row and one column, and accepts
 * a heartbeat call that stamps a time and a note into the preference file. Both entry points check
 * the binder calling uid first and return null when Bridge.isTrustedCaller rejects it. Insert,
 * delete and update always throw. The config is read fresh from ConfigStore on every query, so
 * callers see the latest save.
 */
package io.github.dravelia.hypervolume;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

/**
 * Cross-process, read-only config bridge. Served only to caller UIDs accepted by
 * {@link Bridge#isTrustedCaller(int)}.
 *
 * <p>The provider also exposes {@link #call(String, String, Bundle)} so the
 * hook processes can stamp a heartbeat into the canonical SP.</p>
 */
public class ConfigProvider extends ContentProvider {

    /**
     * There is nothing to set up here; the context is fetched on each request.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Binder.getCallingUid gives the uid of the process that made this request, not the
        // provider's own uid.
        if (!Bridge.isTrustedCaller(Binder.getCallingUid())) return null;
        String json = ConfigStore.load(contextOrThrow()).toJson();
        MatrixCursor cursor = new MatrixCursor(new String[]{Bridge.KEY_JSON}, 1);
        cursor.addRow(new Object[]{json});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!Bridge.isTrustedCaller(Binder.getCallingUid())) return null;
        if (Bridge.METHOD_HEARTBEAT.equals(method)) {
            // The note comes from arg unless a non-empty "note" extra overrides it. A null arg
            // with no extra records an empty note.
            String note = arg == null ? "" : arg;
            if (extras != null) {
                String fromExtras = extras.getString("note");
                if (fromExtras != null && !fromExtras.isEmpty()) note = fromExtras;
            }
            ConfigStore.recordHeartbeat(contextOrThrow(), note);
            Bundle ack = new Bundle();
            // The reply carries ok=true and VERSION_NAME, so the caller can tell which module
            // version answered.
            ack.putBoolean("ok", true);
            ack.putString("module", Bridge.VERSION_NAME);
            return ack;
        }
        // An unknown method name returns null, the same as a rejected caller.
        return null;
    }

    @Override public String getType(Uri uri) { return "vnd.android.cursor.item/vnd.multivol.config"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }
    @Override public int delete(Uri uri, String sel, String[] args) { throw new UnsupportedOperationException("read-only"); }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { throw new UnsupportedOperationException("read-only"); }

    /**
     * getContext returns null until the provider is attached. Throwing here gives a clear error
     * instead of a NullPointerException further down.
     */
    private Context contextOrThrow() {
        Context ctx = getContext();
        if (ctx == null) throw new IllegalStateException("no context");
        return ctx;
    }
}
