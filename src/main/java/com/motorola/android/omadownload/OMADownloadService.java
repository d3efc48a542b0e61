/*
 * Tracks OMA downloads by id and viewed files by path, starts a dispatcher thread for each new
 * one, and stops itself when both lists are empty. Every start intent is queued with its start id
 * to a single background HandlerThread, so all list changes happen in order on that thread.
 * Dispatch and ViewComplete intents add download ids, while Complete, and Update with state 6,
 * remove them. VIEW intents add file paths and ViewComplete removes them. A partial wake lock is
 * taken on every start and released only in onDestroy.
 */
package com.motorola.android.omadownload;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;

/**
 * Service that tracks active OMA downloads and viewed files and hands them to dispatcher threads.
 */
public class OMADownloadService extends Service {
    private Looper mServiceLooper;

    private ServiceHandler mServiceHandler;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Ids with an active download; each id appears at most once, because every addition first
     * checks getLongLocInArrList.
     */
    private ArrayList<Long> mDownloads;

    /**
     * Paths handed to a dispatcher and not yet reported back by ViewComplete; handleViewData
     * refuses duplicates.
     */
    private ArrayList<String> mFiles;

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /*
         * Dispatch the queued intent according to its action.
         */
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the start id from onStart, which stopService passes on to stopSelf.
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();
            Log.d("OMADownloadService", "Inside handle message, action=" + action);

