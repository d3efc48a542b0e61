/*
 * Checks jobs that act on downloads already under way: confirmations queued behind one another,
 * and Update and Complete broadcasts sent to a download handed to a player. Each test starts from
 * dispatches or broadcasts and drives the host until the app is quiet or for a while.
 */
package com.motorola.android.omadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Jobs that steer downloads already under way: queued confirmations, Update and Complete. */
public class ControlJobsTest extends HostTestCase {

    /**
     * Leaving mAnswer null keeps both confirmations unanswered during runAWhile. The given answer
     * then applies to everything queued.
     */
    private void queueTwoConfirmations(String answer) throws Exception {
        mHost.mAnswer = null;
        write("tone.dd", dd());
        mHost.dispatch(mBase + "tone.dd", DD);
        mHost.dispatch(mBase + "tone.dd", DD);
        runAWhile();
        mHost.mAnswer = answer;
        runToEnd();
    }

    @Test
    public void queuedConfirmationsShowInTurn() throws Exception {
        queueTwoConfirmations("ok");

        assertEquals(2, mHost.mShown.size());
        assertEquals(Arrays.asList("900 Success", "900 Success"), mHost.mServer.getReports());
        // Two downloads of the same file get tone.dm and tone-1.dm.
        assertEquals(Arrays.asList("tone-1.dm", "tone.dm"), downloaded());
    }

    @Test
    public void backRejectsEveryQueuedRequest() throws Exception {
        queueTwoConfirmations("back");

        // Only one dialog is shown: "back" on the first confirmation rejects both queued requests,
        // and both records are dropped.
        assertEquals(1, mHost.mShown.size());
        assertEquals(Arrays.asList("902 User Cancelled", "902 User Cancelled"),
                mHost.mServer.getReports());
        assertNull(ddInfo(1, "_id"));
        assertNull(ddInfo(2, "_id"));
    }

    @Test
    public void updateStoresTheStateAndState6DropsTheRecordAndTheTask() throws Exception {
        long id = handOverToPlayer();
        broadcast("Update", id);
        runAWhile();
        assertEquals("1", ddInfo(id, "state"));

        android.content.Intent update = new android.content.Intent(
                "com.motorola.android.omadownload.action.Update");
        update.putExtra("_id", id);
        update.putExtra("state", 3);
        mHost.mApp.sendBroadcast(update);
        runAWhile();
        assertEquals("3", ddInfo(id, "state"));

        // State 6, unlike 3, removes the record entirely.
        update.putExtra("state", 6);
        mHost.mApp.sendBroadcast(update);
        runToEnd();
        assertNull(ddInfo(id, "_id"));
    }

    @Test
    public void completeEndsBothServices() throws Exception {
        long id = handOverToPlayer();
        broadcast("Complete", id);
        // run returns true only if every service stopped itself and every activity is finishing
        // within 30 seconds.
        assertTrue(mHost.run(30000));
    }
}
