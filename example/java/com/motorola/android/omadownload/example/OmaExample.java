package com.motorola.android.omadownload.example;

import android.content.Intent;

import contentserver.OmaContentServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app once as Android would, with the host's part played by OmaHost. Settings:
 * example.file (a local file the browser opens, default example/sample/ringtone.dd) or
 * example.url (a URL the download provider fetches), example.answer (ok, cancel or back),
 * example.folder (what the content server serves, default example/sample), example.port
 * (default 8765) and example.timeout (seconds, default 60).
 */
@RunWith(RobolectricTestRunner.class)
public class OmaExample {

    @Test
    public void run() throws Exception {
        OmaHost host = new OmaHost(new File(System.getProperty("example.folder", "example/sample")),
                Integer.getInteger("example.port", 8765));
        host.mAnswer = System.getProperty("example.answer", "ok");
        String url = System.getProperty("example.url");
        try {
            if (url != null) {
                System.out.println("Download provider dispatches " + url);
                host.dispatch(url, OmaContentServer.typeOf(url));
            } else {
                File file = new File(System.getProperty("example.file", "example/sample/ringtone.dd"));
                System.out.println("Browser opens " + file);
                host.browse(file.getAbsoluteFile(), OmaContentServer.typeOf(file.getName()));
            }
            boolean ended = host.run(1000L * Integer.getInteger("example.timeout", 60));
            System.out.println(ended ? "The app's work ended" : "Time limit reached");

            for (String shown : host.mShown) {
                System.out.println("Shown: " + shown);
            }
            for (Intent intent : host.mOtherIntents) {
                System.out.println("Started: " + intent.getAction() + " " + intent.getDataString()
                        + " type=" + intent.getType());
            }
            for (String report : host.mServer.getReports()) {
                System.out.println("Status report: " + report);
            }
            for (String row : host.rows()) {
                System.out.println("Downloads row: " + row);
            }
            String[] files = host.getDownloadFolder().list();
            System.out.println("Download folder: " + (files == null ? "[]" : Arrays.toString(files)));
        } finally {
            host.mServer.stop();
        }
    }
}
