/*
 * Stand-in for the platform's download provider (a host program, not rebuilt): the Downloads
 * table under authority "downloads", with the columns this app reads and writes. It downloads
 * nothing itself; the host inserts rows and starts the app as the real provider would.
 */
package com.android.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Downloads;

public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("downloads", "all_downloads", 1);
        sUriMatcher.addURI("downloads", "all_downloads/#", 2);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, no_integrity BOOLEAN,"
                        + " hint TEXT, _data TEXT, mimetype TEXT, destination INTEGER,"
                        + " visibility INTEGER, control INTEGER, status INTEGER,"
                        + " numfailed INTEGER, method INTEGER, lastmod BIGINT,"
                        + " notificationpackage TEXT, notificationclass TEXT,"
                        + " notificationextras TEXT, cookiedata TEXT, useragent TEXT,"
                        + " referer TEXT, total_bytes INTEGER, current_bytes INTEGER, etag TEXT,"
                        + " scanned BOOLEAN, indirectdownload BOOLEAN, title TEXT,"
                        + " description TEXT, otheruid INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        if (match(uri) == 2) {
            qb.appendWhere("_id=" + ContentUris.parseId(uri));
        }
        Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        match(uri);
        // Inserts the values as given and starts no transfer. The platform provider checks the
        // caller and the columns it receives and then queues the download; none of that happens
        // here.
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        Uri row = ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values,
                rowWhere(uri, where), whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, rowWhere(uri, where),
                whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** A row's type is its download's MIME type. */
    @Override
    public String getType(Uri uri) {
        if (match(uri) != 2) {
            // A list URI gives null here, unlike the platform provider, which returns a directory
            // MIME type for it.
            return null;
        }
        Cursor c = query(uri, new String[] {Downloads.Impl.COLUMN_MIME_TYPE}, null, null, null);
        String type = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return type;
    }

    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String rowWhere(Uri uri, String where) {
        if (match(uri) == 1) {
            return where;
        }
        String rowWhere = "_id=" + ContentUris.parseId(uri);
        return where == null || where.length() == 0 ? rowWhere : rowWhere + " AND (" + where + ")";
    }
}
