/*
 * Forwards broadcast OMA download intents to services, matching the action case-insensitively. A
 * Complete action goes first to the generic download service and then to OMADownloadService. An
 * Update action goes only to OMADownloadService, and other actions are ignored. Each forward
 * copies the intent and sets an explicit class, so action, data and extras arrive unchanged.
 */
package com.motorola.android.omadownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OMADownloadReceiver extends BroadcastReceiver {  

    /**
     * Receives the initial intents.
     */
    public void onReceive(Context context, Intent intent) {
        Log.d("OMADownloadReceiver", "enter onReceive" + intent.getAction());
        // Both services receive the same Complete intent; OMADownloadService uses its _id to drop
        // the download from its active list.
        if ("com.motorola.android.omadownload.action.Complete".equalsIgnoreCase(intent.getAction())) {
            completeGenericOMADownload(context, intent);
            completeOMADownload(context, intent);
        } else if ("com.motorola.android.omadownload.action.Update".equalsIgnoreCase(intent.getAction())) {
            updateOMADownload(context, intent);
        }
    }
    
    /**
     * Forwards the intent to the generic download service.
     */
    private void completeGenericOMADownload(Context context, Intent intent) {
        Log.d("OMADownloadReceiver", "Complete Generic OMADownload Service");
        Intent i = new Intent(intent);
        i.setClass(context, OMAGenericDownloadService.class);
        context.startService(i);
    }
    
    /**
     * Forwards the completion intent to the download service.
     */
    private void completeOMADownload(Context context, Intent intent) {
        Log.d("OMADownloadReceiver", "Complete OMADownload Service");
        Intent i = new Intent(intent);
        i.setClass(context, OMADownloadService.class);
        context.startService(i);
    }
    
    private void updateOMADownload(Context context, Intent intent) {
        Log.d("OMADownloadReceiver", "Update OMADownload Service");
        Intent i = new Intent(intent);
        i.setClass(context, OMADownloadService.class);
        context.startService(i);
    }
}
