/*
 * Holds the content URI of the OMA download descriptor table; DDInfo gets its _ID column name from
 * BaseColumns.
 */
package com.motorola.android.omadownload;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DownloadDescriptor {

    private DownloadDescriptor() {
    }

    public static final class DDInfo implements BaseColumns {
        private DDInfo() {
        }

        public static final Uri CONTENT_URI = Uri
                .parse("content://com.motorola.android.provider.OMADownloadDescriptor/omadescriptor");
    }
}
