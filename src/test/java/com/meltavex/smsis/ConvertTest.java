/*
 * Checks Convert against fixed values: MsBase64 text decodes back to what was encoded, MD5 gives
 * upper-case hex, and Part cuts out text between two markers.
 */
package com.meltavex.smsis;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConvertTest
{
    @Test
    public void msBase64ReplacesPlusAndEqualsAndDecodesBack()
    {
        String ms = Convert.MsBase64("短信!");
        assertEquals("55.t5L.hIQ,,", ms);
        assertEquals("短信!", Convert.MsBase64Decode(ms));
        // Text that is not Base64 makes MsBase64Decode return null rather than throw.
        assertNull(Convert.MsBase64Decode("not base64!"));
    }

    @Test
    public void md5IsUpperCaseHex()
    {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Convert.MD5("abc"));
    }

    @Test
    public void partBetweenMarkers()
    {
        assertEquals("7", Convert.Part("<a><b>7</b></a>", "<b>", "</b>"));
        // A null start marker takes the text from its beginning.
        assertEquals("<a>", Convert.Part("<a><b>", null, "<b>"));
        assertNull(Convert.Part("<a>7</a>", "<b>", "</b>"));
    }
}
