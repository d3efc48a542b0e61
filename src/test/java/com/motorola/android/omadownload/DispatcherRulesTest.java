/*
 * Checks how the app picks one MIME type from a descriptor that lists several. If no service takes
 * any listed type, the job uses a type that an installed activity can view: here text/plain, shown
 * to the user and reported with 900. If a player service takes the DRM type, the app dispatches
 * that type, and the media's type list comes back with DRM first.
 */
package com.motorola.android.omadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.android.omadownload.util.OMADDMedia;

import java.util.Arrays;

import org.junit.Test;

/** The type choice in the descriptor checks, seen through the jobs that rest on it. */
public class DispatcherRulesTest extends HostTestCase {

    @Test
    public void dispatchTypeIsPreferredElseAViewableTypeMovesToTheFront() throws Exception {
        // Registers an activity that takes ACTION_VIEW for text/plain, so text/plain is the only
        // listed type that something on the device can view.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("text/plain");
        shadowOf(mHost.mApp.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(mHost.mApp.getPackageManager()).addIntentFilterForActivity(viewer, view);
        write("tone.txt", MEDIA);

        // Giving type elements replaces dd()'s default DRM type, so this descriptor lists only
        // application/x-none and text/plain, and its objectURI points at the plain-text media.
        write("viewable.dd", dd("<type>application/x-none</type>", "<type>text/plain</type>",
                "<objectURI>" + mBase + "tone.txt</objectURI>"));
        mHost.browse(new java.io.File(mFolder.getRoot(), "viewable.dd"), DD);
        runToEnd();
        assertTrue(mHost.mShown.get(0).contains("[Type: text/plain]"));
        assertEquals(Arrays.asList("900 Success"), mHost.mServer.getReports());

        installPlayer(DRM);
        write("both.dd", dd("<type>text/plain</type>", "<type>application/x-none</type>",
                "<type>" + DRM + "</type>"));
        mHost.browse(new java.io.File(mFolder.getRoot(), "both.dd"), DD);
        // A bounded run rather than runToEnd, because the job waits after handing the media to the
        // player.
        mHost.run(1500);
        Intent dispatch = mHost.mOtherIntents.get(1);
        assertEquals(DRM, dispatch.getType());
        OMADDMedia media = dispatch.getParcelableExtra("OMADDMedia");
        // The descriptor listed [text/plain, application/x-none, DRM]. The dispatched list is
        // [DRM, application/x-none, text/plain]: the dispatched type took the first place and
        // text/plain took its old place.
        assertEquals(Arrays.asList(DRM, "application/x-none", "text/plain"), media.types);
    }
}
