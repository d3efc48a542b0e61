/*
 * Runs whole jobs that begin with the host dispatching a Downloads row. After each job it checks
 * what the app left behind: the row's columns, the files in the download folder, the requests and
 * install reports the content server received, and the intents sent to other apps. Cases cover a
 * descriptor download, a combined delivery with and without a descriptor, a row that already names
 * its media, a stored descriptor dispatched again, the checks on fetched media, hand-over to a
 * player service, a paused row, and a row deleted before its work starts.
 */
package com.motorola.android.omadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Downloads;

import com.motorola.android.omadownload.util.OMADDMedia;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Jobs that start with the download provider dispatching a Downloads row. */
public class ProviderJobsTest extends HostTestCase {

    @Test
    public void descriptorDownloadResolvesTheObjectUriAndBecomesTheMediaRow() throws Exception {
        // A relative objectURI resolves against the descriptor's own URL. Under .../dd/tone.dd,
        // media/tone.dm becomes .../dd/media/tone.dm, as the URI column check below expects.
        write("dd/tone.dd", dd("<objectURI>media/tone.dm</objectURI>"));
        write("dd/media/tone.dm", MEDIA);
        long id = mHost.dispatch(mBase + "dd/tone.dd", DD);
        runToEnd();

        assertEquals(Arrays.asList("900 Success"), mHost.mServer.getReports());
        assertEquals(mBase + "dd/media/tone.dm", column(id, Downloads.Impl.COLUMN_URI));
        // The hint keeps a leading dot, while the file in the download folder is named tone.dm
        // without it.
        assertEquals(".tone.dm", column(id, Downloads.Impl.COLUMN_FILE_NAME_HINT));
        assertEquals("tone.dm", column(id, Downloads.Impl.COLUMN_TITLE));
        assertEquals("200", column(id, Downloads.Impl.COLUMN_STATUS));
        assertEquals(Arrays.asList("tone.dm"), downloaded());
    }

    @Test
    public void combinedDeliveryDownloadIsSavedConfirmedAndReported() throws Exception {
        // The objectURI names the content part by cid. cd() places the descriptor part first and
        // the DRM content part second, both in one file.
        write("tone.cd", cd(dd("<objectURI>cid:tone</objectURI>"), DRM));
        long id = mHost.dispatch(mBase + "tone.cd", "multipart/related");
        runToEnd();

        assertEquals(Arrays.asList("900 Success"), mHost.mServer.getReports());
        assertEquals("200", column(id, Downloads.Impl.COLUMN_STATUS));
        assertEquals(Arrays.asList("tone.dm"), downloaded());
    }

    @Test
    public void combinedDeliveryWithoutADescriptorIsHandedOverWholeOrRefused() throws Exception {
        // A multipart delivery whose parts are a DRM part and a text part, with no descriptor
        // part.
        String delivery = "--b1\r\nContent-Type: " + DRM + "\r\n\r\n" + MEDIA
                + "\r\n--b1\r\nContent-Type: text/plain\r\n\r\nmore\r\n--b1--\r\n";
        write("tone.cd", delivery);
        long refused = mHost.dispatch(mBase + "tone.cd", "multipart/related");
        runToEnd();
        // With no service for its type, the delivery is refused with 406.
        assertEquals("406", column(refused, Downloads.Impl.COLUMN_STATUS));

        installPlayer(DRM);
        long handed = mHost.dispatch(mBase + "tone.cd", "multipart/related");
        runAWhile();
        Intent dispatch = mHost.mOtherIntents.get(0);
        assertEquals(DRM, dispatch.getType());
        assertEquals(handed, dispatch.getLongExtra("_id", -1));
        // The player gets the whole saved delivery, not one part: the row's file length equals the
        // delivery's length. Character count equals byte count here because the text is ASCII.
        assertEquals(delivery.length(), new java.io.File(column(handed, Downloads.Impl._DATA)).length());
    }

    @Test
    public void rowThatIsNotIndirectIsReportedFinal() throws Exception {
        // A row inserted by hand with the descriptor type but no indirect flag, and its URI points
        // straight at the media.
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, mBase + "tone.dm");
        values.put(Downloads.Impl.COLUMN_MIME_TYPE, DD);
        long id = ContentUris.parseId(mHost.mApp.getContentResolver().insert(
                Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values));
        mHost.dispatch(id);
        runToEnd();

