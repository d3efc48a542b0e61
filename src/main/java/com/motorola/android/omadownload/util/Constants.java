/*
 * Logging switches read once, at class load, from whether the "DownloadManager" tag allows verbose
 * output.
 */
package com.motorola.android.omadownload.util;

import android.util.Log;

public class Constants {
    public static final boolean LOGV = Log.isLoggable("DownloadManager", Log.VERBOSE);
    public static final boolean LOGVV = Constants.LOGV;
}
