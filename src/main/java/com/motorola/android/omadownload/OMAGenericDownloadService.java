/*
 * Hands each start request to a background HandlerThread, which works through them one at a time
 * in arrival order. A "Dispatch" intent records a download id and starts one OMADownloadThread for
 * it. A "Complete" intent removes that id again. When no ids remain, the service stops itself.
 * mDownloads is read and changed only from handler callbacks, so it needs no locking. A partial
 * wake lock is taken on every start and released in onDestroy. onCreate must run before onStart,
 * because onStart uses the handler that onCreate builds.
 */
package com.motorola.android.omadownload;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.motorola.android.omadownload.util.OMADDMedia;

import java.util.ArrayList;

public class OMAGenericDownloadService extends Service {
	private String TAG = "OMAGenericDownloadService";
	private PowerManager.WakeLock mWakeLock = null;
	
	// Handler and Looper of our additional background HandlerThread
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;  
    
    // ids of the downloads currently running
    private ArrayList<Long> mDownloads = null;

	public IBinder onBind(Intent intent) {
		// Only started use is supported: any attempt to bind fails with this exception instead of
		// returning a binder.
		throw new UnsupportedOperationException(
				"Cannot bind to OMAGenericDownload Service");
	}

	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "Enter Service onCreate");
		
		// Runs at background priority so that intent handling and the bookkeeping of mDownloads
		// stay off the main thread.
		HandlerThread thread = new HandlerThread("DownloadManager",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.TAG);
        // Because the lock is not reference counted, repeated acquire() calls from many onStart
        // calls do not stack, and the single release() in onDestroy frees it.
        this.mWakeLock.setReferenceCounted(false);
        
        mDownloads = new ArrayList<Long>();

		Log.v(TAG, "Leave Service onCreate");
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(TAG, "Enter Service onStart");
		// Taken on every start so the CPU stays awake while the request waits for the handler
		// thread.
		mWakeLock.acquire();
		
		Message msg = mServiceHandler.obtainMessage();
        // The start id travels with the message, so a later stopSelf(startId) only stops the
        // service if no newer start request has arrived since.
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
		
        Log.v(TAG, "Leave Service onStart");
	}

	public void onDestroy() {
		Log.v(TAG, "Enter Service onDestroy");
		
		// Ends the background thread's message loop; the handler does not process anything queued
		// after this.
		mServiceLooper.quit();
        mWakeLock.release();
        mServiceLooper = null;
        mWakeLock = null;
		
		super.onDestroy();
		Log.v(TAG, "Leave Service onDestroy");
	}
	
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            
            Intent extras = (Intent) msg.obj;
            int startId = msg.arg1;
            
            // Only the two actions below are acted on; any other action is ignored and does not
            // call stopSelf.
            String action = extras.getAction();
            Log.v(TAG, "in handleMesage, action = " + action + ", startId=" + startId);
            
            if (action.equals("com.motorola.android.omadownload.action.Dispatch")) {
                OMAGenericDownloadService.this.handleStartDispatchDownload(extras, startId);
            } else if (action.equals("com.motorola.android.omadownload.action.Complete")) {
            	OMAGenericDownloadService.this.handleOMADownloadCompleted(extras, startId);
            }
        }
    }
	
    /**
     * A missing id (read as -1) or missing media, or an id that is already active, starts no
     * thread. In those cases the service stops only if nothing else is running. A valid new id is
     * recorded before its thread starts, and the service keeps running until a Complete intent
     * empties the list.
     */
    private void handleStartDispatchDownload (Intent intent, int startId) {
    	Log.v(TAG, "Launch generic oma download thread");
    	
    	long id = intent.getLongExtra("_id", -1);
    	OMADDMedia media = intent.getParcelableExtra("OMADDMedia");
    	Log.d(TAG, "download Id = " + id);
    	
    	if (id < 0 || media == null) {
    		if (mDownloads.size() == 0) {
    			Log.d(TAG, "Stop  the service");
        		stopSelf(startId);
        	}
    		return;
    	}
    	
    	if (getLongLocInArrList(mDownloads, id) >= 0) {
    		Log.d(TAG, "The id is already in active list");
    		if (mDownloads.size() == 0) {
    			Log.d(TAG, "Stop  the service");
        		stopSelf(startId);
        	}
    		return;
    	}
    	Log.d(TAG, "Start new OMADownload thread");
    	// Adding the id here is what lets a repeated Dispatch for the same id be rejected above.
    	mDownloads.add(new Long(id));
    	Thread omaDownloadThread = new OMADownloadThread(this, id, media);
		omaDownloadThread.start();

    }
    
    /**
     * The stop check runs even for a missing or unknown id. For example, with active ids [5, 7],
     * completing 5 leaves [7] and the service keeps running; completing 7 then empties the list
     * and calls stopSelf.
     */
    private void handleOMADownloadCompleted (Intent intent, int startId) {
    	Log.d(TAG, "Handle OMA Download complete");
    	long id = intent.getLongExtra("_id", -1);
    	Log.d(TAG, "id=" + id);
    	if (id >= 0) {
    		int loc = getLongLocInArrList(mDownloads, id);
    		if (loc >= 0) {
    			Log.d(TAG, "remove " + id + " from active list");
    			// loc is an int, so this calls remove-by-index rather than remove(Object); passing
    			// the long id here would look up a different overload.
    			mDownloads.remove(loc);
    		}
    		
    		Log.d(TAG, "active download number=" + mDownloads.size());
    	}
    	if (mDownloads.size() == 0) {
    		Log.d(TAG, "Stop  the service");
    		stopSelf(startId);
    	}
    }
    
    /**
     * Linear scan that unboxes each entry, so ids are compared by value rather than by Long
     * identity. Returns the first matching index, or -1 for a null list, an empty list or no
     * match.
     */
    private int getLongLocInArrList(ArrayList<Long> arr, long v) {
    	if (arr == null || arr.size() == 0) return -1;
    	int cnt = arr.size();
    	
    	for(int i = 0; i < cnt; i++) {
    		long t = arr.get(i).longValue();
    		if (v == t) {
    			return i;
    		}
    	}
    	
    	return -1;
    }
}
