/*
 * Starts each job as the browser would, by opening a descriptor or combined-delivery file, and
 * checks what follows. The checks cover the status reports the content server receives, the files
 * left in the download folder, the Downloads row's status and _data, and the dialog lines recorded
 * by the host. The file, descriptor and lookup helpers come from HostTestCase.
 */
package com.motorola.android.omadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Downloads;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs that start with the browser opening a downloaded file. */
public class BrowserJobsTest extends HostTestCase {

    /**
     * On "ok", the single report is "900 Success" and the saved file is named tone.dm. The row for
     * id 1 ends at status 200 with the path in _data, the descriptor record for id 1 is gone, and
     * the next URL is opened with a VIEW intent that goes to another app.
     */
    @Test
    public void descriptorFileIsConfirmedDownloadedReportedAndRenamed() throws Exception {
        mHost.browse(write("tone.dd", dd()), DD);
        runToEnd();

        assertEquals(Arrays.asList("900 Success"), mHost.mServer.getReports());
        assertEquals(Arrays.asList("tone.dm"), downloaded());
        assertEquals("200", column(1, Downloads.Impl.COLUMN_STATUS));
        assertEquals(new File(mHost.getDownloadFolder(), "tone.dm").getPath(),
                column(1, Downloads.Impl._DATA));
        assertNull(ddInfo(1, "_id"));
        Intent next = mHost.mOtherIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(mBase + "next", next.getDataString());
    }

    @Test
    public void contentUriWithoutATypeIsHandedOnByItsProvidersType() throws Exception {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_MIME_TYPE, DD);
        Uri row = mHost.mApp.getContentResolver().insert(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
        Robolectric.buildActivity(OMADownloadActivity.class, new Intent(Intent.ACTION_VIEW, row)).setup();

        // Peeked before runToEnd consumes the queue: the activity hands the content URI itself on
        // to a service.
        assertEquals(row, shadowOf(mHost.mApp).peekNextStartedService().getData());
        runToEnd();
    }

    @Test
    public void descriptorTooLargeToRecordStillEndsTheViewJob() throws Exception {
        // Enough free space is registered that space alone does not stop the descriptor. The
        // declared size 3000000000 exceeds Java's int maximum of 2147483647, and no Downloads row
        // is left afterwards.
        ShadowStatFs.registerStats(mHost.getDownloadFolder(), 1000000, 1000000, 1000000);
        mHost.browse(write("big.dd", dd("<size>3000000000</size>")), DD);
        runToEnd();

        assertEquals(Collections.emptyList(), mHost.rows());
    }

    @Test
    public void combinedDeliveryFileIsSavedConfirmedReportedAndRenamed() throws Exception {
        // The descriptor's objectURI is a cid: reference to a part inside the same file. The saved
        // bytes must therefore equal MEDIA, and only one dialog is shown.
        mHost.browse(write("tone.cd", cd(dd("<objectURI>cid:tone</objectURI>"), DRM)),
                "multipart/related");
        runToEnd();

        assertEquals(Arrays.asList("900 Success"), mHost.mServer.getReports());
        assertEquals(Arrays.asList("tone.dm"), downloaded());
        assertEquals(MEDIA, new String(Files.readAllBytes(
                new File(mHost.getDownloadFolder(), "tone.dm").toPath())));
        assertEquals("200", column(1, Downloads.Impl.COLUMN_STATUS));
        assertEquals(1, mHost.mShown.size());
    }

    @Test
    public void takenNamesGiveTheRenamedFileAFreeOne() throws Exception {
        mHost.getDownloadFolder().mkdirs();
        new File(mHost.getDownloadFolder(), "tone.dm").createNewFile();
        new File(mHost.getDownloadFolder(), "tone-1.dm").createNewFile();
        mHost.browse(write("tone.dd", dd()), DD);
        runToEnd();

        // tone.dm and tone-1.dm are already taken, so Helpers tries tone.dm, then tone-1.dm, then
        // gets tone-2.dm, which the row's _data points at.
        assertEquals(Arrays.asList("tone-1.dm", "tone-2.dm", "tone.dm"), downloaded());
        assertTrue(column(1, Downloads.Impl._DATA).endsWith("/tone-2.dm"));
    }

