/*
 * Tests OMADownloadDB's URI handling for the DDInfo table, calling it directly with no content
 * resolver. A row URI (the table URI plus an id) limits query, update and delete to that one
 * record, and it ANDs any where clause with that limit. Insert accepts only the table URI. A URI
 * outside the table is refused with IllegalArgumentException.
 */
package com.motorola.android.omadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OMADownloadDBTest {
    private final OMADownloadDB mDb = new OMADownloadDB(RuntimeEnvironment.getApplication());

    /**
     * Sets _id explicitly, so the returned URI can be compared with the table URI plus that id.
     */
    private Uri insert(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("state", 1);
        return mDb.insert(DownloadDescriptor.DDInfo.CONTENT_URI, values);
    }

    private int count(Uri uri, String where) {
        Cursor c = mDb.query(uri, null, where, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void rowUrisNameOneRecordAndAddTheirWhere() {
        Uri seven = insert(7, "seven");
        insert(8, "eight");
        assertEquals(ContentUris.withAppendedId(DownloadDescriptor.DDInfo.CONTENT_URI, 7), seven);
        assertEquals(2, count(DownloadDescriptor.DDInfo.CONTENT_URI, null));
        // The row URI for 7 sees one record out of two.
        assertEquals(1, count(seven, null));

        ContentValues state = new ContentValues();
        state.put("state", 3);
        // The row limit _id=7 combined with name = 'eight' matches nothing, so the count is 0;
        // with name = 'seven' exactly one record changes.
        assertEquals(0, mDb.update(seven, state, "name = 'eight'", null));
        assertEquals(1, mDb.update(seven, state, "name = 'seven'", null));
        assertEquals(1, count(DownloadDescriptor.DDInfo.CONTENT_URI, "state = 3"));

        // Deleting through the row URI removes only record 7; record 8 is then removed through the
        // table URI with its own where.
        assertEquals(1, mDb.delete(seven, null, null));
        assertEquals(0, count(seven, null));
        assertEquals(1, mDb.delete(DownloadDescriptor.DDInfo.CONTENT_URI, "_id = 8", null));
        mDb.close();
    }

    @Test
    public void otherUrisAreRefused() {
        // Same authority, but a path the database does not recognize.
        Uri other = Uri.parse("content://com.motorola.android.provider.OMADownloadDescriptor/other");
        try {
            mDb.query(other, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A row URI is a valid query target but not a valid insert target, so this is refused
            // before the null values matter.
            mDb.insert(ContentUris.withAppendedId(DownloadDescriptor.DDInfo.CONTENT_URI, 1), null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
