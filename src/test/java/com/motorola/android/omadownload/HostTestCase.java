package com.motorola.android.omadownload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.Downloads;

import com.motorola.android.omadownload.example.OmaHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job test runs the app through the example's host, with a content server on a free port
 * that serves a temporary folder holding the media object tone.dm.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
    static final String MEDIA = "a forward-lock tone";
    static final String DRM = "application/vnd.oma.drm.message";
    static final String DD = "application/vnd.oma.dd+xml";
    static final ComponentName PLAYER = new ComponentName("com.example.player", "com.example.player.Play");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    OmaHost mHost;
    String mBase;

    @Before
    public void startHost() throws Exception {
        mHost = new OmaHost(mFolder.getRoot(), 0);
        mBase = "http://127.0.0.1:" + mHost.mServer.getPort() + "/";
        write("tone.dm", MEDIA);
    }

    @After
    public void stopServer() {
        mHost.mServer.stop();
    }

    File write(String name, String content) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A descriptor of tone.dm on the server; each of elements replaces the default of its name. */
    String dd(String... elements) {
        String[] all = {"<name>tone.dm</name>", "<size>" + MEDIA.length() + "</size>",
                "<type>" + DRM + "</type>", "<objectURI>" + mBase + "tone.dm</objectURI>",
                "<vendor>Tone Vendor</vendor>", "<description>A tone</description>",
                "<installNotifyURI>" + mBase + "notify</installNotifyURI>",
                "<nextURL>" + mBase + "next</nextURL>"};
        StringBuilder media = new StringBuilder();
        for (String element : elements) {
            media.append(element);
        }
        for (String element : all) {
            if (!media.toString().contains(element.substring(0, element.indexOf('>') + 1))) {
                media.append(element);
            }
        }
        return "<?xml version=\"1.0\"?><media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\">"
                + media + "</media>";
    }

    /** A combined delivery as saved: boundary line first, then the descriptor and the content. */
    static String cd(String descriptor, String contentType) {
        return "--b1\r\nContent-Type: " + DD + "\r\n\r\n" + descriptor + "\r\n--b1\r\nContent-Type: "
                + contentType + "\r\nContent-Length: " + MEDIA.length() + "\r\n\r\n" + MEDIA
                + "\r\n--b1--\r\n";
    }

    void runToEnd() throws Exception {
        assertTrue("the app's work ended", mHost.run(30000));
    }

    /** Runs until the host waits on something the test does next. */
    void runAWhile() throws Exception {
        assertFalse(mHost.run(1500));
    }

    String column(long id, String column) {
        Cursor c = mHost.mApp.getContentResolver().query(
                ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id),
                new String[] {column}, null, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The DDInfo record's column for id, or null when there is no record. */
    String ddInfo(long id, String column) {
        OMADownloadDB db = new OMADownloadDB(mHost.mApp);
        Cursor c = db.query(DownloadDescriptor.DDInfo.CONTENT_URI, new String[] {column},
                "_id=" + id, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    List<String> downloaded() {
        String[] names = mHost.getDownloadFolder().list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** Another app's service takes the Dispatch action for type. */
    void installPlayer(String type) throws Exception {
        shadowOf(mHost.mApp.getPackageManager()).addServiceIfNotPresent(PLAYER);
        IntentFilter filter = new IntentFilter("com.motorola.android.omadownload.action.Dispatch");
        filter.addDataType(type);
        shadowOf(mHost.mApp.getPackageManager()).addIntentFilterForService(PLAYER, filter);
    }

    /** A provider download of a descriptor that the app hands over to the player: returns its id. */
    long handOverToPlayer() throws Exception {
        installPlayer(DRM);
        write("tone.dd", dd());
        long id = mHost.dispatch(mBase + "tone.dd", DD);
        runAWhile();
        return id;
    }

    void broadcast(String action, long id) {
        Intent intent = new Intent("com.motorola.android.omadownload.action." + action);
        intent.putExtra("_id", id);
        mHost.mApp.sendBroadcast(intent);
    }
}
