/*
 * Feeds OMADDParser small descriptors inside a media root in the descriptor namespace. It checks
 * which ones parse, which required elements and size values are refused, and which value wins when
 * an element repeats.
 */
package com.motorola.android.omadownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OMADDParserTest {

    /**
     * Asserts the parse result against valid and returns the parser, so callers can inspect
     * parser.media.
     */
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

        // Zero, negative, fractional and unit-suffixed sizes all make the descriptor invalid.
        for (String size : new String[] {"0", "-5", "1.5", "10KB"}) {
            parse("<objectURI>a.dm</objectURI><size>" + size + "</size><type>image/png</type>", false);
        }
    }

    @Test
    public void objectUriSizeAndTypeAreRequired() throws Exception {
        // Each of these three lacks one of objectURI, size or type.
        parse("<size>12</size><type>image/png</type>", false);
        parse("<objectURI>a.dm</objectURI><type>image/png</type>", false);
        parse("<objectURI>a.dm</objectURI><size>12</size>", false);
        // Malformed XML (an unclosed element) fails, and media is left null.
        assertNull(parse("<objectURI>a.dm", false).media);
    }

    @Test
    public void firstValueIsKeptNamesMatchInAnyCaseAndEmptyElementsWaitForARepeat() throws Exception {
        // Element names match in any case, and the first value is kept: first.dm beats second.dm.
        // An empty <name/> does not count, so Tone is taken, and Tone then blocks Other. An empty
        // description is never repeated, so it stays "" rather than null.
        OMADDParser parser = parse("<OBJECTURI>first.dm</OBJECTURI><objectUri>second.dm</objectUri>"
                + "<SIZE>12</SIZE><Type>image/png</Type><name/><name>Tone</name><name>Other</name>"
                + "<description></description><vendor>V</vendor>", true);
        assertEquals("first.dm", parser.media.objectURI);
        assertEquals("12", parser.media.size);
        assertEquals("Tone", parser.media.name);
        assertEquals("", parser.media.description);
        assertEquals("V", parser.media.vendor);
    }
}