            // Actions that match none of these branches fall through without calling stopService.
            if ("com.android.providers.downloads.action.Dispatch".equals(action)) {
                handleStartOMADownload(intent, serviceId);
            } else if ("com.motorola.android.omadownload.action.Complete".equals(action)) {
                handleOMADownloadCompleted(intent, serviceId);
            } else if ("com.motorola.android.omadownload.action.Update".equals(action)) {
            	handleOMADownloadUpdate(intent, serviceId);
            }else if (Intent.ACTION_VIEW.equals(action)) {
                handleViewData(intent, serviceId);
            } else if ("com.motorola.android.omadownload.action.ViewComplete".equals(action)) {
                handleViewCompleted(intent, serviceId);
            }
        }
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.

        super.onCreate();

        Log.d("OMADownloadService", "Enter OMADownloadService:Service onCreate");
        HandlerThread thread = new HandlerThread("OMADownloadService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // The handler runs on this thread's looper, so every handle method runs on the one
        // background thread, in arrival order.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so the single release in onDestroy undoes every acquire made in
        // onStart.
        mWakeLock.setReferenceCounted(false);
        mDownloads = new ArrayList<Long>();
        mFiles = new ArrayList<String>();
        Log.d("OMADownloadService", "Leave OMADownloadService:Service onCreate");
    }

    /*
     * Hold the wake lock and pass the Intent to the handler thread.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d("OMADownloadService", "Enter OMADownloadService:Service onStart");
        mWakeLock.acquire();
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        // The intent is handled later on the handler thread; onStart returns at once.
        mServiceHandler.sendMessage(msg);
        Log.d("OMADownloadService", "Leave OMADownloadService:Service onStart");
    }

    @Override
    public void onDestroy() {
        Log.d("OMADownloadService", "OMADownloadService:Service onDestroy");
        // Quitting the looper ends the handler thread, and messages not yet handled are dropped.
        mServiceLooper.quit();
        mWakeLock.release();
        mServiceLooper = null;
        mWakeLock = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleStartOMADownload(Intent startingIntent, int serviceId) {
        Log.d("OMADownloadService", "Get intent to launch OMADownloadService");
        // A missing _id reads as -1 and is treated as invalid.
        long id = startingIntent.getLongExtra("_id", -1);
        Log.d("OMADownloadService", "ID=" + id);
        if (id < 0) { // The ID is invalid
            // Only stop the service if there are no active
            // download tasks or viewed files
            stopService(serviceId);
        } else { // Find a valid ID
            // A repeated Dispatch for an active id starts no second dispatcher and does not try to
            // stop the service.
            if (getLongLocInArrList(mDownloads, id) >= 0) {
                Log.d("OMADownloadService", "the id is already in the active list");
            } else {
                // This id is a new one
                Log.d("OMADownloadService", "the id is not in the active list");
                // The service stays alive while this id is listed, until Complete or an Update
                // with state 6 removes it.
                mDownloads.add(new Long(id));
                Thread t = new OMADownloadDispatcher(this, id);
                t.start();
            }
        }
    }

    private void handleOMADownloadCompleted(Intent startingIntent, int serviceId) {
        Log.d("OMADownloadService", "Handle OMA Download complete");
        long id = startingIntent.getLongExtra("_id", -1);
        Log.d("OMADownloadService", "id=" + id);
        if (id >= 0) { // Find a valid id
            int tmp = getLongLocInArrList(mDownloads, id);
            if (tmp >= 0) { // Remove it from the active list.
                Log.d("OMADownloadService", "remove " + id + " from active list");
                mDownloads.remove(tmp);
            }
            Log.d("OMADownloadService", "active download number=" + mDownloads.size());
        }
        // Called even for an unknown or missing id, so a Complete for an unlisted id can still
        // stop an idle service.
        stopService(serviceId);
    }
    
    private void handleOMADownloadUpdate(Intent startingIntent, int serviceId) {
        Log.d("OMADownloadService", "Handle OMA Download update");
        long id = startingIntent.getLongExtra("_id", -1);
        Log.d("OMADownloadService", "id=" + id);
        if (id >= 0) { // Find a valid id
            int tmp = getLongLocInArrList(mDownloads, id);
            if (tmp>=0) {// found the id in the active list
                // Values outside 0 to 6, including the -1 default, are ignored; states 0 to 5 are
                // written to the row's state column.
                int state = startingIntent.getIntExtra("state", -1);
                Log.d("OMADownloadService", "State=" + state);
                // state 6 means the task is dropped: remove its record
                if (state >=0 && state <= 6) {
                    // A fresh OMADownloadDB is opened for this one change and closed below.
                    OMADownloadDB db = new OMADownloadDB(this);
					Uri uri = ContentUris.withAppendedId(DownloadDescriptor.DDInfo.CONTENT_URI, id);
                    if (state == 6) {
                        Log.d("OMADownloadService", "Delete DDInfo and remove the task from active list");
                        db.delete(uri, null, null);
                        mDownloads.remove(tmp);
                    }else{
                        ContentValues values = new ContentValues();
                        values.put("state", Integer.valueOf(state));
                        Log.d("OMADownloadService", "update omadownload state to " + state);
						db.update(ContentUris.withAppendedId(DownloadDescriptor.DDInfo.CONTENT_URI, id), values, null, null);
                    }
					db.close();
                    Log.d("OMADownloadService", "active download number="+mDownloads.size());
                }
            }
        }
        stopService(serviceId);
    }

    private void handleViewData(Intent startingIntent, int serviceId) {
        Log.d("OMADownloadService", "Handle OMA Download complete");
        Uri uri = startingIntent.getData();
        String type = startingIntent.getType();
        // The data URI's path is the key for spotting duplicates; a URI without a path only leads
        // to a stop attempt.
        String filePath = uri.getPath();
        if (filePath == null || mFiles.contains(filePath)) {
            stopService(serviceId);
        } else {
            Log.d("OMADownloadService",
                    "Start download dispatcher to handle the file, mimeType=" + type
                            + ", filePath=" + filePath);
            // Listed before the thread starts; a ViewComplete carrying the same FilePath removes
            // it.
            mFiles.add(filePath);
            Thread t = new OMADownloadDispatcher(this, type, filePath);
            t.start();
        }
    }

    private void handleViewCompleted(Intent startingIntent, int serviceId) {
        Log.d("OMADownloadService", "Handle view complete");
        String filePath = startingIntent.getStringExtra("FilePath");
        long id = startingIntent.getLongExtra("_id", -1);
        // A viewed file may report a download id; listing it keeps the service running until
        // Complete, or an Update with state 6, removes that id.
        if (id >= 0 && getLongLocInArrList(mDownloads, id) < 0) { // The ID is valid and new
            Log.d("OMADownloadService", "the id is not in the active list");
            mDownloads.add(new Long(id)); // Add the new download to the list
        }

        if (filePath != null) {
            // Removes one matching path; a path that was never listed changes nothing.
            mFiles.remove(filePath);
        }
        stopService(serviceId);
    }

    /**
     * Linear search for the first element equal to val, compared by unboxed value: [4, 9] with 9
     * gives 1, and with 5 gives -1.
     */
    private int getLongLocInArrList(ArrayList<Long> list, long val) {
        if (list == null || list.size() == 0) {
            return -1;
        }
        int cnt = list.size();
        for (int i = 0; i < cnt; i++) {
            long tmp = list.get(i).longValue();
            if (val == tmp) {
                return i;
            }
        }
        return -1;
    }

    private void stopService(int serviceId) {
        // stopSelf(startId) stops the service only if no later start has arrived, so a newer
        // queued intent keeps it running.
        if ((mDownloads.size() == 0) && (mFiles.size() == 0)) {
            Log.d("OMADownloadService", "Stop serive");
            stopSelf(serviceId);
        }
    }
}
