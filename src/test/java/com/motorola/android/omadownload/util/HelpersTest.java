/*
 * Checks how Helpers.generateSaveFile names the file it creates in the download folder under
 * external storage. When storage is not mounted, it returns no file name and a file error status.
 */
package com.motorola.android.omadownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.provider.Downloads;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Closes the stream that generateSaveFile opened and checks that the file lies directly in the
     * download folder; only the file's name is returned.
     */
    private static String name(String url, String hint, String type) throws Exception {
        DownloadFileInfo info = Helpers.generateSaveFile(RuntimeEnvironment.getApplication(), url,
                hint, null, null, type, 0, 0);
        info.mStream.close();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download"),
                new File(info.mFileName).getParentFile());
        return new File(info.mFileName).getName();
    }

    @Test
    public void hintKeepsItsDotTakenNamesGetAFreeOneAndNoHintGuessesFromTheUrl() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(".tone.dm", name("http://host/x", ".tone.dm", null));
        // The same hint again finds .tone.dm taken, so "-1" goes before the extension.
        assertEquals(".tone-1.dm", name("http://host/x", ".tone.dm", null));
        // A hint with a directory still lands in the download folder, named tone.dd.
        assertEquals("tone.dd", name("http://host/dd/tone.dd", "/somewhere/tone.dd", null));
        // With no hint, the name comes from the URL's last path segment.
        assertEquals("song.txt", name("http://host/media/song.txt", null, "text/plain"));
    }

    @Test
    public void noStorageGivesNoFileAndAFileError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        DownloadFileInfo info = Helpers.generateSaveFile(RuntimeEnvironment.getApplication(),
                "http://host/a.dm", ".a.dm", null, null, null, 0, 0);
        // No file name at all, not an empty one, together with STATUS_FILE_ERROR.
        assertNull(info.mFileName);
        assertEquals(Downloads.Impl.STATUS_FILE_ERROR, info.mStatus);
    }
}
