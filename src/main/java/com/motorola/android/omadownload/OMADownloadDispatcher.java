/*
 * Runs one OMA download job on a background thread and picks a handler by MIME type: a descriptor
 * handler, a combined descriptor-plus-content handler, or one of two handlers for local files
 * opened for viewing. The fields are shared state: HttpDownload callbacks fill the status, retry,
 * file name and MIME fields, and the handlers read them right after download() returns. A
 * validation failure leaves two codes behind. mFinalStatus feeds the Downloads row and the error
 * dialog, and mErrCode feeds the report posted to the install-notify URI. Parsed descriptors go
 * into the DDInfo table keyed by the Downloads row id, so a later run for the same id finds the
 * record and goes straight to dispatch.
 */
package com.motorola.android.omadownload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Downloads;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;

import com.motorola.android.mime.message.Body;
import com.motorola.android.mime.message.BodyPart;
import com.motorola.android.mime.message.Message;
import com.motorola.android.mime.message.Multipart;
import com.motorola.android.omadownload.DownloadDescriptor.DDInfo;
import com.motorola.android.omadownload.util.DownloadFileInfo;
import com.motorola.android.omadownload.util.DownloadInfo;
import com.motorola.android.omadownload.util.Helpers;
import com.motorola.android.omadownload.util.HttpDownload;
import com.motorola.android.omadownload.util.IHttpDownloadListener;
import com.motorola.android.omadownload.util.OMADDMedia;
import com.motorola.android.omadownload.util.OMADDParser;
import com.motorola.android.omadownload.util.OMADownloadUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Worker thread for one OMA download job. The (context, id) constructor works on an existing
 * Downloads row: it fetches the descriptor or the combined multipart body, parses it, records it
 * in DDInfo and hands the media to a dispatch service. The (context, mime, path) constructor reads
 * a local file and creates a new Downloads row. Failures report to OMADownloadService with a
 * Complete action (download path) or a ViewComplete action (view path). Successful jobs end in
 * dispatchDownload. An exception that reaches run() is logged and ends the job the same way.
 */
