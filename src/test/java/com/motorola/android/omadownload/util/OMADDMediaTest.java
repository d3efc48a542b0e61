/*
 * Round-trips OMADDMedia through an Android Parcel and checks that every field comes back. It also
 * checks OMADownloadUtil's conversion between a list of types and one newline-joined string,
 * including how empty input is treated.
 */
package com.motorola.android.omadownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OMADDMediaTest {

    /**
     * setDataPosition(0) rewinds after writing; without it the read would start past the written
     * data.
     */
    private static OMADDMedia trip(OMADDMedia media) {
        Parcel parcel = Parcel.obtain();
        media.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        OMADDMedia back = OMADDMedia.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void everyFieldAndTheTypesInOrderSurviveAParcel() {
        OMADDMedia media = new OMADDMedia();
        // Each field gets a distinct value, so two fields written and read in swapped order would
        // fail the check.
        String[] values = {"o", "12", "n", "name", "1.0", "v", "d", "next", "info", "icon", "param"};
        media.objectURI = values[0];
        media.size = values[1];
        media.installNotifyURI = values[2];
        media.name = values[3];
        media.DDVersion = values[4];
        media.vendor = values[5];
        media.description = values[6];
        media.nextURL = values[7];
        media.infoURL = values[8];
        media.iconURI = values[9];
        media.installParam = values[10];
        // Two types not in sorted order, so a sorted or reordered list would be caught.
        media.types = new ArrayList<String>(Arrays.asList("b/x", "a/y"));
        media.state = 2;

        OMADDMedia back = trip(media);
        assertEquals(Arrays.asList(values), Arrays.asList(back.objectURI, back.size,
                back.installNotifyURI, back.name, back.DDVersion, back.vendor, back.description,
                back.nextURL, back.infoURL, back.iconURI, back.installParam));
        assertEquals(Arrays.asList("b/x", "a/y"), back.types);
        assertEquals(2, back.state);
    }

    @Test
    public void typesStringJoinsWithNewlinesAndEmptyComesBackNull() {
        assertEquals("a\nb", OMADownloadUtil.fromStringArrayList(new ArrayList<String>(Arrays.asList("a", "b"))));
        // A trailing newline adds no empty last entry.
        assertEquals(Arrays.asList("a", "b"), OMADownloadUtil.fromString("a\nb\n"));
        assertEquals("", OMADownloadUtil.fromStringArrayList(new ArrayList<String>()));
        // An empty string gives null, not an empty list.
        assertNull(OMADownloadUtil.fromString(""));
        // A media whose types were never set comes back from the parcel with null types.
        assertNull(trip(new OMADDMedia()).types);
    }
}
