package com.motorola.android.omadownload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * This class handles the content: URI passed in. The URI contain the information for the file to
 * download and save.
 */
public class OMADownloadActivity extends Activity {
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d("OMADownladActivity", "OMA Download Activity launched by browser!");
        // Find our intent and start the OMADownloadService to process it.
        Intent intent = getIntent();
        Uri uri = intent.getData();
        String type = intent.resolveType(this);
        Log.d("OMADownladActivity", "mime type is " + type + ", uri=" + uri.toString());
        Log.d("OMADownladActivity", "uri schema = " + uri.getScheme() + ", path=" + uri.getPath());
        Log.d("OMADownladActivity", "action = " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            if (type.contains("application/vnd.oma.dd+xml") || type.contains("multipart/related")) {
                Intent i = new Intent(intent);
                i.setClass(this, OMADownloadService.class);
                startService(i);
            }
        }
        finish();
    }
}