public class OMADownloadDispatcher extends Thread
        implements
            IHttpDownloadListener {
    private static final String LOGTAG = "DownloadProvider_OMADownloadDispatcher";

    private Context         mContext                = null;
    /**
     * Starts as STATUS_UNKNOWN_ERROR, so the job counts as failed until downloadCompleted or a
     * validation step sets it. Besides Downloads.Impl constants it can hold 451, which
     * getErrorText maps to the invalid-descriptor message.
     */
    private int             mFinalStatus            = Downloads.Impl.STATUS_UNKNOWN_ERROR;
    /**
     * These three are copied from downloadCompleted and passed unchanged to
     * notifyDownloadCompleted. notifyThroughDatabase packs the redirect count and retry-after
     * value into one column.
     */
    private int             mRedirectCount;
    private boolean         mCountRetry             = false;
    private int             mRetryAfter             = 0;
    private String          mNewUri                 = null;
    private boolean         mGotData                = false;
    private String          mFileName               = null;
    private String          mDispatchMime           = null;
    private String          mMimeType               = null;
    private int             mBytesSoFar             = 0;
    /**
     * Code posted by notifyServer. The value -1 means there is nothing to report, because
     * notifyServer skips it.
     */
    private int             mErrCode                = -1;
    private OMADDParser     mParser                 = null;
    private OMADDMedia      mMedia                  = null;
    /**
     * Content-Type of the second multipart part. When it is set, parseValidateDescriptor requires
     * it to be one of the descriptor's types instead of searching the type list.
     */
    private String          mMultiPartContentType   = null;
    /**
     * Non-null only after the view constructor. run() uses it to choose the view path, and
     * processCDContent uses it to choose between updating the existing row and inserting a new
     * one.
     */
    private String          mViewFilePath           = null;
    private String          mViewFileMimeType       = null;

    private String          mFullMimeType           = null;
    /**
     * Read from the row's indirectdownload column. When false, a finished transfer is only
     * recorded and never parsed as a descriptor, and the header and progress callbacks write to
     * the row.
     */
    private boolean         mIndirectDownload       = false;
    private OMADownloadDB   mOMADownloadDb          = null;

    private HttpDownload    mHttpDownload           = null;
    /**
     * Id of the Downloads row. On the view path it stays 0 until a row is inserted, then takes
     * that row's id so the DDInfo record and the dispatch intent use it.
     */
    private long            mDownloadID;
    private DownloadInfo            mInfo;
    /**
     * Left null by the view constructor. Only handleCDDownload registers it, and only the id path
     * reaches that method.
     */
    private DownloadContentObserver mContentObserver = null;

    /**
     * Observer class for DownloadProvider database changes.
     */
    private class DownloadContentObserver extends ContentObserver
    {
        /**
         * new Handler() binds to the Looper of the thread that constructs the dispatcher, not to
         * this worker thread. That thread must have a Looper, and onChange runs there while run()
         * is still busy.
         */
        public DownloadContentObserver()
        {
            super(new Handler());
            Log.v(LOGTAG, "DownloadContentObserver created...");
        }

        @Override
        public void onChange(boolean selfChange)
        {
            Log.d(LOGTAG, "enter onChange, selfChange=" + selfChange);
            // Changes reported as the observer's own are ignored. Only other writes, such as a
            // pause or a deleted row, are checked.
            if (!selfChange) {
                handleDownloadDBChange();
            }
        }
    }

    /**
     * Only records the row id. The row and any stored descriptor are read later inside run(), on
     * the worker thread.
     */
    public OMADownloadDispatcher(Context context, long downloadID) {
        Log.v(LOGTAG, "OMA Info: create a new OMA download thread");
        mContext = context;
        mDownloadID = downloadID;
        mInfo = null;
        mMedia = null;
        mDispatchMime = null;

        mContentObserver = new DownloadContentObserver();
    }

    /**
     * View mode. No row exists yet, so mDownloadID stays 0 and mContentObserver stays null until a
     * handler inserts a row.
     */
    public OMADownloadDispatcher(Context context, String mimeType, String filePath) {
        mContext = context;
        mViewFilePath = filePath;
        mViewFileMimeType = mimeType;
        mInfo = null;
        mMedia = null;
        mDispatchMime = null;
    }

    @Override
    public void run() {
        Log.d(LOGTAG, "enter OMADownloadDispatcher run");
        PowerManager.WakeLock wakeLock = null;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {

            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running for the whole job. The finally block
            // releases it on every exit, including the early returns.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOGTAG);
            wakeLock.acquire();

            // Created before the branch because the view handlers and getDDInfoFromDB both use it.
            // It is closed in the finally block.
            mOMADownloadDb = new OMADownloadDB(mContext);

            if (mViewFilePath != null) {
                // A missing MIME type ends the view job at once, with no row id.
                if (null == mViewFileMimeType) {
                    notifyViewComplete(-1);
                    return;
                }

                // contains() lets parameters such as a boundary follow the base type. Multipart is
                // tested first, so a type string holding both names is treated as multipart.
                if (mViewFileMimeType.contains("multipart/related")) {
                    handleViewMultiPart();
                } else if (mViewFileMimeType.contains("application/vnd.oma.dd+xml")) {
                    handleViewDDFile();
                } else {
                    notifyViewComplete(-1);
                }
                return;
            }

            Log.d(LOGTAG, "OMADownloadDispatcher:run():");
            // Order matters: mInfo must be loaded before the descriptor record, because the
            // null-mInfo branch below uses mMedia to report and clean up.
            getDownloadInfoFromDB();

            getDDInfoFromDB();

            // mInfo is null when the row is missing or an expected column is absent. A stored
            // descriptor record for this id is then also deleted, so it cannot be dispatched
            // later.
            if (null == mInfo) {
                Log.d(LOGTAG, "mInfo is null, exit");
                if (null != mMedia) {
                    // if we cannot get mInfo for any reason, 902 error will be reported.
                    notifyServer(902, mMedia.installNotifyURI);
                    mOMADownloadDb.delete(DDInfo.CONTENT_URI,
                                      "_id = " + mDownloadID, null);
                }
                notifyDownloadTaskComplete();
                return;
            }

            Log.d(LOGTAG, "Check if dd exists");
            // A DDInfo record for this id means the descriptor was already parsed and stored, so
            // the transfer is skipped and the media is dispatched at once.
            if (null != mMedia) {
                Log.d(LOGTAG, "OMADownloadThread:run(): dd record already exists.");
                dispatchDownload();
            } else {
                // A null MIME type in the row throws here. The catch below then ends the job like
                // any other failure.
                if (mInfo.mMimeType.contains("multipart/related")) {
                    // dd + OMA media
                    Log.d(LOGTAG, "Start download dd+content");

                    handleCDDownload();
                } else if (mInfo.mMimeType.contains("application/vnd.oma.dd+xml")) {
                    // dd
                    Log.d(LOGTAG, "Start download DD");

                    handleSDDownload();
                } else {
                    Log.d(LOGTAG, "mimeType not supported!");
                    notifyDownloadTaskComplete();
                }
            }
        } catch (Exception e) {
            // Catching Exception here covers failures thrown anywhere in the handlers, for example
            // a NumberFormatException from a descriptor size that is not a valid int.
            Log.d(LOGTAG, "Exception in run: " + e);
            // the service still learns that this job is over
            if (mViewFilePath != null) {
                notifyViewComplete(-1);
            } else {
                notifyDownloadTaskComplete();
            }
        } finally {
            if (mOMADownloadDb != null)
                mOMADownloadDb.close();

            if (wakeLock != null)
                wakeLock.release();

            Log.v(LOGTAG, "Leave OMADownloadDispatcher!");
        }
    }

    /**
     * Parse and validate the descriptor stored in the given file.
     */
    private boolean parseValidateDescriptor(String filename) {
        // Opens the file and hands the stream to the other overload. A missing file sets
        // STATUS_UNKNOWN_ERROR and leaves mErrCode at -1, so no server report follows. An I/O
        // error sets status 451, also with no report.
        File ddFile = new File(filename);
        boolean retValue = false;
        InputStream in = null;

        if (!ddFile.exists()) {
            Log.i(LOGTAG, "ddFile does not exist!");
            mErrCode = -1;
            mFinalStatus = Downloads.Impl.STATUS_UNKNOWN_ERROR;
            retValue = false;
        } else {
            try {
                in = new FileInputStream(ddFile);
                retValue = parseValidateDescriptor(in);
                in.close();
            } catch (IOException e) {
                Log.d(LOGTAG, e.getMessage());
                mErrCode = -1;
                mFinalStatus = 451;
                retValue = false;
            }
        }

        return retValue;
    }

    /**
     * Parse the descriptor file and check if there is any problem for downloading
     */
    private boolean parseValidateDescriptor(InputStream in) {
        // Checks run in a fixed order, and the first failure sets mErrCode and mFinalStatus and
        // returns false: parse (906/451), version (951/451), free space (901/STATUS_FILE_ERROR),
        // then type (905 or 953). Only after all pass is the object URI made absolute.
        Log.v(LOGTAG, "OMA Info: enter parseValidateDescriptor");
        boolean ret = false;
        boolean isSupport = false;

        mParser = new OMADDParser();

        // mMedia is kept on a parse failure when the parser still produced one, so callers can
        // post 906 to its install-notify URI.
        if (false == (ret = mParser.parse(in))) {
            Log.v(LOGTAG, "OMA Info: invalid descriptor");
            mErrCode = 906;
            mFinalStatus = 451;
            if (null != mParser.media) {
                mMedia = mParser.media;
            }
            return false;
        } else {
            mMedia = mParser.media;
            mMedia.print();
        }

        // check dd version
        if (mMedia.DDVersion.length() > 0 && !mMedia.DDVersion.startsWith("1.")) {
            // Reached only for a non-empty version that does not start with "1.". An empty version
            // or "1.0" passes; "2.0" ends here.
            Log.v(LOGTAG, "OMA Info: invalid dd version");
            mErrCode = 951;
            mFinalStatus = 451;
            return false;
        }

        // check space
        if (!OMADownloadUtil.isEnoughMemory(mMedia.size)) {
            Log.v(LOGTAG, "OMA Info: no enough memory");
            mErrCode = 901;
            mFinalStatus = Downloads.Impl.STATUS_FILE_ERROR;
            return false;
        }

        // check type
        if (null == mMultiPartContentType) {
            // With no multipart part type, the first type that an OMA dispatch service supports
            // wins. It becomes mDispatchMime and is swapped to index 0. If no such type exists,
            // the first type that is only generally supported sits at index 0. Example: [a, b, c]
            // where a is generally supported and c is OMA-supported. i=0 marks a, b is skipped if
            // merely supported, and i=2 sets mDispatchMime=c, giving [c, b, a].
            int typesLen = mMedia.types.size();

            Log.d(LOGTAG, "types len in DD is " + Integer.toString(typesLen));
            for (int i = 0; i < typesLen; i++) {
                if (OMADownloadUtil.isSupportedOMADownloadType(mContext,mMedia.types.get(i))) {
                    Log.d(LOGTAG, "supported type is " + mMedia.types.get(i));
                    isSupport = true;
                    mDispatchMime = mMedia.types.get(i);

                    // Index 0 matters because updateDownloadInfo, updateDB and dispatchDownload
                    // all read types.get(0) as the chosen type.
                    if (0 != i) {
                        String temp;
                        temp = mMedia.types.get(0);
                        mMedia.types.set(0, mMedia.types.get(i));
                        mMedia.types.set(i, temp);
                    }
                    break;
                } else if (OMADownloadUtil.isSupportedType(mContext,mMedia.types.get(i))) {
                    if (isSupport) {
                        continue;
                    }
                    if (0 != i) {
                        String temp;
                        temp = mMedia.types.get(0);
                        mMedia.types.set(0, mMedia.types.get(i));
                        mMedia.types.set(i, temp);
                    }
                    isSupport = true;
                }
            }
        } else {
            // The content part of a combined message must declare one of the descriptor's own
            // types, or 905 is set.
            if (!mMedia.types.contains(mMultiPartContentType)) {
                mErrCode = 905;
                mFinalStatus = 451;
                return false;
            }

            if (OMADownloadUtil.isSupportedOMADownloadType(mContext,mMultiPartContentType)) {
                isSupport = true;
                mDispatchMime = mMultiPartContentType;
            } else if (OMADownloadUtil.isSupportedType(mContext, mMultiPartContentType))
                isSupport = true;

            // Swaps the part's type into index 0 and moves the old first type to its slot. The
            // contains check above rules out -1, and index 0 needs no change.
            int index = mMedia.types.indexOf(mMultiPartContentType);
            if( index > 0 )
            {
                mMedia.types.set(index, mMedia.types.get(0));
                mMedia.types.set(0, mMultiPartContentType);
            }
        }

        // No declared type is supported at all, so 953 is reported.
        if (!isSupport) {
            Log.v(LOGTAG, "OMA Info: unsupported type");
            mErrCode = 953;
            mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
            return false;
        }

        // generate full uri
        if (null != mInfo && null != mInfo.mUri) {
            // mInfo is null on the view path, so there the object URI is kept exactly as the
            // descriptor gave it.
            mMedia.objectURI = getFullURI(mMedia.objectURI, mInfo.mUri);
        }

        Log.v(LOGTAG, "Leave parseValidateDescriptor: the full object uri is "
                + mMedia.objectURI);
        return true;
    }

    private String getFullURI(String oUri, String rUri) {
        try {
            URI refer;

            URI objectURI = new URI(oUri);

            if (!(objectURI.isAbsolute())) {
                // a relative object uri, directories included, is resolved against the referring uri
                refer = new URI(rUri);
                URI fullURI = refer.resolve(objectURI);
                return fullURI.toString();
            }
        } catch (URISyntaxException e) {
            Log.v(LOGTAG, "OMA Info: can't generate uri");
            e.printStackTrace();
        }

        return oUri;
    }

    /**
     * Rewrites the Downloads row so it describes the media instead of the descriptor: the object
     * URI, a dot-prefixed hint, the bare name as title, and the declared size. It then mirrors the
     * same values into mInfo.
     */
    private void updateDB() {
        Log.v(LOGTAG, "OMA Info: replace dd info with media info");
        String where = null;
        Uri contentUri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mInfo.mId);

        String finalHint = lastPathSegment(mMedia.name);

        // If name is empty
        if (finalHint.length() == 0) {
            // Empty when the descriptor name ends in a slash or is "." or "..". The name is then
            // guessed from the object URI and the chosen type at index 0.
            finalHint = URLUtil.guessFileName(mMedia.objectURI, null, mMedia.types.get(0));
        }
        Log.v(LOGTAG, "OMA Info: the updated file name is " + finalHint);

        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, mMedia.objectURI);
        // The hint gets a leading dot, such as ".song.mp3", while the title keeps "song.mp3".
        // handleViewDDFile uses the same pattern.
        values.put(Downloads.Impl.COLUMN_FILE_NAME_HINT, "." + finalHint);
        values.put(Downloads.Impl.COLUMN_TITLE, finalHint);
        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, mMedia.size);
        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, "");
        mContext.getContentResolver().update(contentUri, values, where, null);

        updateDownloadInfo(finalHint);
    }

    /**
     * Returns the part of a descriptor media name after its last '/',
     * or an empty string if that part names a directory.
     */
    private static String lastPathSegment(String name) {
        // lastIndexOf returns -1 when there is no slash, so the whole name is kept. "a.mp3" stays
        // "a.mp3", "x/y/a.mp3" gives "a.mp3", and "x/" gives "".
        String segment = name.substring(name.lastIndexOf('/') + 1);
        if (segment.equals(".") || segment.equals("..")) {
            return "";
        }
        return segment;
    }

    /**
     * Keeps mInfo in step with the row just rewritten. Destination 0 and a null file name drop
     * what belonged to the descriptor transfer. Does nothing when no descriptor was parsed.
     */
    private void updateDownloadInfo(String hint) {
        if (null != mMedia) {
            mInfo.mHint = hint;
            mInfo.mUri = mMedia.objectURI;
            mInfo.mMimeType = mMedia.types.get(0);
            mInfo.mDestination = 0;
            mInfo.mFileName = null;
            mMimeType = mMedia.types.get(0);
        }
    }

    /**
     * Posts "<code> <message>" as a plain-string body to url. Returns the HTTP status, -1 when the
     * report is skipped, or 491 when anything throws. Example: code 906 sends "906 " followed by
     * the text stored under the key "906" in OMADownloadUtil.sMessage.
     */
    private int notifyServer(int errCode, String url) {
        Log.v(LOGTAG, "OMA Info: the error code of sending to server is " + errCode);
        // will use this to store the response code of http status report
        int retCode = -1;
        if ((null == url) || (url.length() == 0) || (errCode == -1)) {
            Log.v(LOGTAG, "OMA Info: quit notifyServer due to url is empty or err is -1");
        } else {
            Log.v(LOGTAG, "Sending status report to server...");
            AndroidHttpClient client = null;
            try {
                client = AndroidHttpClient.newInstance(userAgent());
                OMADownloadUtil.setProxy(client, mContext);
                String report = null;

                // Build status report string
                report = errCode + " "
                        + OMADownloadUtil.sMessage.get(Integer.toString(errCode)).toString();
                // A code with no entry in sMessage makes toString() throw before any request is
                // sent. The catch turns that into 491.
                if (null != report) {
                    StringEntity entity = new StringEntity(report);
                    Log.v(LOGTAG, "the status report is:" + report);
                    HttpPost request = new HttpPost(url);
                    request.setEntity(entity);
                    HttpResponse response = client.execute(request);
                    StatusLine statusLine = response.getStatusLine();
                    retCode = statusLine.getStatusCode();
                    Log.d(LOGTAG, "status=" + statusLine.toString());
                }
            }
            catch (Exception e) {
                Log.e(LOGTAG, "Exception occured during notifyServer:" + e.getMessage());
                retCode = 491;
            }
            finally
            {
                // The client is closed on every path, including failures.
                if(client != null)
                    client.close();
            }
        }

        return retCode;
    }

    /**
     * Calls HttpDownload.run() directly, so the transfer blocks this worker thread. Results come
     * back through the listener callbacks below, which fill the fields the handlers read next.
     */
    private void download() {
        mHttpDownload = new HttpDownload(mContext,mInfo,this);
        mHttpDownload.run();
    }

    /**
     * Writes the outcome to the row first. The completion broadcast follows only when
     * Downloads.Impl.isStatusCompleted accepts the status, so any other status updates the row
     * alone.
     */
    private void notifyDownloadCompleted(int status, boolean countRetry, int retryAfter,
            int redirectCount, boolean gotData, String filename, String uri, String mimeType) {
        Log.v(LOGTAG, "OMA Info: notify download completed" + status);

        notifyThroughDatabase(
                status, countRetry, retryAfter, redirectCount, gotData,
                filename, uri, mimeType);

        if (Downloads.Impl.isStatusCompleted(status)) {
            notifyThroughIntent();
        }
    }

    private void notifyThroughDatabase(int status, boolean countRetry, int retryAfter,
            int redirectCount, boolean gotData, String filename, String uri, String mimeType) {
        Log.d(LOGTAG, "OMADownloadThread: enter notifyThroughDatabase...");
        ContentValues values = new ContentValues();
        // The method column packs redirectCount shifted 28 bits left plus retryAfter, and
        // getDownloadInfoFromDB unpacks it with & 0x0fffffff and >> 28. Example: 2 redirects and
        // 30 give 536870942, which decodes to 30 and 2. retryAfter must stay below 268435456 to
        // keep out of the redirect bits.
        values.put(Downloads.Impl.COLUMN_STATUS, status);

        Log.d(LOGTAG, "OMADownloadThread: enter notifyThroughDatabase, filename=" + filename);
        if (uri != null) {
            values.put(Downloads.Impl.COLUMN_URI, uri);
        }

        Log.d(LOGTAG, "OMADownloadThread: enter notifyThroughDatabase, mimeType=" + mimeType);

        // set lastMod to current time
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());

        // redirect count in the upper bits, retry-after in the lower 28 bits
        values.put("method",
                (redirectCount << 28) + retryAfter);

        // numfailed resets to 0 when retries are not counted, becomes 1 when some data arrived,
        // and otherwise grows from the value read at start. Example: 2 earlier failures with no
        // data stores 3.
        if (!countRetry) {
            values.put("numfailed", 0);
        } else if (gotData) {
            values.put("numfailed", 1);
        } else {
            values.put("numfailed", mInfo.mNumFailed + 1);
        }

        Log.d(LOGTAG, "OMADownloadThread: update db: notify complete");
        // The row is addressed through mInfo.mId, so this needs mInfo. Only the id path calls it.
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, mInfo.mId),
                values, null, null);
    }

    /**
     * Broadcasts only when the row names both a notification package and class. The intent is made
     * explicit only for another app's package, so for this app it stays implicit. The row's
     * content URI and any notification extras go with it.
     */
    private void notifyThroughIntent() {
        Uri contentUri = Uri.parse(Downloads.Impl.CONTENT_URI + "/" + mInfo.mId);

        if (mInfo.mPackage != null && mInfo.mClass != null) {
            Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETED");
            if (!mInfo.mPackage.equals(mContext.getPackageName())) {
                intent.setClassName(mInfo.mPackage,
                        mInfo.mClass);
            }
            if (mInfo.mExtras != null) {
                intent.putExtra("notificationextras", mInfo.mExtras);
            }

            intent.setData(contentUri);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Tells OMADownloadService that the job for mDownloadID is over. The id path calls it when a
     * job ends without dispatching.
     */
    private void notifyDownloadTaskComplete() {
        Intent intent = new Intent("com.motorola.android.omadownload.action.Complete");
        intent.putExtra("_id", mDownloadID);
        intent.setClass(mContext, OMADownloadService.class);

        mContext.startService(intent);
    }

    /**
     * Downloads the descriptor, then takes one of three branches. A failed transfer and a direct
     * download are only recorded in the row, and the job ends. An indirect download has its file
     * parsed and validated. On success the descriptor is stored in DDInfo, the file is deleted,
     * the row is rewritten for the media and the media is dispatched.
     */
    private void handleSDDownload() {
        download();

        if (!Downloads.Impl.isStatusSuccess(mFinalStatus)) {
            // download DD failed
            Log.v(LOGTAG, "DD file download is failed");

            notifyDownloadCompleted(mFinalStatus,
                    mCountRetry, mRetryAfter, mRedirectCount,
                    mGotData, mFileName, mNewUri, mMimeType);
            notifyDownloadTaskComplete();

        } else if( !mIndirectDownload ) {
            notifyDownloadCompleted(mFinalStatus,
                    mCountRetry, mRetryAfter, mRedirectCount,
                    mGotData, mFileName, mNewUri, mMimeType);

            notifyDownloadTaskComplete();

            return;
        } else {

            // download DD successfully
            Log.v(LOGTAG, "OMAthedd file name is " + mFileName);

            // parse dd file
            mErrCode = -1;
            // mErrCode is reset first, so a later server report reflects only this parse, not the
            // OMA status from the transfer.
            if (!parseValidateDescriptor(mFileName)) {
                // the status code will be notify to server

                // delete dd
                File ddFile = new File(mFileName);
                // The rejected descriptor file is deleted, while mFileName still names it in the
                // row update below.
                ddFile.delete();

                notifyDownloadCompleted(mFinalStatus,
                        mCountRetry, mRetryAfter, mRedirectCount,
                        mGotData, mFileName, mNewUri, mMimeType);
                // Only a parsed descriptor gives a URI to report to. A missing file or I/O error
                // also leaves mErrCode at -1, which notifyServer skips.
                if (null != mMedia)
                    notifyServer(mErrCode, mMedia.installNotifyURI);
                notifyDownloadTaskComplete();
            } else {
                Log.v(LOGTAG, "OMA Info: continue to download media");
                /** Insert parsed DD info to the db **/
                mMedia.state = 1;
                // The DDInfo record reuses the Downloads row id as its key. That is how
                // getDDInfoFromDB finds it on a later run.
                ContentValues values = new ContentValues();
                values.put("_id", mInfo.mId);
                values.put("name", mMedia.name);
                values.put("size", mMedia.size);
                values.put("types", OMADownloadUtil.fromStringArrayList(mMedia.types));
                values.put("installNotifyUri", mMedia.installNotifyURI);
                values.put("version", mMedia.DDVersion);
                values.put("description", mMedia.description);
                values.put("iconUri", mMedia.iconURI);
                values.put("infoUri", mMedia.infoURL);
                values.put("installParam", mMedia.installParam);
                values.put("vendor", mMedia.vendor);
                values.put("objectUri", mMedia.objectURI);
                values.put("nextUri", mMedia.nextURL);
                values.put("state", mMedia.state);

                mOMADownloadDb.insert(DDInfo.CONTENT_URI, values);

                Log.v(LOGTAG, "OMA Info: remove dd file " + mFileName);
                // Deleted before updateDB replaces the row's URI and hint with the media's.
                // Nothing later on this path opens the file.
                new File(mFileName).delete();
                updateDB();

                dispatchDownload();
            }
        }
    }

    /**
     * Downloads a combined message into one file, then splits it: part 0 is expected to be the
     * descriptor and part 1 the content. When part 0 is not a descriptor, the whole file is handed
     * on as ordinary content. Each failure branch closes the stream, deletes the file, records the
     * status and ends the job. It adds a server report once a descriptor has been parsed.
     */
    private void handleCDDownload() {
        BodyPart body_dd, body_content;
        InputStream in = null;

        // This observer is used only during download job.
        // Upon download completed, it will be unregistered.
        Uri uri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mInfo.mId);
        // Registered only for the transfer, so handleDownloadDBChange can see a pause or removal
        // of this row while download() blocks.
        mContext.getContentResolver().registerContentObserver(
                uri, false, mContentObserver);
        //
        Log.d(LOGTAG, "Enter downloadCDFile");

        // Do the job
        download();

        // Work is done, unregister content observer
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);

        if (!Downloads.Impl.isStatusSuccess(mFinalStatus)) {
            // download failed
            Log.d(LOGTAG, "Download failed");

            notifyDownloadCompleted(mFinalStatus,
                    mCountRetry, mRetryAfter, mRedirectCount,
                    mGotData, mFileName, mNewUri, mMimeType);
            notifyDownloadTaskComplete();

        } else if( !mIndirectDownload ) {
            notifyDownloadCompleted(mFinalStatus,
                    mCountRetry, mRetryAfter, mRedirectCount,
                    mGotData, mFileName, mNewUri, mMimeType);

            notifyDownloadTaskComplete();

            return;
        } else {

            // download successful
            Log.d(LOGTAG, "Download successful");

            // mFileName now names the whole downloaded message, as set by headersReceived.
            File ddFile = new File(mFileName);

            try {
                in = new FileInputStream(ddFile);
                Log.d(LOGTAG,
                        "\nCreate new message from inputstream! fullMimeType =" + mFullMimeType);
                Message message = new Message(in);

                if (message == null) {
                    mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

                    in.close();
                    ddFile.delete();
                    notifyDownloadCompleted(mFinalStatus,
                            mCountRetry, mRetryAfter, mRedirectCount,
                            mGotData, mFileName, mNewUri, mMimeType);
                    notifyDownloadTaskComplete();
                    return;
                }

                // Check the possible headers we know
                Log.d(LOGTAG, "\nCheck headers!\n");
                if (message.isMultipart()) {
                    // This is a multi-part message
                    Log.d(LOGTAG, "This is a multipart message!");
                    Multipart multipartBody = (Multipart) message.getBody();
                    if (multipartBody == null) {
                        mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

                        in.close();
                        ddFile.delete();
                        notifyDownloadCompleted(mFinalStatus,
                                mCountRetry, mRetryAfter, mRedirectCount,
                                mGotData, mFileName, mNewUri, mMimeType);
                        notifyDownloadTaskComplete();
                        return;
                    }
                    // Handle multi-part message
                    Log.d(LOGTAG, "Multipart:");
                    List<BodyPart> bodyParts = multipartBody.getBodyParts();

                    int bodyCount = bodyParts.size();
                    Log.d(LOGTAG, "body part size=" + bodyCount);

                    // Fewer than two parts cannot hold both a descriptor and content. Parts after
                    // index 1 are ignored.
                    if (bodyCount < 2) {
                        // we should get two parts at least!
                        mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

                        in.close();
                        ddFile.delete();
                        notifyDownloadCompleted(mFinalStatus,
                                mCountRetry, mRetryAfter, mRedirectCount,
                                mGotData, mFileName, mNewUri, mMimeType);
                        notifyDownloadTaskComplete();
                        return;
                    }

                    int retVal = -1;

                    // Get download descriptor first
                    Log.d(LOGTAG, "Get dowload descriptor");
                    body_dd = bodyParts.get(0);

                    // Get content then
                    Log.d(LOGTAG, "Get content");
                    body_content = bodyParts.get(1);

                    // Read before the descriptor is parsed, because parseValidateDescriptor uses
                    // it to check and reorder the declared types.
                    mMultiPartContentType = body_content.getHeader().getField("Content-Type")
                            .getBody();

                    String ctype = body_dd.getHeader().getField("Content-Type").getBody();
                    // When the first part is not a descriptor, the message is treated as plain
                    // HTTP multipart. Its type must be one a dispatch service supports, and the
                    // downloaded file itself becomes the content without being split.
                    if( !ctype.contains("application/vnd.oma.dd+xml") ) {

                        Log.d(LOGTAG," Handle HTTP MultiPart Downloading ");

                        if (!OMADownloadUtil.isSupportedOMADownloadType(mContext,ctype)) {
                            Log.v(LOGTAG,"OMA Info: unsupported type");
                            mErrCode = 953;
                            mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

                            in.close();
                            ddFile.delete();
                            notifyDownloadCompleted(mFinalStatus,
                                    mCountRetry, mRetryAfter, mRedirectCount,
                                    mGotData, mFileName, mNewUri, mMimeType);
                            notifyDownloadTaskComplete();
                            return;
                        }

                        // Hand over back to CONTENT media
                        mDispatchMime = ctype;

                        // Update CONTENT media download information
                        Uri contentUri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mInfo.mId);
                        ContentValues values = new ContentValues();
                        // The row now points at the whole message file, with both byte counts
                        // equal to its length. The file is kept for the dispatched service, while
                        // the other branches delete it.
                        values.put(Downloads.Impl._DATA, mFileName);
                        values.put(Downloads.Impl.COLUMN_FILE_NAME_HINT, mFileName);
                        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, ddFile.length());
                        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, ddFile.length());
                        mContext.getContentResolver().update(contentUri, values, null, null);

                        in.close();
                        dispatchDownload();
                        return;
                    }

                    // Process descriptor: parsing and validating
                    retVal = processCDDescriptor(body_dd);
                    // A failed parse has already set mErrCode and mFinalStatus. mMedia may exist
                    // even then, and it receives the report.
                    if (retVal != 0) {
                        in.close();
                        ddFile.delete();
                        notifyDownloadCompleted(mFinalStatus,
                                mCountRetry, mRetryAfter, mRedirectCount,
                                mGotData, mFileName, mNewUri, mMimeType);
                        if (null != mMedia)
                            notifyServer(mErrCode, mMedia.installNotifyURI);

                        notifyDownloadTaskComplete();
                        return;
                    }

                    // Process content
                    retVal = processCDContent(body_content);

                    // The content is saved to its own file, so the combined file is deleted
                    // whether this step fails or, further on, succeeds.
                    if (retVal != 0) {
                        in.close();
                        ddFile.delete();
                        notifyDownloadCompleted(mFinalStatus,
                                mCountRetry, mRetryAfter, mRedirectCount,
                                mGotData, mFileName, mNewUri, mMimeType);
                        if (null != mMedia)
                            notifyServer(mErrCode, mMedia.installNotifyURI);

                        notifyDownloadTaskComplete();
                        return;
                    }

                    in.close();

                    /** Insert parsed DD info to the db **/
                    mMedia.state = 1;
                    // Same record layout as in handleSDDownload, keyed by the row id.
                    ContentValues values = new ContentValues();
                    values.put("_id", mInfo.mId);
                    values.put("name", mMedia.name);
                    values.put("size", mMedia.size);
                    values.put("types",
                            OMADownloadUtil.fromStringArrayList(mMedia.types));
                    values.put("installNotifyUri", mMedia.installNotifyURI);
                    values.put("version", mMedia.DDVersion);
                    values.put("description", mMedia.description);
                    values.put("iconUri", mMedia.iconURI);
                    values.put("infoUri", mMedia.infoURL);
                    values.put("installParam", mMedia.installParam);
                    values.put("vendor", mMedia.vendor);
                    values.put("objectUri", mMedia.objectURI);
                    values.put("nextUri", mMedia.nextURL);
                    values.put("state", 1);

                    mOMADownloadDb.insert(DDInfo.CONTENT_URI, values);

                    Log.d(LOGTAG, "Handle CD successfully");
                    // Removed only after the content part was written out and the row updated.
                    ddFile.delete();
                    dispatchDownload();

                } else {
                    // This might be a message body without any
                    // multi-part
                    Log.d(LOGTAG, "This is a single message!");
                    // A single-part message carries no descriptor, so it is rejected as not
                    // acceptable.
                    mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

                    in.close();
                    ddFile.delete();
                    notifyDownloadCompleted(mFinalStatus,
                            mCountRetry, mRetryAfter, mRedirectCount,
                            mGotData, mFileName, mNewUri, mMimeType);
                    notifyDownloadTaskComplete();
                    return;
                }
            } catch (Exception e) {

                // An exception while reading or splitting sets STATUS_UNKNOWN_ERROR and code 1,
                // then cleans up like the other failures.
                mFinalStatus = Downloads.Impl.STATUS_UNKNOWN_ERROR;
                mErrCode = 1;
                Log.d(LOGTAG, "exception happen during handle CD content:"
                        + e.getMessage());
                try {
                    if (null != in) {
                        in.close();
                    }
                } catch (IOException io) {
                }
                ddFile.delete();
                notifyDownloadCompleted(mFinalStatus,
                        mCountRetry, mRetryAfter, mRedirectCount,
                        mGotData, mFileName, mNewUri, mMimeType);
                if (null != mMedia)
                    notifyServer(mErrCode, mMedia.installNotifyURI);

                notifyDownloadTaskComplete();
            }
        }
    }

    /**
     * @param BodyPart
     * @return 0, if succeed
     *         -1, if failed
     */
    private int processCDContent(BodyPart body) throws Exception {
        // Saves the content part to a newly named file and points a Downloads row at it. On the
        // download path the existing row is updated. On the view path a new row is inserted,
        // ViewComplete is sent with its id, and mDownloadID takes that id. Returns -1 after a
        // write failure or a negative row id, with mFinalStatus and mErrCode set.
        Log.d(LOGTAG, "Enter processCDContent");
        int retVal = 0;

        // Find content type
        String contentType = body.getHeader().getField("Content-Type").getBody();

        Log.d(LOGTAG, "contentType:" + contentType);

        // A non-numeric Content-Length throws NumberFormatException. The callers' catch blocks
        // turn that into a failed job.
        int contentSize = Integer.parseInt(body.getHeader().getField(
                "Content-Length").getBody());
        int ddSize = Integer.parseInt(mMedia.size);

        // Generate file name
        String fileName = null;

        String uri = null;
        // mInfo is null on the view path, so the descriptor's object URI is used instead.
        if (null != mInfo) {
            uri = mInfo.mUri;
        } else {
            uri = mMedia.objectURI;
        }

        String hint = null;
        String mediaName = lastPathSegment(mMedia.name);
        if (mediaName.length() > 0) {
            hint = mediaName;
        } else {
            hint = URLUtil.guessFileName(mMedia.objectURI, null, mMedia.types.get(0));
        }

        Log.d(LOGTAG, "hint=" + hint);

        // Only the chosen name is used: the stream opened by generateSaveFile is closed at once,
        // and the file is written below with a new stream.
        DownloadFileInfo fileInfo = Helpers.generateSaveFile(mContext,uri, "." + hint, null, null, contentType, 0, contentSize);

        if( fileInfo.mStream != null )
            fileInfo.mStream.close();

        fileName = fileInfo.mFileName;

        Log.d(LOGTAG, "fileName got from Helpers.generateSaveFile:" + fileName);
        if (null == fileName) {
            // Used when no name could be generated: a dot-prefixed name from the current time in
            // milliseconds, with the suffix ".unknown".
            fileName = "/sdcard/download/." + (new Date()).getTime() + ".unknown";
        }

        // Save file to sdcard
        File saveFile = new File(fileName);
        FileOutputStream out = null;
        try {
            Body bodyContent = body.getBody();
            // createNewFile leaves an existing file alone. FileOutputStream then truncates it
            // before the body is written.
            saveFile.createNewFile();
            out = new FileOutputStream(saveFile);
            bodyContent.writeTo(out);
            out.close();
        } catch (IOException e) {
            Log.d(LOGTAG, "IOException occured" + e.getMessage());
            // A write failure counts as a storage error: status 492, server code 901, and the
            // partial file is closed and removed.
            mFinalStatus = Downloads.Impl.STATUS_FILE_ERROR;
            mErrCode = 901;
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException io) {
            }
            saveFile.delete();
            return -1;
        }

        // update download db

        if (null == mViewFilePath) {
            // On the download path the existing row points at the saved content. Both byte counts
            // are set to the descriptor's declared size, not to the part length.
            Uri contentUri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mInfo.mId);
            ContentValues values = new ContentValues();

            Log.d(LOGTAG, "update contentType to" + contentType);
            values.put(Downloads.Impl.COLUMN_FILE_NAME_HINT, hint);

            values.put(Downloads.Impl._DATA, fileName);

            Log.d(LOGTAG, "update total bytes and current bytes to" + mMedia.size);
            values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, Integer.parseInt(mMedia.size));
            values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, Integer.parseInt(mMedia.size));
            values.put(Downloads.Impl.COLUMN_TITLE, hint);

            Log.d(LOGTAG, "OMADownloadThread: update db: update CD info to the content info");
            mContext.getContentResolver().update(contentUri, values, null, null);
        } else {
            Log.d(LOGTAG, "Prepare for inserting a record to Downloads db");
            // On the view path a new row is inserted, marked indirect and running. The browser
            // package's uid is stored as COLUMN_OTHER_UID when it can be looked up.
            Uri url = Uri.parse(mMedia.objectURI);
            ContentValues values = new ContentValues();
            int otherUid = 0;
            values.put(Downloads.Impl.COLUMN_URI, mMedia.objectURI);
            values.put(Downloads.Impl.COLUMN_USER_AGENT, userAgent());
            values.put(Downloads.Impl.COLUMN_VISIBILITY,
                    Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            values.put(Downloads.Impl.COLUMN_MIME_TYPE, mViewFileMimeType);
            values.put(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE, mContext.getPackageName());
            values.put(Downloads.Impl.COLUMN_NOTIFICATION_CLASS,
                    OMADownloadDispatcher.class.getCanonicalName());

            values.put(Downloads.Impl.COLUMN_FILE_NAME_HINT, hint);
            values.put(Downloads.Impl.COLUMN_TITLE, hint);
            values.put(Downloads.Impl.COLUMN_DESCRIPTION, url.getHost());
            values.put("indirectdownload", new Boolean(true));

            try {
                otherUid = mContext.getPackageManager().getApplicationInfo("com.android.browser", 0).uid;
                values.put(Downloads.Impl.COLUMN_OTHER_UID, otherUid);
            } catch (Exception e) {
                Log.d(LOGTAG, e.getMessage());
            }

            values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_RUNNING);

            Log.d(LOGTAG, "Before insert to Downloads db");
            Uri contentUri = mContext.getContentResolver().insert(
                    Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);

            Log.d(LOGTAG, "After insert to Downloads db, contentUri=" + contentUri.toString());
            // The new id is the last path segment of the returned URI, so ".../57" gives 57.
            long id = Long.parseLong(contentUri.getLastPathSegment());
            Log.d(LOGTAG, "id = " + id);

            if (id < 0) {
                mErrCode = 1;
                mFinalStatus = Downloads.Impl.STATUS_UNKNOWN_ERROR;
                saveFile.delete();
                return -1;
            }

            // From here on, the DDInfo record and the dispatch intent use the new row's id.
            mDownloadID = id;

            Log.d(LOGTAG, "Notify view complete");
            // ViewComplete goes out before _data and the byte counts are written, so the service
            // gets the id while the row still lacks its file path.
            notifyViewComplete(id);

            Log.d(LOGTAG, "update filename, current bytes and total bytes");
            ContentValues values1 = new ContentValues();
            values1.put(Downloads.Impl._DATA, fileName);
            values1.put(Downloads.Impl.COLUMN_TOTAL_BYTES, Integer.parseInt(mMedia.size));
            values1.put(Downloads.Impl.COLUMN_CURRENT_BYTES, Integer.parseInt(mMedia.size));
            mContext.getContentResolver().update(contentUri, values1, null, null);
        }

        Log.d(LOGTAG, "Leave processCDContent");
        return retVal;
    }

    /**
     * @param BodyPart
     * @return 0, if succeed
     *         -1, if failed
     */
    private int processCDDescriptor(BodyPart body) throws Exception {
        // Buffers the whole descriptor part into a byte array and runs it through
        // parseValidateDescriptor. The error codes it sets are left in mErrCode and mFinalStatus
        // for the caller.
        Log.d(LOGTAG, "Enter processCDDescriptor");
        int retVal = -1;

        Body bodyContent = body.getBody();
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        bodyContent.writeTo(byteOut);

        if (parseValidateDescriptor(new ByteArrayInputStream(byteOut.toByteArray()))) {
            retVal = 0;
            Log.d(LOGTAG, "DD file is valid, save it to db");
        }
        else
        {
            Log.d(LOGTAG, "DD file is invalid");
        }

        return retVal;
    }

    /**
     * Get the info of the record from the db.
     */
    private void getDownloadInfoFromDB() {
        // Builds mInfo from the Downloads row for mDownloadID. An empty result leaves mInfo null,
        // and any exception, such as a missing column, sets it to null. run() treats both as a
        // failed job.
        Log.d(LOGTAG, "Get Download Info from db");
        Cursor cursor = null;
        try {
            Uri contentUri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mDownloadID);
            cursor = mContext.getContentResolver().query(contentUri, null, null, null, null);

            if (null != cursor) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }

                int statusColumn = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_STATUS);

                int failedColumn = cursor
                        .getColumnIndexOrThrow("numfailed");

                // Unpacks the column written by notifyThroughDatabase: the low 28 bits are
                // retry-after and the rest is the redirect count. 536870942 gives 30 and 2.
                int retryRedirect = cursor
                        .getInt(cursor.getColumnIndexOrThrow("method"));

                mInfo = new DownloadInfo(cursor.getLong(cursor
                                .getColumnIndexOrThrow(Downloads.Impl._ID)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_URI)),
                        cursor.getInt(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_NO_INTEGRITY)) == 1,
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_FILE_NAME_HINT)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl._DATA)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_MIME_TYPE)),
                        cursor.getInt(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_DESTINATION)),
                        cursor.getInt(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_VISIBILITY)),
                        cursor.getInt(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_CONTROL)),
                        cursor.getInt(statusColumn),
                        cursor.getInt(failedColumn),
                        retryRedirect & 0x0fffffff,
                        retryRedirect >> 28,
                        cursor.getLong(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_LAST_MODIFICATION)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_NOTIFICATION_CLASS)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_NOTIFICATION_EXTRAS)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_COOKIE_DATA)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_USER_AGENT)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_REFERER)),
                        cursor.getInt(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_TOTAL_BYTES)),
                        cursor.getInt(cursor
                                .getColumnIndexOrThrow(Downloads.Impl.COLUMN_CURRENT_BYTES)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow("etag")),
                        cursor.getInt(cursor
                                .getColumnIndexOrThrow("scanned")) == 1
                        );

                // Only the value 1 counts as indirect. A missing column throws, and the catch
                // discards the mInfo built above.
                mIndirectDownload =  cursor.getInt(cursor.getColumnIndexOrThrow(
                        "indirectdownload")) == 1;

                Log.d(LOGTAG, "mIndirectDownload =" + mIndirectDownload);
                cursor.close();
            }
        } catch (Exception e) {
            mInfo = null;
            Log.d(LOGTAG, e.getMessage());
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    private void getDDInfoFromDB() {
        Log.d(LOGTAG, "Get dd info from DDInfo table, id = " + mDownloadID);
        Cursor cursor = null;
        // Reset first, so a missing or unreadable record leaves it null, which run() reads as no
        // stored descriptor.
        mMedia = null;

        try {
            cursor = mOMADownloadDb.query(DDInfo.CONTENT_URI, null, "_id=" + mDownloadID, null,
                    null);
            if (cursor == null) {
                Log.e(LOGTAG, "cursor is null");
            } else if (!cursor.moveToFirst()) {
                Log.e(LOGTAG, "cursor is empty");
                cursor.close();
            } else {
                Log.d(LOGTAG, "Get dd info, create a media object, id = " + mDownloadID);

                mMedia = new OMADDMedia();
                mMedia.objectURI = cursor.getString(cursor.getColumnIndexOrThrow("objectUri"));
                mMedia.size = cursor.getString(cursor.getColumnIndexOrThrow("size"));
                mMedia.installNotifyURI = cursor.getString(cursor
                        .getColumnIndexOrThrow("installNotifyUri"));
                mMedia.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                mMedia.DDVersion = cursor.getString(cursor.getColumnIndexOrThrow("version"));
                mMedia.vendor = cursor.getString(cursor.getColumnIndexOrThrow("vendor"));
                mMedia.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                mMedia.installParam = cursor.getString(cursor
                        .getColumnIndexOrThrow("installParam"));
                mMedia.nextURL  = cursor.getString(cursor.getColumnIndexOrThrow("nextUri"));
                // The type list comes back from the single string written with
                // fromStringArrayList. dispatchDownload uses its first entry when no dispatch type
                // is set.
                mMedia.types = OMADownloadUtil.fromString(cursor.getString(cursor
                        .getColumnIndexOrThrow("types")));
                mMedia.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                cursor.close();
                Log.d(LOGTAG, "Get dd info successfully, id = " + mDownloadID);
            }
        } catch (Exception e) {
            mMedia = null;
            Log.d(LOGTAG, e.getMessage());
            if(null != cursor){
                cursor.close();
            }
        }

    }

    /**
     * Callback from HttpDownload
     */
    @Override
    public void headersReceived(String filename,
                    String contentDisposition, String mimeType, String contentLength) {
        // Store the file name for further use
        mInfo.mFileName = filename;
        // This is the file the handlers open after download() returns: the descriptor or the
        // combined message.
        mFileName = filename;

        // Indirect downloads leave the row alone here, since it is rewritten later for the media.
        // For direct downloads the file path, the disposition (stored in the etag column), the
        // MIME type and the total size are written. A missing length stores -1.
        if( !mIndirectDownload ) {
            // update filename into download data base!
            Uri contentUri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mInfo.mId);
            ContentValues values = new ContentValues();
            values.put(Downloads.Impl._DATA, filename);
            if (contentDisposition != null) {
                values.put("etag", contentDisposition);
            }
            mMimeType = mimeType;

            if (mimeType != null) {
                values.put(Downloads.Impl.COLUMN_MIME_TYPE, mimeType);
            }
            // Integer.parseInt throws for a length above 2147483647.
            values.put(
                    Downloads.Impl.COLUMN_TOTAL_BYTES,
                    contentLength != null ? Integer.parseInt(contentLength) : -1);
            mContext.getContentResolver().update(contentUri, values, null, null);
        }
    }

    /**
     * Callback from HttpDownload
     * @param _status http status
     */
    @Override
    public void downloadCompleted( int _status,
            boolean _countRetry,
            int _retryAfter,
            int _redirectCount,
            boolean _gotData,
            String _filename,
            String _uri,
            String _mimeType,
            int _omaStatus,
            String _fullMimeType){
        // Only stores the results; handleSDDownload and handleCDDownload act on them after
        // download() returns. _omaStatus overwrites mErrCode, and mFullMimeType is only written to
        // the log.
        mFinalStatus = _status;
        mCountRetry = _countRetry;
        mRetryAfter = _retryAfter;
        mRedirectCount = _redirectCount;
        mGotData = _gotData;
        mErrCode = _omaStatus;
        mFullMimeType = _fullMimeType;
    }

    /**
     * Callback from HttpDownload
     * @param bytesSoFar processed data
     */
    @Override
    public void downloadOngoing(int bytesSoFar){
        // mBytesSoFar is always recorded, but progress reaches the row only for direct downloads.
        Log.d(LOGTAG, "So far "+bytesSoFar+" downloaded!");

        mBytesSoFar = bytesSoFar;

        if( !mIndirectDownload ) {
            // Update file size into Downloads db
            Uri contentUri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mInfo.mId);
            ContentValues values = new ContentValues();
            values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, bytesSoFar);
            mContext.getContentResolver().update(contentUri, values, null, null);
        }
    }

    /**
     * Falls back to "AndroidDownloadManager" when there is no mInfo, as on the view path, or when
     * the row has no user agent.
     */
    private String userAgent() {
        String userAgent = null;

        if (mInfo != null && mInfo.mUserAgent != null) {
            userAgent = mInfo.mUserAgent;
        }
        if (userAgent == null) {
            userAgent = "AndroidDownloadManager";
        }
        return userAgent;
    }

    /**
     *  dispatch dowanload to the mime playback service
     */
    private void dispatchDownload() {
        // Sends the Dispatch action typed with the chosen MIME, carrying the row id and the parsed
        // media. If no service declares that type, the same intent is sent explicitly to
        // OMAGenericDownloadService.
        Intent intent = new Intent("com.motorola.android.omadownload.action.Dispatch");

        // When no OMA dispatch type was picked, index 0 is used, where validation moved the
        // supported type.
        if (null == mDispatchMime) {
            mDispatchMime = mMedia.types.get(0);
        }
        intent.setType(mDispatchMime);
        intent.putExtra("_id", mDownloadID);
        intent.putExtra("OMADDMedia", mMedia);

        // resolveService matches the intent's action and type. null means no installed service
        // handles this type.
        if (null == mContext.getPackageManager().resolveService(intent, 0)) {
            Log.d(LOGTAG, "no service registered to handle " + mDispatchMime
                    + ", start generic oma download service");
            intent.setClass(mContext, OMAGenericDownloadService.class);
            mContext.startService(intent);
        } else {
            Log.d(LOGTAG, "found service registered to handle " + mDispatchMime
                    + ", dispatch the download");
            mContext.startService(intent);
        }
    }

    /**
     * Validates a descriptor file opened for viewing and creates a running, indirect Downloads row
     * for its media. It sends the new id to the service, stores the descriptor under that id and
     * dispatches. On a validation failure it shows an error dialog, reports to the server when a
     * descriptor was parsed, and sends ViewComplete without an id.
     */
    private void handleViewDDFile() {
        Uri contentUri = null;
        int otherUid = 0;
        String hint = null;

        Log.d(LOGTAG, "This is single part");
        // parse dd file
        if (!parseValidateDescriptor(mViewFilePath)) {
            Log.d(LOGTAG, "issue occured, exit");

            showErrDialog();
            if (null != mMedia)
                notifyServer(mErrCode, mMedia.installNotifyURI);

            notifyViewComplete(-1);

            return;
        }


        Log.d(LOGTAG, "Prepare for inserting a record to Downloads db");
        Uri url = Uri.parse(mMedia.objectURI);

        Log.d(LOGTAG, "Set cookie");
        // The cookie sync manager is created before CookieManager is used. Cookies stored for the
        // object URI are copied into the row's cookie column.
        CookieSyncManager.createInstance(mContext);
        String cookies = CookieManager.getInstance().getCookie(mMedia.objectURI);
        Log.d(LOGTAG, "10");

        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, mMedia.objectURI);
        values.put(Downloads.Impl.COLUMN_COOKIE_DATA, cookies);
        values.put(Downloads.Impl.COLUMN_USER_AGENT, userAgent());
        values.put(Downloads.Impl.COLUMN_VISIBILITY,
                Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The row's MIME type is the descriptor type from the view request, not the media type.
        values.put(Downloads.Impl.COLUMN_MIME_TYPE, mViewFileMimeType);
        values.put(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE, mContext.getPackageName());
        values.put(Downloads.Impl.COLUMN_NOTIFICATION_CLASS,
                OMADownloadDispatcher.class.getCanonicalName());

        String mediaName = lastPathSegment(mMedia.name);
        if (mediaName.length() > 0) {
            hint = mediaName;
        } else {
            hint = URLUtil.guessFileName(mMedia.objectURI, null, mMedia.types.get(0));
        }

        values.put(Downloads.Impl.COLUMN_FILE_NAME_HINT, "." + hint);
        values.put(Downloads.Impl.COLUMN_TITLE, hint);
        values.put(Downloads.Impl.COLUMN_DESCRIPTION, url.getHost());
        values.put("indirectdownload", new Boolean(true));

        try {
            otherUid = mContext.getPackageManager().getApplicationInfo("com.android.browser", 0).uid;
            values.put(Downloads.Impl.COLUMN_OTHER_UID, otherUid);
        } catch (Exception e) {
            Log.d(LOGTAG, e.getMessage());
        }
        Log.d(LOGTAG, "120");
        // A size beyond int range throws here. run() logs it and sends ViewComplete without an id.
        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, Integer.parseInt(mMedia.size));
        Log.d(LOGTAG, "130");

        values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_RUNNING);
        Log.d(LOGTAG, "Before insert to Downloads db");
        contentUri = mContext.getContentResolver().insert(
                Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);

        Log.d(LOGTAG, "After insert to Downloads db, contentUri=" + contentUri.toString());
        long id = Long.parseLong(contentUri.getLastPathSegment());
        Log.d(LOGTAG, "id = " + id);

        // A negative id ends the job without an id. notifyViewComplete also omits an id of 0.
        if (id < 0) {
            notifyViewComplete(-1);
            return;
        }

        Log.d(LOGTAG, "Notify view complete");
        // ViewComplete goes out before the DDInfo record is written and the media is dispatched.
        notifyViewComplete(id);

        ContentValues values1 = new ContentValues();
        values1.put(Downloads.Impl.COLUMN_TOTAL_BYTES, Integer.parseInt(mMedia.size));

        mContext.getContentResolver().update(contentUri, values1, null, null);


        Log.v(LOGTAG, "OMA Info: continue to download media");
        /** Insert parsed DD info to the db **/
        mMedia.state = 1;
        values = new ContentValues();
        // Keyed by the new row id, which is what getDDInfoFromDB looks up.
        values.put("_id", id);
        values.put("name", mMedia.name);
        values.put("size", mMedia.size);
        values.put("types", OMADownloadUtil.fromStringArrayList(mMedia.types));
        values.put("installNotifyUri", mMedia.installNotifyURI);
        values.put("version", mMedia.DDVersion);
        values.put("description", mMedia.description);
        values.put("iconUri", mMedia.iconURI);
        values.put("infoUri", mMedia.infoURL);
        values.put("installParam", mMedia.installParam);
        values.put("vendor", mMedia.vendor);
        values.put("objectUri", mMedia.objectURI);
        values.put("nextUri", mMedia.nextURL);
        values.put("state", mMedia.state);

        mOMADownloadDb.insert(DDInfo.CONTENT_URI, values);

        /** end db operation **/
        mDownloadID = id;

        // mDownloadID was set just above, so the dispatch intent carries the new row id.
        dispatchDownload();
    }

    /**
     * Splits a locally stored combined message as handleCDDownload does, but without a download
     * and without the plain-multipart fallback. Part 0 must be a valid descriptor, and part 1 is
     * saved by processCDContent, which creates the row and sends ViewComplete with its id.
     * Failures end with ViewComplete and no id. Descriptor and content failures also show the
     * error dialog.
     */
    private void handleViewMultiPart() {
        File saveFile = new File(mViewFilePath);
        FileInputStream inputStream = null;
        try {

            inputStream = new FileInputStream(saveFile);
            Log.d(LOGTAG,
                    "\nCreate new message from inputstream! fullMimeType = " + mFullMimeType);
            Message message = new Message(inputStream);

            if (message == null) {
                mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
                notifyViewComplete(-1);
                return;
            }

            // Check the possible headers we know
            Log.d(LOGTAG, "\nCheck headers!\n");
            if (!message.isMultipart()) {
                // This might be a message body without any
                // multi-part
                Log.d(LOGTAG, "This is a single message!");
                mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
                notifyViewComplete(-1);
                return;
            }

            // This is a multi-part message
            Log.d(LOGTAG, "This is a multipart message!");
            mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

            Multipart multipartBody = (Multipart) message.getBody();
            if (multipartBody == null) {
                Log.d(LOGTAG, "multipart body is null!");
                mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
                notifyViewComplete(-1);
                return;
            }
            // Handle multi-part message
            Log.d(LOGTAG, "Multipart:");
            List<BodyPart> bodyParts = multipartBody.getBodyParts();

            int bodyCount = bodyParts.size();

            if (bodyCount < 2) {
                // we should get two parts at least!
                Log.e(LOGTAG, "the body parts number is not 2, is " + bodyCount);
                mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;

                notifyViewComplete(-1);
                return;
            }

            int retVal = -1;

            // Get download descriptor first
            Log.d(LOGTAG, "Get dowload descriptor");
            BodyPart body_dd = bodyParts.get(0);

            // Get content then
            Log.d(LOGTAG, "Get content");
            BodyPart body_content = bodyParts.get(1);

            mMultiPartContentType = body_content.getHeader().getField("Content-Type").getBody();

            // Process descriptor: parsing and validating
            retVal = processCDDescriptor(body_dd);
            if (retVal != 0) {
                showErrDialog();
                if (null != mMedia)
                    notifyServer(mErrCode, mMedia.installNotifyURI);

                notifyViewComplete(-1);

                return;
            }

            // Process content
            retVal = processCDContent(body_content);

            if (retVal != 0) {
                showErrDialog();
                if (null != mMedia)
                    notifyServer(mErrCode, mMedia.installNotifyURI);

                notifyViewComplete(-1);

                return;
            }

            /** Insert parsed DD info to the db **/
            mMedia.state = 1;
            ContentValues values1 = new ContentValues();
            // mDownloadID now holds the id of the row that processCDContent inserted.
            values1.put("_id", mDownloadID);
            values1.put("name", mMedia.name);
            values1.put("size", mMedia.size);
            values1.put("types", OMADownloadUtil.fromStringArrayList(mMedia.types));
            values1.put("installNotifyUri", mMedia.installNotifyURI);
            values1.put("version", mMedia.DDVersion);
            values1.put("description", mMedia.description);
            values1.put("iconUri", mMedia.iconURI);
            values1.put("infoUri", mMedia.infoURL);
            values1.put("installParam", mMedia.installParam);
            values1.put("vendor", mMedia.vendor);
            values1.put("objectUri", mMedia.objectURI);
            values1.put("nextUri", mMedia.nextURL);
            values1.put("state", 1);

            mOMADownloadDb.insert(DDInfo.CONTENT_URI, values1);

            /** end db operation **/
            dispatchDownload();

            Log.d(LOGTAG, "Handle CD successfully");

        } catch (Exception e) {
            mFinalStatus = Downloads.Impl.STATUS_UNKNOWN_ERROR;
            mErrCode = 1;
            Log.d(LOGTAG, "exception happen during handle CD content:"
                    + e.getMessage());
            notifyViewComplete(-1);
        } finally {
            // The finally block also closes the stream for the early returns above, which do not
            // close it themselves.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException io) {
            }
        }
    }

    /**
     * Send back the view task processing result to OMADownloadService
     */
    private void notifyViewComplete(long id) {
        // The file path is always attached. The id is attached only when positive, so -1 and 0
        // both mean no row was created.
        Intent intent = new Intent("com.motorola.android.omadownload.action.ViewComplete");
        intent.setClass(mContext, OMADownloadService.class);
        intent.putExtra("FilePath", mViewFilePath);

        if (id > 0) {
            intent.putExtra("_id", id);
        }

        mContext.startService(intent);
    }

    /**
     * The text depends on mFinalStatus, so callers set it first. FLAG_ACTIVITY_NEW_TASK is
     * required when an activity is started from a context that is not an activity.
     */
    private void showErrDialog() {
        Intent intent = new Intent();
        intent.setClass(mContext,OMAMsgDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", getErrorText(mFinalStatus));
        mContext.startActivity(intent);
    }

    /**
     * Three statuses get their own messages, 451 giving the invalid-descriptor text. Any other
     * status, including STATUS_UNKNOWN_ERROR, gets the generic message.
     */
    private String getErrorText(int status) {
        String str = null;

        switch (status) {
            case Downloads.Impl.STATUS_NOT_ACCEPTABLE:
                str = mContext.getString(R.string.download_not_acceptable);
                break;
            case Downloads.Impl.STATUS_FILE_ERROR:
                str = mContext.getString(R.string.download_file_error);
                break;
            case 451:
                str = mContext.getString(R.string.download_invalid_dd);
                break;
            default:
                str = mContext.getString(R.string.download_error);
                break;
        }

        return str;
    }

    /**
     * Re-reads the control column of this row after an outside change. A vanished row marks both
     * mInfo and the job as canceled, with code 902. A paused row copies CONTROL_PAUSED into mInfo,
     * the same object that download() passed to HttpDownload.
     */
    private void handleDownloadDBChange()
    {
        long id = -1;
        int control = -1;

        Log.d(LOGTAG, "Get control info downloads table, id = " + mDownloadID);
        Cursor cursor = null;

        try {
            Uri contentUri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mDownloadID);
            cursor = mContext.getContentResolver().query(contentUri,
                  new String[] {Downloads.Impl._ID, Downloads.Impl.COLUMN_CONTROL},
                  null, null, null);
            // A null cursor and an empty result both count as a removed row.
            if( cursor == null || !cursor.moveToFirst() ) {
                Log.e(LOGTAG, "cursor is null or empty");
                mInfo.mStatus = Downloads.Impl.STATUS_CANCELED;
                mFinalStatus = Downloads.Impl.STATUS_CANCELED;

                mErrCode = 902;

                if (null != cursor) {
                    cursor.close();
                }
                return;
            }

            Log.d(LOGTAG, "Get info, create a DownloadInfo record, id = " + mDownloadID);

            id = cursor.getLong(cursor.getColumnIndexOrThrow(
                    Downloads.Impl._ID));
            control = cursor.getInt(cursor.getColumnIndexOrThrow(
                    Downloads.Impl.COLUMN_CONTROL));
            cursor.close();

            Log.d(LOGTAG, "value got from db: id="+id+", state="+control);

            // Only a pause is acted on. Other control values leave mInfo unchanged.
            if (Downloads.Impl.CONTROL_PAUSED ==  control) {
                // we want to pause the downloading, but we know we can
                // do nothing here!
                mInfo.mControl = Downloads.Impl.CONTROL_PAUSED;
            }

            // Do not need to resume here, cause the state won't change
            // until user restart it from UI

        } catch (Exception e) {
            Log.d(LOGTAG, e.getMessage());
            if(null != cursor){
                cursor.close();
            }
        }
    }
}