    @Test
    public void confirmationShowsTheDescriptorOrItsUnknownTexts() throws Exception {
        // Empty name, vendor and description are shown as "Unknown", "Unknown" and "Not
        // available".
        mHost.browse(write("tone.dd", dd("<name></name>", "<vendor></vendor>", "<description></description>")), DD);
        runToEnd();

        assertEquals(Collections.singletonList("Confirm: [Name: Unknown] [Size: " + MEDIA.length()
                + "] [Type: " + DRM + "] [Vendor: Unknown] [Description: Not available]"),
                mHost.mShown);
    }

    @Test
    public void cancelReports902AndDropsTheTask() throws Exception {
        // "cancel" clicks the negative button: the report is 902, the row status is 490, the
        // record is dropped and no file is kept.
        mHost.mAnswer = "cancel";
        mHost.browse(write("tone.dd", dd()), DD);
        runToEnd();

        assertEquals(Arrays.asList("902 User Cancelled"), mHost.mServer.getReports());
        assertEquals("490", column(1, Downloads.Impl.COLUMN_STATUS));
        assertNull(ddInfo(1, "_id"));
        assertEquals(Collections.emptyList(), downloaded());
    }

    @Test
    public void descriptorChecksReportAndShowTheirText() throws Exception {
        Context context = mHost.mApp;
        // Each case holds a descriptor, its expected report and its message text. Reports and
        // mShown accumulate across runs, so case i is checked at index i.
        String[][] cases = {
            {dd("<size></size>"), "906 Invalid descriptor", context.getString(R.string.download_invalid_dd)},
            {dd("<DDVersion>2.0</DDVersion>"), "951 Invalid DDVersion", context.getString(R.string.download_invalid_dd)},
            {dd("<size>999999999999</size>"), "901 Insufficient memory", context.getString(R.string.download_file_error)},
            {dd("<type>application/x-unknown</type>"), "953 Non-Acceptable Content", context.getString(R.string.download_not_acceptable)},
        };
        for (int i = 0; i < cases.length; i++) {
            mHost.browse(write(i + ".dd", cases[i][0]), DD);
            runToEnd();
            assertEquals(cases[i][1], mHost.mServer.getReports().get(i));
            assertEquals("Message: " + cases[i][2], mHost.mShown.get(i));
        }
        // A fifth case at index 4: a combined delivery whose part type, image/png, differs from
        // the descriptor's type.
        mHost.browse(write("tone.cd", cd(dd(), "image/png")), "multipart/related");
        runToEnd();
        assertEquals("905 Attribute mismatch", mHost.mServer.getReports().get(4));
        assertEquals("Message: " + context.getString(R.string.download_invalid_dd), mHost.mShown.get(4));
        assertEquals(Collections.emptyList(), downloaded());
    }

    @Test
    public void proxySettingRoutesTheDownloadAndTheReport() throws Exception {
        // The proxy points at the content server itself, so requests for the unresolvable
        // media.invalid host reach it. The server then records the absolute URIs, as a proxy
        // receives them.
        mHost.mApp.getSharedPreferences("omadownloadconfig", Context.MODE_PRIVATE).edit()
                .putString("proxy", "127.0.0.1:" + mHost.mServer.getPort()).commit();
        mHost.browse(write("tone.dd", dd("<objectURI>http://media.invalid/tone.dm</objectURI>",
                "<installNotifyURI>http://media.invalid/notify</installNotifyURI>")), DD);
        runToEnd();

        assertEquals(Arrays.asList("GET http://media.invalid/tone.dm",
                "POST http://media.invalid/notify"), mHost.mServer.getRequests());
        assertEquals(Arrays.asList("tone.dm"), downloaded());
    }
}
