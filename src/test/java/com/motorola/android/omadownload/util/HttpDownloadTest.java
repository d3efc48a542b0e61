/*
 * Runs HttpDownload synchronously against a local content server that serves a ten-byte tone.dm.
 * The test itself is the listener and records each callback as a line of text. The expected lists
 * give the order of callbacks (headers, progress, completion) and, at the end, the download
 * status, the OMA status, whether data arrived, the file name and the full type. mStopAt lets the
 * headers callback cancel or pause the transfer by changing the DownloadInfo that HttpDownload
 * works on.
 */
package com.motorola.android.omadownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.provider.Downloads;

import contentserver.OmaContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest implements IHttpDownloadListener {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private OmaContentServer mServer;
    private DownloadInfo mInfo;
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * -1 means the headers callback changes nothing; otherwise it holds a status or control value
     * to apply.
     */
    private int mStopAt = -1;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(mFolder.getRoot(), "tone.dm").toPath(), "0123456789".getBytes());
        mServer = new OmaContentServer(0, mFolder.getRoot());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void download(String path) {
        // Cleared per download, so tests that download several times see only the latest events.
        mEvents.clear();
        mInfo = new DownloadInfo(1, "http://127.0.0.1:" + mServer.getPort() + "/" + path, false,
                ".tone.dm", null, null, 0, 0, 0, Downloads.Impl.STATUS_RUNNING, 0, 0, 0, 0, null,
                null, null, "c=1", "agent", null, 10, 0, null, false);
        // run() is called on this thread, so every callback has fired by the time download
        // returns.
        new HttpDownload(RuntimeEnvironment.getApplication(), mInfo, this).run();
    }

    public void headersReceived(String fileName, String disposition, String type, String length) {
        mEvents.add("headers " + new File(fileName).getName() + " " + type + " " + length);
        // Changing mInfo inside the callback is how a cancel or a pause reaches the transfer
        // already under way.
        if (mStopAt == Downloads.Impl.STATUS_CANCELED) {
            mInfo.mStatus = mStopAt;
        } else if (mStopAt == Downloads.Impl.CONTROL_PAUSED) {
            mInfo.mControl = mStopAt;
        }
    }

    public void downloadOngoing(int bytes) {
        mEvents.add("ongoing " + bytes);
    }

    public void downloadCompleted(int status, boolean countRetry, int retryAfter,
            int redirectCount, boolean gotData, String fileName, String newUri, String type,
            int omaStatus, String fullType) {
        mEvents.add("completed " + status + " " + omaStatus + " " + gotData + " "
                + (fileName == null ? null : new File(fileName).getName()) + " " + fullType);
    }

    private File saved() {
        return new File(new File(Environment.getExternalStorageDirectory(), "download"), ".tone.dm");
    }

    @Test
    public void successReportsHeadersProgressAndCompletionInOrder() throws Exception {
        download("tone.dm");
        // All 10 bytes arrive in one progress event. The job ends with 200 and OMA status 900, and
        // the file is named after the hint.
        assertEquals(Arrays.asList("headers .tone.dm application/vnd.oma.drm.message 10",
                "ongoing 10", "completed 200 900 true .tone.dm application/vnd.oma.drm.message"),
                mEvents);
        assertEquals("0123456789", new String(Files.readAllBytes(saved().toPath())));
    }

    @Test
    public void serverErrorLostConnectionAndNoStorageEndWithoutAFile() {
        download("missing.dm");
        // A missing file on the server ends with 404 and 954, with no headers event and no type.
        assertEquals(Arrays.asList("completed 404 954 false null null"), mEvents);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        download("tone.dm");
        // Without storage the type is already known, but headers are never reported and no file is
        // made: 492 with 901.
        assertEquals(Arrays.asList("completed 492 901 false null application/vnd.oma.drm.message"),
                mEvents);

        // With the server stopped the connection fails, ending with 495 and 903.
        mServer.stop();
        download("tone.dm");
        assertEquals(Arrays.asList("completed 495 903 false null null"), mEvents);
    }

    @Test
    public void cancelAndPauseStopTheTransferAndLeaveNoFile() {
        mStopAt = Downloads.Impl.STATUS_CANCELED;
        download("tone.dm");
        // Index 1 follows the headers event. A cancel ends with 490 and 902, and the partial file
        // is gone.
        assertEquals("completed 490 902 false null application/vnd.oma.drm.message", mEvents.get(1));
        assertFalse(saved().exists());

        mStopAt = Downloads.Impl.CONTROL_PAUSED;
        download("tone.dm");
        // A pause ends with 193 and also 902, and again no file is left.
        assertEquals("completed 193 902 false null application/vnd.oma.drm.message", mEvents.get(1));
        assertFalse(saved().exists());
    }
}
