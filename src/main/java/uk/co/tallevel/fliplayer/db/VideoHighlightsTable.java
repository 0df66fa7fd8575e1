/*
 * Holds the table's column names and schema and maps between VideoHighlight objects and rows. The
 * provider's DatabaseHelper calls onCreate and onUpgrade, and the provider's selections and
 * default sort use these column names. fromEntry builds the ContentValues that the provider's
 * insert stores, and populateFromCursor turns a row of a query back into an object.
 */
package uk.co.tallevel.fliplayer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.tallevel.fliplayer.view.video.VideoHighlight;

/**
 * The stored video items, one row per feed item, keyed for the grid by _id and unique by video_id.
 */
public class VideoHighlightsTable {
    public static final String TABLE_NAME = "videoHighlights";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_VIDEO_ID = "video_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_VALID = "valid";
    public static final String COLUMN_EXPIRES = "expires";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_LENGTH = "length";
    public static final String COLUMN_VIDEO_URL = "video_url";
    public static final String COLUMN_TYPE = "type";

    /**
     * The UNIQUE constraint on video_id is what lets the provider's REPLACE insert swap out an
     * item. AUTOINCREMENT keeps _id values from being reused after rows are deleted.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_VIDEO_ID + " TEXT UNIQUE, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_BODY + " TEXT, "
            + COLUMN_CREATED + " INTEGER, "
            + COLUMN_VALID + " INTEGER, "
            + COLUMN_EXPIRES + " INTEGER, "
            + COLUMN_IMAGE + " TEXT, "
            + COLUMN_LENGTH + " INTEGER, "
            + COLUMN_VIDEO_URL + " TEXT, "
            + COLUMN_TYPE + " TEXT)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The table only caches the feeds, so an upgrade drops it and the feeds are fetched again.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every stored row whatever the two versions are; onCreate then builds the current
        // schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Puts every column except _id, so SQLite assigns the key, and a null string is stored as
     * NULL. The getters supply created, valid and expires as longs and length as an int.
     */
    public static ContentValues fromEntry(VideoHighlight highlight) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_VIDEO_ID, highlight.getVideo_id());
        values.put(COLUMN_TITLE, highlight.getTitle());
        values.put(COLUMN_BODY, highlight.getBody());
        values.put(COLUMN_CREATED, highlight.getCreated());
        values.put(COLUMN_VALID, highlight.getValid());
        values.put(COLUMN_EXPIRES, highlight.getExpires());
        values.put(COLUMN_IMAGE, highlight.getImgUrl());
        values.put(COLUMN_LENGTH, highlight.getLength());
        values.put(COLUMN_VIDEO_URL, highlight.getVideoUrl());
        values.put(COLUMN_TYPE, highlight.getType());
        return values;
    }

    /**
     * Reads the item at the cursor's current row.
     */
    public static VideoHighlight populateFromCursor(Cursor cursor) {
        // Each column is looked up by name, so the projection must include all ten, or
        // getColumnIndexOrThrow throws IllegalArgumentException. A NULL numeric column reads as 0,
        // and _id is not read. The caller must have moved the cursor to a row first.
        VideoHighlight highlight = new VideoHighlight();
        highlight.setVideo_id(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VIDEO_ID)));
        highlight.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)));
        highlight.setBody(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BODY)));
        highlight.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED)));
        highlight.setValid(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_VALID)));
        highlight.setExpires(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_EXPIRES)));
        highlight.setImgUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE)));
        highlight.setLength(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LENGTH)));
        highlight.setVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VIDEO_URL)));
        highlight.setType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE)));
        return highlight;
    }
}
