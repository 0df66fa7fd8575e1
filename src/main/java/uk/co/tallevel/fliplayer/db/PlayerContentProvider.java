/*
 * Serves the one video table through a content provider. The UriMatcher sorts each URI into either
 * the whole table or one item, and query, insert and delete then build their own WHERE clause from
 * that. Every cursor a query returns watches HIGHLIGHTS_URI, and every insert and delete notifies
 * that same URI, so any open query reloads after any write. Items are never updated in place:
 * insert replaces the row that has the same video_id, and update always throws.
 */
package uk.co.tallevel.fliplayer.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves the stored video items at CONTENT_URI/videoHighlights. Callers pass selections in a
 * shorthand: a query's selection is the feed type ("News" or "Highlights"), an item query's row is
 * the _id in the last path segment, and a delete's selection "type" takes the type from
 * selectionArgs while an empty one deletes every row.
 */
public class PlayerContentProvider extends ContentProvider {
    public static final String AUTHORITY = "uk.co.tallevel.fliplayer.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Cursors and change notices all use this single collection URI, so item queries are refreshed
     * by writes too.
     */
    private static final Uri HIGHLIGHTS_URI = CONTENT_URI.buildUpon()
            .appendPath(VideoHighlightsTable.TABLE_NAME).build();

    private static final int HIGHLIGHTS = 1;
    private static final int HIGHLIGHT_ITEM = 2;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, VideoHighlightsTable.TABLE_NAME, HIGHLIGHTS);
        // "*" matches any one segment, digits or not, so .../videoHighlights/7 selects _id 7,
        // while a segment that is no _id simply matches no row.
        uriMatcher.addURI(AUTHORITY, VideoHighlightsTable.TABLE_NAME + "/*", HIGHLIGHT_ITEM);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper here; SQLiteOpenHelper opens or creates the database file on the
        // first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Rows come newest first unless a sort order is given.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String where = null;
        String[] args = null;
        switch (uriMatcher.match(uri)) {
            case HIGHLIGHTS:
                // The selection is bound as a value, never run as SQL. For example, "News" becomes
                // type = ? with the argument "News". A null or empty selection returns every row,
                // and selectionArgs is ignored either way.
                if (!TextUtils.isEmpty(selection)) {
                    where = VideoHighlightsTable.COLUMN_TYPE + " = ?";
                    args = new String[]{selection};
                }
                break;
            case HIGHLIGHT_ITEM:
                where = VideoHighlightsTable.COLUMN_ID + " = ?";
                // Item queries ignore selection and selectionArgs and match only on the path's
                // _id.
                args = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = dbHelper.getReadableDatabase().query(VideoHighlightsTable.TABLE_NAME,
                projection, where, args, null, null,
                sortOrder != null ? sortOrder : VideoHighlightsTable.COLUMN_CREATED + " DESC");
        // The cursor watches the collection URI, not the queried one, so it hears the notices that
        // insert and delete send.
        cursor.setNotificationUri(getContext().getContentResolver(), HIGHLIGHTS_URI);
        return cursor;
    }

    /**
     * Stores an item; an item with the same video_id replaces the stored one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case HIGHLIGHTS:
            case HIGHLIGHT_ITEM:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The item form of the URI inserts the same way, and its segment is ignored. Under
        // REPLACE, SQLite deletes the row that has the same video_id and inserts a new one, so a
        // replaced item gets a new _id.
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(
                VideoHighlightsTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(HIGHLIGHTS_URI, null);
        // insertWithOnConflict returns -1 when the row could not be written, and that comes back
        // as null instead of a URI.
        return id == -1 ? null : ContentUris.withAppendedId(HIGHLIGHTS_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != HIGHLIGHTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String where = null;
        String[] args = null;
        // The type value must come in selectionArgs. For example, selection "type" with
        // {"Highlights"} deletes only Highlights rows. Any other non-empty selection throws before
        // the database is touched.
        if (VideoHighlightsTable.COLUMN_TYPE.equals(selection)) {
            where = VideoHighlightsTable.COLUMN_TYPE + " = ?";
            args = selectionArgs;
        } else if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("Unknown selection " + selection);
        }

        int count = dbHelper.getWritableDatabase().delete(VideoHighlightsTable.TABLE_NAME, where,
                args);
        // Observers are told of the change even when no row was deleted.
        getContext().getContentResolver().notifyChange(HIGHLIGHTS_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Items are replaced by insert");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on the next open, which drops
     * and recreates the table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "fliplayer.db";
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            VideoHighlightsTable.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            VideoHighlightsTable.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
