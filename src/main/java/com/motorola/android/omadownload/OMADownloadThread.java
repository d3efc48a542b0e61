/*
 * Downloads one media object described by a download descriptor, on a background thread that holds
 * a partial wake lock, and tracks it in both the platform downloads table and a separate
 * descriptor table. run() loads the downloads row and asks the user to confirm through a dialog
 * activity whose answer comes back as a broadcast. It then fetches the object with HttpDownload,
 * whose callbacks (headersReceived, downloadOngoing, downloadCompleted) fill this object's fields,
 * posts a status report to the descriptor's notify URI, and writes the final status back. A media
 * state number is saved after each step, so a run that starts at state 2 or 3 resumes there. A
 * content observer on the downloads row catches pauses and deletion, and the finally block
 * unregisters listeners, closes the descriptor database, broadcasts the exit and releases the wake
 * lock.
 */
package com.motorola.android.omadownload;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Downloads;
import android.util.Log;

import com.motorola.android.omadownload.util.DownloadInfo;
import com.motorola.android.omadownload.util.Helpers;
import com.motorola.android.omadownload.util.HttpDownload;
import com.motorola.android.omadownload.util.IHttpDownloadListener;
import com.motorola.android.omadownload.util.OMADDMedia;
import com.motorola.android.omadownload.util.OMADownloadUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class OMADownloadThread extends Thread implements IHttpDownloadListener {
    private static final String TAG = "OMADownloadThread";

    /**
     * Row of the downloads table, loaded by getDownloadInfoFromDB; it stays null when the row is
     * missing or unreadable. The same object is handed to HttpDownload, so status and control
     * changes made here through mInfo are written into that shared object.
     */
    private DownloadInfo mInfo;
    //private class members for later use
    private int mFinalStatus = Downloads.Impl.STATUS_UNKNOWN_ERROR;
    /**
     * This field and the ones below up to mMimeType are copied from the arguments of
     * downloadCompleted, and run() reads them once the download returns.
     */
    private boolean mCountRetry = false;
    private int mRetryAfter = 0;
    private int mRedirectCount = 0;
    private String mNewUri = null;
    private boolean mGotData = false;
    private String mFilename = null;
    private String mMimeType = null;
    /**
     * Error code posted to the notify URI; -1 makes notifyServer skip the request.
     */
    private int mErrCode = -1;
    private OMADDMedia mMedia = null;
    private Context mContext;
    private long mDownloadID = -1;         
    private OMADownloadDB mOMADownloadDb = null;
    
    /**
     * False when the downloads row's MIME type is multipart/related, meaning the object has
     * already arrived with the descriptor and the HTTP fetch is skipped.
     */
    private boolean mSingleDelivery = true;
    private final String CONFIRM_DIALOG_CLASS =
            "com.motorola.android.omadownload.DefaultConfirmDialog";
	
    /**
     * Volatile because it is set by the broadcast receiver while the download thread spins on it
     * in showConfirmationDialog. mConfirmResult is written just before it, so the loop sees that
     * value once it sees true.
     */
    private volatile boolean mConfirmReceived = false;
    private boolean mConfirmResult = false;

    /**
     * Set by headersReceived. When any of these is set, downloadOngoing is ignored and
     * downloadCompleted overrides the final status.
     */
    private boolean mAttrMismatch = false;
    private boolean mTypeUnsupported = false;
    private boolean mNoHeaderContentLen = false;
	
    /**
     * Delivers the dialog's answer. A broadcast is taken only if its _id extra equals this
     * thread's download id, so answers meant for other downloads running at the same time leave
     * this one waiting.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(
                    "com.motorola.android.omadownload.DefaultConfirm")) {
                Log.d(TAG, "Confirm result received...");
				long id = intent.getLongExtra("_id", -1);

				if(id == mDownloadID){
                    Log.d(TAG, "Result match this download id = " + mDownloadID);
                    mConfirmResult = intent.getBooleanExtra("_Result", false);
                    Log.d(TAG, "Confirm result is = " + mConfirmResult);
				
                    mConfirmReceived = true;
				}
            }
        }
    };

    private DownloadContentObserver mContentObserver = null;
	
	/**
	 * Watches the single downloads row so that a pause or deletion made elsewhere is reflected in
	 * mInfo while HttpDownload runs.
	 */
	private class DownloadContentObserver extends ContentObserver {
        public DownloadContentObserver() {
            // The Handler binds to the Looper of the thread that builds this observer, which is
            // the thread calling the OMADownloadThread constructor, so onChange runs there and not
            // on the download thread.
            super(new Handler());
            Log.v(TAG, "DownloadContentObserver created...");
        }

        /**
         * Changes flagged as self-changes are ignored, and every other change triggers a re-read
         * of the control column.
         */
        public void onChange(boolean selfChange){
            Log.d(TAG, "enter onChange, selfChange=" + selfChange);
            if (!selfChange) {
                handleDownloadDBChange();
            }
        }
    }

    /**
     * Only stores the arguments and builds the observer; registration, database access and the
     * wake lock all wait for run(). media may be null, in which case run() exits early if the
     * downloads row is also missing.
     */
    public OMADownloadThread(Context context, long downloadid, OMADDMedia media){
        Log.v(TAG, "OMA Info: create a new OMA download thread");

        mContext = context;
		mDownloadID = downloadid;
        mMedia = media;

        mContentObserver = new DownloadContentObserver();		
	}
    
    //run() method
    public void run () {        
        Log.d(TAG, "enter OMADownloadThread run");

		// Background priority keeps the network and file work from competing with foreground
		// threads.
		android.os.Process
		    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        
        // register intentreceiver
        PowerManager.WakeLock wakeLock = null;
                
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.android.omadownload.DefaultConfirm");
                
        // The receiver is registered before the confirmation dialog is started, so the answer
        // cannot arrive unheard. The permission argument limits delivery to senders holding that
        // permission.
        mContext.registerReceiver(mIntentReceiver, filter,
                "com.motorola.android.omadownload.permission.CONFIRM", null);
                
        try {
            PowerManager pm = (PowerManager) 
                mContext.getSystemService(Context.POWER_SERVICE);
            
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "OMADownloadThread");
            
            // The partial wake lock keeps the CPU running through the whole download and server
            // report, and it is released only in the finally block.
            wakeLock.acquire();
            
            mOMADownloadDb = new OMADownloadDB(mContext);
            
            //get DownloadInfo 
            getDownloadInfoFromDB();                        
            
            // A missing downloads row with a descriptor present means the download was removed.
            // The server is told with error code 902 and the descriptor row is deleted.
            if(mInfo == null){
                //both downloadinfo and ddinfo is null, return
                if(mMedia == null){
                    Log.d(TAG, "Both download info and dd info is null, exit");
                    return;
                }else{
                    mErrCode = 902;
                    notifyServer(mErrCode,
                            mMedia.installNotifyURI);
                    deleteDDInfo();
                    return;
                }
            }
            
            // The observer is registered for this exact row only (notifyForDescendents false), and
            // it is unregistered in the finally block.
            Uri downloadUri = 
                Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI +
                          "/" + mInfo.mId);
            
            mContext.getContentResolver().registerContentObserver(
                    downloadUri,
                    false,
                    mContentObserver);
            
            mMedia.print();

            // Start from the stored status and redirect count, so a state-3 resume reports the
            // status the row already holds.
            mFinalStatus = mInfo.mStatus;
            mRedirectCount = mInfo.mRedirectCount;
            
            Log.d(TAG, "mInfo mimtype = " + mInfo.mMimeType);
            
            // The row's MIME type tells how the object arrives: a multipart/related response
            // already contains it at mInfo.mFileName, while a descriptor type means it must be
            // fetched. Any other type ends the run with nothing reported.
            if(mInfo.mMimeType.contains("multipart/related")){
                mSingleDelivery = false;
                mFilename = mInfo.mFileName;
            }else if(mInfo.mMimeType.contains("application/vnd.oma.dd+xml")){
                mSingleDelivery = true;
            }else{
                Log.d(TAG, "mInfo mimtype is not valide, " +
                        mInfo.mMimeType);
                return;      
            }
            
            // From here on the row carries the media type from the descriptor, not the
            // descriptor's own type.
            mInfo.mMimeType = mMedia.types.get(0);
            
            //check the state: 1: download not start 2:media download started
            //3: media downloaded
            if(mMedia.state == 1){
			
				//Confirm before download
				showConfirmationDialog();
				
                // Blocks until the user answers, then saves state 2 before the download so a later
                // run does not ask again.
                if(mConfirmResult){
					mMedia.state = 2;
					updateStateInDB(mMedia.state);
                }else{
					Log.d(TAG, "The confirm result is false, user cancel the download");
					// On refusal the row is marked canceled, the descriptor row is deleted
					// (canceled counts as completed), and any file from a multipart delivery is
					// removed before error 902 goes to the server.
					mErrCode = 902;
					mFinalStatus = Downloads.Impl.STATUS_CANCELED;
					mMedia.state = 6;
					updateStateInDB(mMedia.state);
					notifyDownloadCompleted(
							mFinalStatus,
							false,
							0,
							mInfo.mRedirectCount,
							false,
							null,
							null,
							null);
					if(mFilename != null){
						File deleteFile = new File(mFilename);
						deleteFile.delete();
					}
					
					notifyServer(mErrCode, mMedia.installNotifyURI);
					return;
                }
            }
            
            // These checks are plain ifs, not else-ifs, so a confirmed download moves through
            // states 2 and 3 in a single run.
            if(mMedia.state == 2){
                
                if(mSingleDelivery){
                    //single delivery
                    HttpDownload dloader = new HttpDownload(mContext,
                            mInfo, 
                            this);
                    // run() is called directly, so the download executes on this thread; the
                    // results used below come from the fields that downloadCompleted fills in.
                    dloader.run();
                    
                    // Three outcomes: success moves to state 3 and falls through to the server
                    // report, a completed but unsuccessful status is final and reported now, and
                    // anything else (such as a pause) only updates the row, leaving state 2 for a
                    // later run.
                    if(Downloads.Impl.isStatusSuccess(mFinalStatus)){
                        mErrCode = 900;
                        mMedia.state = 3; //download is over
                        updateStateInDB(mMedia.state);
                    }else if(Downloads.Impl.isStatusCompleted(mFinalStatus)){
                        //download is failed
                        mMedia.state = 6; //download is completed
                        updateStateInDB(mMedia.state);
                        notifyDownloadCompleted(mFinalStatus,
                                mCountRetry,
                                mRetryAfter,
                                mRedirectCount,
                                mGotData,
                                mFilename,
                                mNewUri,
                                mMimeType);
                        
                        notifyServer(mErrCode, mMedia.installNotifyURI);
                        return;
                    }else{
                        //not complete, just notify the status info
                        notifyThroughDatabase(mFinalStatus,
                                mCountRetry,
                                mRetryAfter,
                                mRedirectCount,
                                mGotData,
                                mFilename,
                                mNewUri,
                                null);
                        
                        return;
                    }
                }else{
                    //multiple delivery
                    Log.d(TAG, "OMADownloadThread:run(): mimetype " +
                            "contains multipart/related.");
                    // With multipart delivery there is nothing to fetch, so success is set
                    // directly and the flow continues to state 3.
                    mFinalStatus = Downloads.Impl.STATUS_SUCCESS;
                    mErrCode = 900;
                    mMedia.state = 3; //download is over
                    updateStateInDB(mMedia.state);
                }
            }
            
            // State 3 is also the entry point when a run resumes after the object was stored but
            // before the server was told.
            if(mMedia.state == 3){
                //notify server, mFilename is filename of downloaded object
                mErrCode = 900;
                String notifyURI = mMedia.installNotifyURI;
                Log.d(TAG, "notify server, notifyURI=" + notifyURI);
                int reply = notifyServer(mErrCode, notifyURI);
                Log.d(TAG, "Server reply is: " + reply);
                
                // A reply of -1 (no notify URI) counts as acceptance, as does any success code.
                // Any other reply deletes the file and turns the final status into an unknown
                // error; otherwise the hidden leading-dot file is renamed to its visible name.
                if( (reply != -1) && !Downloads.Impl.isStatusSuccess(reply)){
                    //failed, need remove downloaded file and modify mFinalStatus                    
                    if(mFilename != null){
                        File deleteFile = new File(mFilename);
                        deleteFile.delete();
                    }

                    mFinalStatus = Downloads.Impl.STATUS_UNKNOWN_ERROR;
                }else{
                    renameFile(mFilename);
                }

                // mMimeType is still null when no header type was received or on the multipart
                // path, so the first descriptor type is used.
                if(mMimeType == null){
                    mMimeType = mMedia.types.get(0);
                }
                notifyDownloadCompleted(mFinalStatus,
                        mCountRetry,
                        mRetryAfter,
                        mRedirectCount,
                        mGotData,
                        mFilename,
                        mNewUri,
                        mMimeType);

                //launch the next URL
                if(Downloads.Impl.isStatusSuccess(mFinalStatus)){
                    // The descriptor's next URL is opened only after a successful, accepted
                    // download.
                    OMADownloadUtil.launchBrowser(mContext, mMedia.nextURL);
                }
            }
        } catch (Exception e){
            Log.e(TAG, "Exception in run: "+e.getMessage());
        } finally{
            Log.v(TAG, "Enter finally of OMADownloadThread");
            // Reached on every exit path, including the early returns and exceptions above.
            mContext.unregisterReceiver(mIntentReceiver);
            mContext.getContentResolver().unregisterContentObserver(
                    mContentObserver);            
            
            if(mOMADownloadDb != null){
                mOMADownloadDb.close();
            }
            
            // Sent before the wake lock is released, so listeners learn that this download id no
            // longer has a running thread.
            notifyThreadExit();
            
            if(wakeLock != null){
                wakeLock.release();
            }
            
            //print out err details
            Log.v(TAG, "OMA Info: the error code is " + mErrCode);            

        }
    }   

    //delete data related to this ddinfo record
    private void deleteDDInfo(){
        //media files are not deleted here, only the database record
        mOMADownloadDb.delete(
                DownloadDescriptor.DDInfo.CONTENT_URI,
                "_id = " + mDownloadID, 
                null);
    }

    
    /**
     * Posts the text "code message" to url and returns the HTTP status code. It returns -1 without
     * any request when url is null or empty or errCode is -1, 200 when an IOException occurs, and
     * 491 for any other exception.
     */
    private int notifyServer(int errCode, String url){
        Log.v(TAG, "OMA Info: the error code of sending to server is " + errCode);

        int returnCode = -1;          
        if(url == null || url.length() == 0 ||
                errCode == -1){
            //quit directly if there is no need to invoke that section
            Log.v(TAG, "OMA Info: quit notifyServer due to url is empty or err is -1");
            return returnCode;
        }else{
            Log.v(TAG, "Sending status report to server...");
        }
        
        AndroidHttpClient client = null;
        
        try {
            client = AndroidHttpClient.newInstance(userAgent());
			OMADownloadUtil.setProxy(client, mContext);

            //send status report to server
            String status_report = errCode + " " + OMADownloadUtil.sMessage.get(
                    Integer.toString(errCode)).toString();

            // The body is plain text built from the code and its entry in
            // OMADownloadUtil.sMessage, keyed by the code as a string, e.g. errCode 900 looks up
            // "900".
            StringEntity entity = new StringEntity (status_report);

            Log.v(TAG, "OMA Info: the status report is" + status_report);
            
            HttpPost httppost = new HttpPost(url);
            
            httppost.setEntity(entity);
            
            HttpResponse result = client.execute(httppost);
            StatusLine status = result.getStatusLine();
            returnCode = status.getStatusCode();
            
            Log.d(TAG, "status=" + status.toString());
        } catch (IOException e) {
            Log.e(TAG, "IO exception occured during notifyServer"+":"+e.getMessage());
            returnCode = 200;
        } catch (Exception e) {
            Log.e(TAG, "Exception occured during notifyServer"+":"+e.getMessage());
            returnCode = 491;
        }finally {
            if (client != null) {
                // The client is closed in every case so its connections are released.
                client.close();
            }
        }
        
        return returnCode;
    }	

    /**
     * Starts the confirmation activity in a new task (required when starting from a non-activity
     * context) with the media attributes and the download id. It then returns only after
     * mIntentReceiver has seen a matching answer; there is no timeout.
     */
    private void showConfirmationDialog() {
        Intent i = new Intent();
        i.setClassName("com.motorola.android.omadownload",
                CONFIRM_DIALOG_CLASS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("name", mMedia.name);
        i.putExtra("vendor", mMedia.vendor);
        i.putExtra("size", mMedia.size);
        i.putExtra("type", mMedia.types.get(0));
        i.putExtra("description", mMedia.description);
        i.putExtra("_id", mDownloadID);
        
        mContext.startActivity(i);
        // block here
        int counter  = 0;
        // Yields in a loop rather than sleeping, logging once every 100000 spins.
        while(mConfirmReceived == false){
            counter++;
            Thread.yield();
            if (counter % 100000 == 0) {
                Log.d(TAG, "Confirmation not handled by user");
            }
        }
        Log.d(TAG, "Confirmation result received");
    }
    
    /**
     * Always writes the status to the downloads row. For a completed status it also deletes the
     * descriptor row and broadcasts completion, so this must be the last step for a finished
     * download.
     */
    private void notifyDownloadCompleted(int status, 
            boolean countRetry,
            int retryAfter,
            int redirectCount,
            boolean gotData,
            String filename,
            String uri,
            String mimeType)
    {
        Log.v(TAG, "OMA Info: notify download completed"+ status);
        
        notifyThroughDatabase(
                status,
                countRetry,
                retryAfter,
                redirectCount,
                gotData,
                filename,
                uri,
                mimeType);
        if (Downloads.Impl.isStatusCompleted(status)) {
            deleteDDInfo();
            notifyThroughIntent();
        }
    }
    
    /**
     * Builds a single update for the downloads row. The uri and mimeType are written only when
     * present, so earlier values survive null arguments.
     */
    private void notifyThroughDatabase(
            int status,
            boolean countRetry,
            int retryAfter,
            int redirectCount,
            boolean gotData,
            String filename,
            String uri,
            String mimeType) {
        
        Log.d(TAG, "OMADownloadThread: enter notifyThroughDatabase...");
        
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_STATUS, status);
        
        Log.d(TAG, "OMADownloadThread: enter notifyThroughDatabase, filename=" + filename);
        if (uri != null) {
            values.put(Downloads.Impl.COLUMN_URI, uri);
        }
        
        Log.d(TAG, "OMADownloadThread: enter notifyThroughDatabase, mimeType=" + mimeType);
        if (mimeType != null && mimeType.length() > 0) {
            values.put(Downloads.Impl.COLUMN_MIME_TYPE, mimeType);
        }
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());

        // Packs the redirect count above bit 28 and retry-after below it, the inverse of the
        // decode in getDownloadInfoFromDB. For example, 2 redirects and 30 give 2<<28 = 536870912,
        // plus 30 = 536870942.
        values.put("method",
                  (redirectCount << 28) + retryAfter);
        // Failed-connection count: 0 when retries are not counted, 1 when some data arrived,
        // otherwise one more than the stored count (stored 2 becomes 3).
        if (!countRetry) {
            values.put(Downloads.Impl.COLUMN_FAILED_CONNECTIONS, 0);
        } else if (gotData) {
            values.put(Downloads.Impl.COLUMN_FAILED_CONNECTIONS, 1);
        } else {
            values.put(Downloads.Impl.COLUMN_FAILED_CONNECTIONS, mInfo.mNumFailed + 1);
        }
        Log.d(TAG, "OMADownloadThread: update db: notify complete");
               
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, mInfo.mId),
                values,
                null,
                null);
    }
    
    /**
     * Sends the completion broadcast only when the row names both a notification package and
     * class. It becomes explicit only when that package is other than this app's, and it carries
     * the descriptor's install parameter.
     */
    private void notifyThroughIntent() {
        Uri uri = Uri.parse(Downloads.Impl.CONTENT_URI + "/" + mInfo.mId);
        if (mInfo.mPackage != null && mInfo.mClass != null) {
            Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETED");
            if (!mInfo.mPackage.equals(mContext.getPackageName())) {
                intent.setClassName(mInfo.mPackage, mInfo.mClass);
            }
            if (mInfo.mExtras != null) {
                intent.putExtra("notificationextras", mInfo.mExtras);
            }

            //add the install param from the DD
            intent.putExtra("installParam", mMedia.installParam);

            // The data URI uses CONTENT_URI, unlike the ALL_DOWNLOADS_CONTENT_URI used for
            // database updates.
            intent.setData(uri);
            mContext.sendBroadcast(intent);
        }
    }
	
	//broadcast that this thread exits
    private void notifyThreadExit(){
        Log.d(TAG, "Notify thread exit");
        // Carries the download id so a receiver can match the exit to the download it started.
        Intent intent = new Intent
            ("com.motorola.android.omadownload.action.Complete");

        intent.putExtra("_id", mDownloadID);
        mContext.sendBroadcast(intent);
    }
    
    //get download info from database
    private void getDownloadInfoFromDB() {
        // Loads the whole downloads row for mDownloadID into mInfo. A null cursor, an empty cursor
        // or any exception (such as a missing column from getColumnIndexOrThrow) leaves mInfo
        // null, which run() treats as a missing download.
        Cursor cursor = null;
        Log.d(TAG, "Get download info from downloads table, id = "
              + mDownloadID);

        try {
            Uri uri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + 
                    "/" + mDownloadID);
			
            cursor = mContext.getContentResolver().query(
                    uri, 
                    null, 
                    null, 
                    null, 
                    null);
            if (cursor == null) {
                Log.e(TAG, "cursor is null");
            }else if (!cursor.moveToFirst()) {
                Log.e(TAG, "cursor is empty");
                cursor.close();
            }else {
                Log.d(TAG, "Get info, create a DownloadInfo record, id = "
                      + mDownloadID);
                int idColFindId = cursor.getColumnIndexOrThrow(Downloads.Impl._ID);
                int idColFindUrl = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_URI);
                int idColFindNoInteg = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_NO_INTEGRITY);
                int idColFindHint = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_FILE_NAME_HINT);
                int idColFindFileName = cursor.getColumnIndexOrThrow(Downloads.Impl._DATA);
                int idColFindMimeType = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_MIME_TYPE);
                int idColFindDestination = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_DESTINATION);
                int idColFindVisibility = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_VISIBILITY);
                int idColFindControl = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_CONTROL);
                int idColFindStatus = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_STATUS);
                int idColFindFailed =
                        cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_FAILED_CONNECTIONS);
                // retry-after in the low 28 bits, redirect count in the high bits
                int retryRedirect =
                        cursor.getInt(cursor.getColumnIndexOrThrow("method"));
                int idColFindLastmod = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_LAST_MODIFICATION);
                int idColFindNotPkg = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE);
                int idColFindNotCls = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_NOTIFICATION_CLASS);
                int idColFindNotExt = cursor.getColumnIndexOrThrow("notificationextras");
                int idColFindCookie = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_COOKIE_DATA);
                int idColFindUserAgent = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_USER_AGENT);
                int idColFindReferer = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_REFERER);
                int idColFindTotal = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_TOTAL_BYTES);
                int idColFindCurrent = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_CURRENT_BYTES);
                int idColFindETag = cursor.getColumnIndexOrThrow("etag");
                int idColFindScan = cursor.getColumnIndexOrThrow("scanned");

				// The packed column is split back into retry-after (low 28 bits) and redirect
				// count (high bits): 536870942 gives 536870942 & 0x0fffffff = 30 and 536870942 >>
				// 28 = 2.
				mInfo = new DownloadInfo(cursor.getLong(idColFindId),
                        cursor.getString(idColFindUrl),
                        cursor.getInt(idColFindNoInteg) == 1,
						cursor.getString(idColFindHint),
                        cursor.getString(idColFindFileName),
                        cursor.getString(idColFindMimeType),
						cursor.getInt(idColFindDestination),
                        cursor.getInt(idColFindVisibility),
                        cursor.getInt(idColFindControl),
                        cursor.getInt(idColFindStatus),
						cursor.getInt(idColFindFailed),
                        retryRedirect & 0x0fffffff,
                        retryRedirect >> 28,
                        cursor.getLong(idColFindLastmod),
						cursor.getString(idColFindNotPkg),
                        cursor.getString(idColFindNotCls),
                        cursor.getString(idColFindNotExt),
                        cursor.getString(idColFindCookie),
                        cursor.getString(idColFindUserAgent),
						cursor.getString(idColFindReferer),
						cursor.getInt(idColFindTotal),
                        cursor.getInt(idColFindCurrent),
						cursor.getString(idColFindETag),
                        cursor.getInt(idColFindScan) == 1);               
			
                Log.d(TAG, "Get info successfully, id = "
                      + mDownloadID);
				
                cursor.close();
            }
        } catch (Exception e) {
            mInfo = null;
            Log.d(TAG, e.getMessage());
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called by HttpDownload when response headers arrive. It checks the type and length against
     * the descriptor, and on a mismatch sets a flag, marks the shared DownloadInfo as canceled and
     * returns before the file name is recorded.
     */
    public void headersReceived(String filename,
            String headerETag,
            String mimeType,	
            String headerContentLength){
        
        Log.d(TAG, "Enter headersReceived");
        Log.d(TAG, "mimeType=" + mimeType + 
                ", type in dd=" + mMedia.types.get(0));
        
		// A type equal to the first descriptor type, ignoring case, passes without changes. A
		// different type must appear in the descriptor list (the list check is case-sensitive) and
		// be supported on the device.
		if (mimeType != null
				&& !mimeType.equalsIgnoreCase(mMedia.types.get(0))) {
			if (!mMedia.types.contains(mimeType)) {
			    Log.d(TAG, "Attribute mismatch, " + "type=" + mimeType
					+ ", type in dd=" + mMedia.types.get(0));
				mAttrMismatch = true;
				mInfo.mStatus = Downloads.Impl.STATUS_CANCELED;

				return;
			}
            if (!OMADownloadUtil.isSupportedType(mContext, mimeType)) {
                mTypeUnsupported = true;
                mInfo.mStatus = Downloads.Impl.STATUS_CANCELED;
                return;
            }
			// move the received type to the front of the DD type list
			mMimeType = mimeType;
			// Swaps the received type into slot 0 and saves the list, so later reads of
			// types.get(0) use it. For example, [a, b] with b received becomes [b, a].
			int index = mMedia.types.indexOf(mimeType);
			mMedia.types.set(index, mMedia.types.get(0));
			mMedia.types.set(0, mimeType);
			ContentValues values = new ContentValues();
			values.put("types", OMADownloadUtil
					.fromStringArrayList(mMedia.types));
			mOMADownloadDb.update(ContentUris.withAppendedId(
					DownloadDescriptor.DDInfo.CONTENT_URI, mInfo.mId), values,
					null, null);
		}
		
        // A missing, zero or negative Content-Length sets mNoHeaderContentLen, and
        // downloadCompleted then compares the byte counts instead.
        int contentLength = -1;
        if(headerContentLength != null){
            contentLength = Integer.parseInt(headerContentLength);
        }
        if(contentLength <= 0){
            mNoHeaderContentLen = true;
        }
		// A positive Content-Length must equal the descriptor size exactly, e.g. 1024 against a
		// descriptor size of "1000" cancels the download.
		if (contentLength > 0
				&& contentLength != Integer
						.parseInt(mMedia.size)) {
		    Log.d(TAG, "Attribute mismatch, " + "size="
                    + contentLength + ", size in dd="
                    + Integer.parseInt(mMedia.size));
			mAttrMismatch = true;
			mInfo.mStatus = Downloads.Impl.STATUS_CANCELED;
			return;
		}

		// The name is kept in memory and in the row's _data column, along with the ETag when
		// present.
		mInfo.mFileName = filename;
		mFilename = filename;

		Uri downloadUri = Uri
				.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/"
						+ mInfo.mId);
		ContentValues values = new ContentValues();
		values.put(Downloads.Impl._DATA, filename);
		if (headerETag != null) {
			values.put("etag", headerETag);
		}
		mContext.getContentResolver()
				.update(downloadUri, values, null, null);
        Log.d(TAG, "Leave headersReceived");
    }
    
    /**
     * Only records the outcome; run() does all notification after the download returns. A type or
     * size mismatch seen in headersReceived overrides the downloader's status and error code.
     */
    public void downloadCompleted(int finalStatus, 
            boolean countRetry,
            int retryAfter,
            int redirectCount,
            boolean gotData,
            String filename,
            String newUri,
            String mimeType,
            int errCode,
            String fullMimeType) {
        // just get completed status, the notify will process later, to make the
        // sequence for notify/preparing for next time normal 
        if (mAttrMismatch) {
            mErrCode = 905;
            mFinalStatus = 451;
        } else if (mTypeUnsupported) {
            mErrCode = 953;
            mFinalStatus = Downloads.Impl.STATUS_NOT_ACCEPTABLE;
        } else {
            mFinalStatus = finalStatus;
            mErrCode = errCode;
        }
        // With no Content-Length header the size is checked only at the end: a success whose
        // current bytes differ from the row's total bytes is turned into 905/451.
        if (mNoHeaderContentLen && Downloads.Impl.isStatusSuccess(mFinalStatus)) {
            if (mInfo.mCurrentBytes != mInfo.mTotalBytes) {
                Log.d(TAG, "Download finished. But the content size" +
                        " is not same as the size in DD");
                Log.d(TAG, "Size received: " + mInfo.mCurrentBytes + 
                        ", size in DD: " + mInfo.mTotalBytes);
                mErrCode = 905;
                mFinalStatus = 451;
            }
        }
        
        Log.d(TAG,"Enter downloadCompleted, finalStatus=" + finalStatus);	
        // These values are saved even when the status was overridden above.
        mCountRetry = countRetry;
        mRetryAfter = retryAfter;
        mRedirectCount = redirectCount;
        mFilename = filename;
        mGotData = gotData;
        mMimeType = mimeType;
        mNewUri = newUri;
        Log.d(TAG, "oma error:code="+mErrCode+", des="+OMADownloadUtil.sMessage.get(""+mErrCode));
        Log.d(TAG, "Leave downloadCompleted");		
    }
    
    /**
     * Progress is ignored once headersReceived has rejected the download. Otherwise the count goes
     * into mInfo, where downloadCompleted compares it with the total, and into the row's
     * current-bytes column.
     */
    public void downloadOngoing(int currentBytes){
        if (mAttrMismatch || mTypeUnsupported) {
            return;
        }
        Log.d(TAG, "Enter downloadOngoing, so far "+ currentBytes + " downloaded!");
        mInfo.mCurrentBytes = currentBytes;

		Uri downloadUri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/" + mInfo.mId);
		ContentValues values = new ContentValues();
		values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, currentBytes);
		mContext.getContentResolver().update(downloadUri, values, null, null);
        Log.d(TAG, "Leave downloadOngoing");
    }
    
    /**
     * Uses the row's user agent, or "AndroidDownloadManager" when the row has none or was never
     * loaded.
     */
    private String userAgent() {
        String userAgent = mInfo != null ? mInfo.mUserAgent : null;
        if (userAgent != null) {
            // Don't care
        } else {
            userAgent = "AndroidDownloadManager";
        }
        return userAgent;
    }
    
    /**
     * Saves the media state in the descriptor row. The key is mInfo.mId, which was read from the
     * row fetched by mDownloadID.
     */
    private void updateStateInDB(int state){

        ContentValues values = new ContentValues();
        values.put("state", state);
        Log.d(TAG, "OMADownloadThread: update omadownload state to " + state);
        mOMADownloadDb.update(ContentUris.withAppendedId(DownloadDescriptor.DDInfo.CONTENT_URI, mInfo.mId),
                values, null, null);
    }
    

    //check the control info of this download in database
    private void handleDownloadDBChange() {
        // Runs from the observer. It re-reads only the id and control columns of this download's
        // row.
        Cursor cursor = null;
        Log.d(TAG, "Get control info downloads table, id = "
              + mDownloadID);

        try {
            Uri uri = Uri.parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + 
                    "/" + mDownloadID);
			
            cursor = mContext.getContentResolver().query(uri, 
                    new String[] {Downloads.Impl._ID,
                        Downloads.Impl.COLUMN_CONTROL}, null, null, null);
            // A row that cannot be read is taken as deleted: the download is marked canceled and
            // error 902 is recorded for the report.
            if (cursor == null || !cursor.moveToFirst()) {
                Log.e(TAG, "cursor is null or empty");
                // record is gone, treat the download as canceled
                mInfo.mStatus = Downloads.Impl.STATUS_CANCELED;
                mFinalStatus = Downloads.Impl.STATUS_CANCELED;
                mErrCode = 902;
                if (cursor != null) {
                    cursor.close();
                }
            }else {
                Log.d(TAG, "Get info, create a DownloadInfo record, id = "
                      + mDownloadID);
                int idColFindId = cursor.getColumnIndexOrThrow(Downloads.Impl._ID);
                int idColFindControl = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_CONTROL);
               

                long id = cursor.getLong(idColFindId);
                int control = cursor.getInt(idColFindControl);
                cursor.close();
                Log.d(TAG, "value got from db: id=" + id + ", state=" + control);
                // Only a pause is copied into the shared DownloadInfo; other control values leave
                // mInfo unchanged.
                if(control == Downloads.Impl.CONTROL_PAUSED){
                    
                    mInfo.mControl = control;
                }
                
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Rename file: strip the leading "." from the file name,
     * choosing a unique name if the target already exists
     * @param filePath
     */
    private void renameFile(String filePath) {
        Log.d(TAG, "Enter renameFile:" + filePath);
        if (filePath == null) {
            return;
        }
        // A path with no slash, or one that starts with a slash (pos 0), is left unchanged.
        int pos = filePath.lastIndexOf("/");
        if (pos <= 0) {
            return;
        }
        String name = null;
        String path = filePath.substring(0, pos + 1);
       
        if (null == path || 0 == path.length()) {
            return;
        }
        name = filePath.substring(pos + 1);
        if (name == null || (!name.startsWith("."))) {
            Log.d(TAG, "not necessary to rename the file:" + name);
            return;
        }
        // Strips every leading dot, so "..a.mp3" becomes "a.mp3"; a name made only of dots is left
        // unchanged.
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        if (name == null || name.length() == 0) {
            return;
        }
        String newFilePath = path + name;
        if (new File(newFilePath).exists()) {
            String extension = null;
            String prefix = null;
            int dotIndex = name.lastIndexOf(".");
            if (dotIndex < 0) {
                prefix = name;
            } else {
                extension = name.substring(dotIndex);
                prefix = name.substring(0, dotIndex);
            }
            boolean alreadyRenamed = false;
            // A trailing "-digits" suffix is dropped first, so "song-3" retries as "song-N"
            // instead of "song-3-N". A dash at index 0 does not count.
            int dashIndex = prefix.lastIndexOf("-");
            if (dashIndex > 0) {
                alreadyRenamed = true;
                for (int i = dashIndex + 1; i < prefix.length(); i++) {
                    char c = prefix.charAt(i);
                    if (c < '0' || c > '9') {
                        alreadyRenamed = false;
                        break;
                    }
                }
                if (alreadyRenamed) {
                    prefix = prefix.substring(0, dashIndex);
                }
            }
            // Tries "prefix-N" with growing N: nine tries per magnitude, each adding a random step
            // from 1 to the magnitude. Magnitudes 1 to 100000000 give at most 81 tries, e.g. N
            // goes 1 through 9, then grows by 1 to 10 at a time.
            int sequence = 1;
            for (int magnitude = 1; magnitude < 1000000000; magnitude *= 10) {
                for (int iteration = 0; iteration < 9; iteration++) {
                    newFilePath = path + prefix + "-" + sequence
                            + (extension == null ? "" : extension);
                    if (!new File(newFilePath).exists()) {
                        Log.d(TAG, "new name found:" + newFilePath);
                        sequence = -1;
                        break;
                    } else {
                        Log.v("DownloadManager",
                                "file with sequence number " + sequence
                                        + " exists");
                    }
                    sequence += Helpers.sRandom.nextInt(magnitude) + 1;
                }
                if (sequence == -1) {
                    break;
                }
            }
            // If all tries are taken, the file keeps its dotted name.
            if (sequence != -1) {
                Log.e(TAG, "No file name can be found");
                return;
            }
        }
        // The name is updated in memory and in the row only if renameTo succeeds.
        File f1 = new File(filePath);
        File f2 = new File(newFilePath);
        try {
            if (!f1.renameTo(f2)) {
                return;
            }
        } catch (Exception e) {
            Log.d(TAG, "exception during rename file:" + e.getMessage());
            return;
        }
        mFilename = newFilePath;
        mInfo.mFileName = newFilePath;
        Log.d(TAG, "update file name:" + filePath + "--->" +newFilePath);

        Uri downloadUri = Uri
        .parse(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI + "/"
                + mInfo.mId);
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl._DATA, newFilePath);
        mContext.getContentResolver()
                .update(downloadUri, values, null, null);
        Log.d(TAG, "update file name");
    }
}