        assertEquals("200", column(id, Downloads.Impl.COLUMN_STATUS));
        // The row is treated as the final download. Its type becomes the DRM type the server gave,
        // and total_bytes is 19, the length of MEDIA. No install report is sent and nothing is
        // shown.
        assertEquals(DRM, column(id, Downloads.Impl.COLUMN_MIME_TYPE));
        assertEquals(String.valueOf(MEDIA.length()), column(id, Downloads.Impl.COLUMN_TOTAL_BYTES));
        assertEquals(Collections.emptyList(), mHost.mServer.getReports());
        assertEquals(Collections.emptyList(), mHost.mShown);
    }

    @Test
    public void storedDescriptorIsDispatchedAgainWithoutANewDownload() throws Exception {
        // Leaves a DDInfo record holding the descriptor; the Complete broadcast then ends that
        // first job.
        long id = handOverToPlayer();
        assertEquals("Tone Vendor", ddInfo(id, "vendor"));
        broadcast("Complete", id);
        runToEnd();
        // Removing the player means the second dispatch cannot hand the media over again, so the
        // app downloads it itself.
        org.robolectric.Shadows.shadowOf(mHost.mApp.getPackageManager()).removeService(PLAYER);

        mHost.dispatch(id);
        runToEnd();
        // Only one GET of tone.dd across both runs: the second run used the stored descriptor and
        // fetched just the media before posting the report.
        assertEquals(Arrays.asList("GET /tone.dd", "GET /tone.dm", "POST /notify"),
                mHost.mServer.getRequests());
        assertTrue(mHost.mShown.get(0).contains("[Vendor: Tone Vendor]"));
        assertEquals(Arrays.asList("900 Success"), mHost.mServer.getReports());
    }

    @Test
    public void mediaChecksReportMismatchUnsupportedTypeAndRefusedReport() throws Exception {
        write("tone.txt", MEDIA);
        // Each case is {descriptor, expected report, expected row status}. The first case points
        // at tone.txt, whose server type differs from the descriptor's only type (DRM). The second
        // claims 20 bytes against the 19 actually served. The third lists types no service or
        // activity takes.
        String[][] cases = {
            {dd("<objectURI>" + mBase + "tone.txt</objectURI>"), "905 Attribute mismatch", "451"},
            {dd("<size>20</size>"), "905 Attribute mismatch", "451"},
            {dd("<type>" + DRM + "</type>", "<type>text/plain</type>",
                    "<objectURI>" + mBase + "tone.txt</objectURI>"), "953 Non-Acceptable Content", "406"},
        };
        for (String[] check : cases) {
            write("tone.dd", check[0]);
            long id = mHost.dispatch(mBase + "tone.dd", DD);
            runToEnd();
            // Ids 1 to 3 line up with the report list because each job posts exactly one report
            // and rows are numbered from 1.
            assertEquals(check[1], mHost.mServer.getReports().get((int) id - 1));
            assertEquals(check[2], column(id, Downloads.Impl.COLUMN_STATUS));
        }
        assertEquals(Collections.emptyList(), downloaded());

        // The server answers the install report with 500. The row ends at 491 and no file is kept,
        // so the media survives only once its report is accepted.
        mHost.mServer.setReportStatus(500);
        write("tone.dd", dd());
        long id = mHost.dispatch(mBase + "tone.dd", DD);
        runToEnd();
        assertEquals("491", column(id, Downloads.Impl.COLUMN_STATUS));
        assertEquals(Collections.emptyList(), downloaded());
    }

    @Test
    public void mediaIsHandedToTheServiceThatTakesItsType() throws Exception {
        long id = handOverToPlayer();

        Intent dispatch = mHost.mOtherIntents.get(0);
        assertEquals("com.motorola.android.omadownload.action.Dispatch", dispatch.getAction());
        assertEquals(DRM, dispatch.getType());
        assertEquals(id, dispatch.getLongExtra("_id", -1));
        OMADDMedia media = dispatch.getParcelableExtra("OMADDMedia");
        assertEquals(mBase + "tone.dm", media.objectURI);
        // The DDInfo state while the media is with the player is 1.
        assertEquals("1", ddInfo(id, "state"));
    }

    @Test
    public void pausedRowStopsTheTransferWithoutCompletingIt() throws Exception {
        // With mAnswer null the job waits at the host's question, giving the test time to pause
        // the row. Setting "ok" lets the job go on and meet the pause.
        mHost.mAnswer = null;
        write("tone.dd", dd());
        long id = mHost.dispatch(mBase + "tone.dd", DD);
        runAWhile();
        ContentValues paused = new ContentValues();
        paused.put(Downloads.Impl.COLUMN_CONTROL, Downloads.Impl.CONTROL_PAUSED);
        mHost.mApp.getContentResolver().update(
                ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id), paused, null, null);
        runAWhile();
        mHost.mAnswer = "ok";
        runToEnd();

        assertEquals(String.valueOf(Downloads.Impl.STATUS_PAUSED_BY_APP), column(id, Downloads.Impl.COLUMN_STATUS));
        assertEquals(Collections.emptyList(), mHost.mServer.getReports());
        // A paused job sends no report, and its DDInfo state is 2.
        assertEquals("2", ddInfo(id, "state"));
    }

    @Test
    public void rowGoneWhenTheThreadStartsReports902AndDropsTheDescriptor() throws Exception {
        long id = handOverToPlayer();
        Intent dispatch = mHost.mOtherIntents.get(0);
        mHost.mApp.getContentResolver().delete(
                ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id), null, null);
        // Resends the same Dispatch intent to the app's own service after the row is deleted. The
        // service then reports 902 and removes the DDInfo record.
        dispatch.setClass(mHost.mApp, OMAGenericDownloadService.class);
        mHost.mApp.startService(dispatch);
        runToEnd();

        assertEquals(Arrays.asList("902 User Cancelled"), mHost.mServer.getReports());
        assertNull(ddInfo(id, "_id"));
    }
}
