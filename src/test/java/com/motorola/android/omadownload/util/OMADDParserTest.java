package com.motorola.android.omadownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OMADDParserTest {

    static OMADDParser parse(String mediaBody, boolean valid) throws Exception {
        OMADDParser parser = new OMADDParser();
        String dd = "<?xml version=\"1.0\"?><media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\">"
                + mediaBody + "</media>";
        assertEquals(valid, parser.parse(new ByteArrayInputStream(dd.getBytes("UTF-8"))));
        return parser;
    }

    @Test
    public void keepsEveryTypeInOrderAndRejectsABadSize() throws Exception {
        OMADDParser parser = parse("<objectURI>a.dm</objectURI><size>12</size>"
                + "<type>image/png</type><type>application/vnd.oma.drm.message</type>", true);
        assertEquals(Arrays.asList("image/png", "application/vnd.oma.drm.message"),
                parser.media.types);

        parse("<objectURI>a.dm</objectURI><size>0</size><type>image/png</type>", false);
        parse("<objectURI>a.dm</objectURI><size>10KB</size><type>image/png</type>", false);
    }
}
