/*
 * Stores OMA download descriptors in one SQLite table, omadescriptor, and serves query, insert,
 * update and delete through content-style URIs. The static UriMatcher maps the bare table URI to
 * code 1, and the table URI plus a numeric id to code 2, which narrows an operation to one _id.
 * Each write notifies the content resolver of the URI it touched, and query registers its cursor
 * for those notifications. A DatabaseHelper opens the database on first use; callers create an
 * instance, run operations, then call close.
 */
package com.motorola.android.omadownload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class OMADownloadDB {

    private DatabaseHelper mOpenHelper;

    private Context mContext;

    /**
     * Code 1 matches the whole table and code 2 a single row; any other URI makes every operation
     * throw IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Maps each of the 14 table columns to itself; with the map set, SQLiteQueryBuilder rejects
     * projection columns that are not listed.
     */
    private static HashMap<String, String> sDDInfoProjectionMap;

    public OMADownloadDB(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
        case 1:
            qb.setTables("omadescriptor");
            qb.setProjectionMap(sDDInfoProjectionMap);
            break;

        case 2:
            qb.setTables("omadescriptor");
            qb.setProjectionMap(sDDInfoProjectionMap);
            // For ".../omadescriptor/7" the segments are omadescriptor and 7, which gives _id=7.
            // The "#" pattern guarantees that the appended value is digits, and the builder ANDs
            // it with the caller's selection.
            qb.appendWhere(DownloadDescriptor.DDInfo._ID + "=" + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Lets the cursor refresh when insert, update or delete notify this URI or one below it.
        c.setNotificationUri(mContext.getContentResolver(), uri);
        return c;
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        Log.v("OMADownloadDB", "OMADDProvider:: insert a dd record into omadescriptor");
        
        // Only the table URI accepts inserts, because SQLite assigns the row id.
        if (sUriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values, so the insert works on its own object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long rowId = db.insert("omadescriptor", null, values);
        // SQLiteDatabase.insert returns -1 on failure and a positive id otherwise; row 12, for
        // example, gives the returned URI .../omadescriptor/12.
        if (rowId > 0) {
            Log.v("OMADownloadDB", "OMADDProvider:   insert the dd record successfully! rowID:"
                    + rowId);
            Uri ddUri = ContentUris.withAppendedId(DownloadDescriptor.DDInfo.CONTENT_URI, rowId);
            mContext.getContentResolver().notifyChange(ddUri, null);
            return ddUri;
        }
        Log.v("OMADownloadDB", "OMADDProvider:  failed to insert the dd record!");
        throw new SQLException("Failed to insert row into " + uri);
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        String finalWhere;

        Log.v("OMADownloadDB", "OMADDProvider:  enter delete");
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case 1:
            Log.v("OMADownloadDB", "OMADDProvider: deleting all records");
            count = db.delete("omadescriptor", where, whereArgs);
            break;

        case 2:
            // Combines the row id with any caller filter: id 7 and where "state=6" give "_id=7 AND
            // (state=6)". whereArgs fill only the placeholders in the caller's part.
            String ddId = uri.getPathSegments().get(1);
            Log.v("OMADownloadDB", "OMADDProvider: deleting record with id:" + ddId);
            finalWhere = DownloadDescriptor.DDInfo._ID + "=" + ddId;

            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND (" + where + ")";
            }

            count = db.delete("omadescriptor", finalWhere, whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when count is 0, so observers of the URI are told whether or not a row
        // matched.
        mContext.getContentResolver().notifyChange(uri, null);
        return count;
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String finalWhere;

        // Same URI rules as delete: code 1 applies where to the whole table, and code 2 also pins
        // the row id.
        switch (sUriMatcher.match(uri)) {
        case 1:
            count = db.update("omadescriptor", values, where, whereArgs);
            break;

        case 2:
            String ddId = uri.getPathSegments().get(1);

            finalWhere = DownloadDescriptor.DDInfo._ID + "=" + ddId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND (" + where + ')';
            }

            count = db.update("omadescriptor", values, finalWhere, whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        mContext.getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 1; raising it makes onUpgrade run, which discards all rows.
            super(context, "omadescriptor.db", null, 1);
        }

        // All helpers open omadescriptor.db under one lock, so onCreate runs once.
        @Override
        public SQLiteDatabase getWritableDatabase() {
            synchronized (DatabaseHelper.class) {
                return super.getWritableDatabase();
            }
        }

        /**
         * Takes the same class lock as getWritableDatabase, so read and write opens across helper
         * instances never overlap.
         */
        @Override
        public SQLiteDatabase getReadableDatabase() {
            synchronized (DatabaseHelper.class) {
                return super.getReadableDatabase();
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Creates the 14 columns that the projection map lists. _id as INTEGER PRIMARY KEY
                // is the row id that insert returns and that row URIs name.
                db.execSQL("CREATE TABLE " + "omadescriptor" + " ("
                        + "_id" + " INTEGER PRIMARY KEY,"
                        + "name" + " TEXT,"
                        + "version" + " TEXT,"
                        + "objectUri" + " TEXT,"
                        + "size" + " TEXT,"
                        + "types" + " TEXT,"
                        + "vendor" + " TEXT,"
                        + "description" + " TEXT,"
                        + "installNotifyUri" + " TEXT,"
                        + "nextUri" + " TEXT,"
                        + "infoUri" + " TEXT,"
                        + "iconUri" + " TEXT,"
                        + "installParam" + " TEXT,"
                        + "state" + " INTEGER);");
            } catch (SQLException ex) {
                Log.e("OMADownloadDB", "OMA Info: can't create table in omadescriptor db");
                // Rethrows after logging, so the open fails and the exception reaches whoever
                // called getReadableDatabase or getWritableDatabase.
                throw ex;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("OMADownloadDB", "OMA Info: Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            try {
                // There is no migration: the table is dropped and rebuilt empty by onCreate.
                db.execSQL("DROP TABLE IF EXISTS " + "omadescriptor");
                onCreate(db);
            } catch (SQLException ex) {
                Log.e("OMADownloadDB", "can't drop talbe in omadescriptor db");
                throw ex;
            }
        }
    }

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Authority and path match DDInfo.CONTENT_URI, so URIs built from it hit code 1, or code 2
        // once an id is appended.
        sUriMatcher.addURI("com.motorola.android.provider.OMADownloadDescriptor", "omadescriptor",
                1);
        sUriMatcher.addURI("com.motorola.android.provider.OMADownloadDescriptor",
                "omadescriptor" + "/#", 2);

        sDDInfoProjectionMap = new HashMap<String, String>();
        sDDInfoProjectionMap.put("_id", "_id");
        sDDInfoProjectionMap.put("name", "name");
        sDDInfoProjectionMap.put("version", "version");
        sDDInfoProjectionMap.put("objectUri", "objectUri");
        sDDInfoProjectionMap.put("size", "size");
        sDDInfoProjectionMap.put("types", "types");
        sDDInfoProjectionMap.put("vendor", "vendor");
        sDDInfoProjectionMap.put("description", "description");

        sDDInfoProjectionMap.put("installNotifyUri", "installNotifyUri");
        sDDInfoProjectionMap.put("nextUri", "nextUri");
        sDDInfoProjectionMap.put("infoUri", "infoUri");
        sDDInfoProjectionMap.put("iconUri", "iconUri");
        sDDInfoProjectionMap.put("installParam", "installParam");

        sDDInfoProjectionMap.put("state", "state");
    }

    public void close() {
        // Closes any database the helper opened; a later operation on this instance opens it
        // again.
        mOpenHelper.close();
    }

}
