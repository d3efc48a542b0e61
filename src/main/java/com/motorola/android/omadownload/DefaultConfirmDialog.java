/*
 * Shows a confirmation dialog for each download request that arrives as intent extras, then
 * broadcasts whether the user accepted or rejected it. Requests wait in mDownloadInfoList. The
 * head of that queue is the request on screen: processNextRequest copies it into mDownloadInfo and
 * mDownloadId before calling showDialog. A button press reports the head, removes it and moves on
 * to the next request, while cancelling rejects every queued request at once. When the queue runs
 * dry, complete relaunches this activity with an intent that carries no extras.
 */
package com.motorola.android.omadownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class DefaultConfirmDialog extends Activity implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {
    /**
     * Requests are handled first in, first out. Index 0 is the request whose dialog is showing,
     * and it stays queued until a button press or a cancel removes it.
     */
    private ArrayList<Bundle> mDownloadInfoList;

    /**
     * Id of the shown request, read from the bundle's "_id" long; it is -1 until the first request
     * is processed.
     */
    private long mDownloadId = -1;
    private Bundle mDownloadInfo;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDownloadInfoList = new ArrayList<Bundle>();
        addNewRequest(getIntent().getExtras());
        processNextRequest();
    }

    public void onNewIntent(Intent newIntent) {
        // with no queued request, no dialog is showing
        boolean idle = mDownloadInfoList.isEmpty();
        addNewRequest(newIntent.getExtras());
        // An intent without extras adds nothing, so an empty queue here ends the activity; the
        // extra-less relaunch from complete takes this path when it is delivered here.
        if (mDownloadInfoList.isEmpty()) {
            // the dialog has been canceled, no more download requests queued
            finish();
        } else if (idle) {
            // A dialog only needs starting when nothing was queued before this intent; otherwise
            // the new request waits until onClick reaches it.
            processNextRequest();
        }
    }

    /**
     * The dialog id is the download id, so showDialog builds one dialog per id. onPrepareDialog
     * refills its text from the current request each time it is shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog ad = new AlertDialog.Builder(this).setView(
                View.inflate(this, R.layout.alert_dialog_confirmation, null)).setTitle(
                R.string.confirmation).setIcon(R.drawable.ic_dialog_alert).setPositiveButton(
                android.R.string.ok, this).setNegativeButton(android.R.string.cancel, this)
                .create();
        // Cancelling reaches onCancel, which rejects the whole queue rather than only this
        // request.
        ad.setOnCancelListener(this);
        return ad;
    }

    public void onPrepareDialog(int id, Dialog dialog) {
        String filename = null;
        String vendor = null;
        String filesize = null;
        String type = null;
        String description = null;
        // With no current request every field stays null, so filename, vendor and description show
        // their unknown or not-available text.
        if (mDownloadInfo != null) {
            filename = mDownloadInfo.getString("name");
            vendor = mDownloadInfo.getString("vendor");
            filesize = mDownloadInfo.getString("size");
            type = mDownloadInfo.getString("type");
            description = mDownloadInfo.getString("description");
        }

        TextView tv = (TextView) dialog.findViewById(R.id.filename);
        // Null and empty names are treated alike: "song.mp3" shows as the filename label, a space
        // and song.mp3, while "" shows the unknown text.
        if (filename != null && filename.length() != 0) {
            tv.setText(getText(R.string.filename) + " " + filename);
        } else {
            tv.setText(getText(R.string.filename) + " " + getText(R.string.filename_unknown));
        }
        tv = (TextView) dialog.findViewById(R.id.size);
        // Size and type have no fallback text, unlike the other three fields.
        tv.setText(getText(R.string.size) + " " + filesize);
        tv = (TextView) dialog.findViewById(R.id.type);
        tv.setText(getText(R.string.type) + " " + type);
        tv = (TextView) dialog.findViewById(R.id.vendor);
        if (vendor != null && vendor.length() != 0) {
            tv.setText(getText(R.string.vendor) + " " + vendor);
        } else {
            tv.setText(getText(R.string.vendor) + " " + getText(R.string.vendor_unknown));
        }
        tv = (TextView) dialog.findViewById(R.id.description);
        if (description != null && description.length() != 0) {
            tv.setText(getText(R.string.description) + " " + description);
        } else {
            tv.setText(getText(R.string.description) + " "
                    + getText(R.string.description_not_available));
        }
    }

    /*
     * response to button clicked
     */
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Any button other than the positive one counts as a rejection.
            sendResult(mDownloadId, true);
        } else {
            sendResult(mDownloadId, false);
        }
        // remove the current request and display the next dialog, if any
        synchronized (this) {
            // Removes the head, which is the request just answered, so processNextRequest shows
            // the next request or calls complete.
            mDownloadInfoList.remove(0);
        }
        processNextRequest();
    }

    /*
     * handle cancellation of the dialog
     */
    public void onCancel(DialogInterface dialog) {
        // reject all queued downloads
        synchronized (this) {
            // Drains the whole queue, the shown request included, sending a rejection for each id;
            // mDownloadInfo and mDownloadId end up holding the last one.
            while (!mDownloadInfoList.isEmpty()) {
                mDownloadInfo = mDownloadInfoList.remove(0);
                mDownloadId = mDownloadInfo.getLong("_id");
                sendResult(mDownloadId, false);
            }
        }
        complete();
    }

    /*
     * Add the request to the queue
     */
    private synchronized void addNewRequest(Bundle newRequest) {
        // Null extras are skipped, so an intent without extras never adds a request.
        if (newRequest != null) {
            mDownloadInfoList.add(newRequest);
        }
    }

    /*
     * Process the next request in the queue if present
     */
    private void processNextRequest() {
        if (!mDownloadInfoList.isEmpty()) {
            mDownloadInfo = mDownloadInfoList.get(0);
            mDownloadId = mDownloadInfo.getLong("_id");
            // Passes the download id as the dialog id, cast to the int that showDialog takes.
            showDialog((int) mDownloadId);
        } else {
            complete();
        }
    }

    /*
     * Broadcast the user's decision for the download
     */
    private void sendResult(long id, boolean accepted) {
        Log.d("DefaultConfirmDialog", "Download accepted = " + accepted + ", id = " + id);
        // Receivers tell requests apart by the "_id" extra; "_Result" is true for an accepted
        // download.
        Intent intent = new Intent("com.motorola.android.omadownload.DefaultConfirm");
        intent.putExtra("_id", id);
        intent.putExtra("_Result", accepted);
        sendBroadcast(intent);
    }

    /*
     * Mark the activity as complete but relaunch to process any new incoming
     * requests.
     */
    private void complete() {
        Intent intent = new Intent();
        // Targets this same activity class explicitly and adds no extras, so the relaunch carries
        // no request.
        intent.setClassName(getPackageName(), DefaultConfirmDialog.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
}
