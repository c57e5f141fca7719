/*
 * Tests Request's lookups of values in query strings and of nodes in XML text, including the
 * defaults for missing or non-numeric values.
 */
package com.meltavex.smsis;

import static org.junit.Assert.*;

import org.junit.Test;

public class RequestTest
{
    @Test
    public void valuesFromAQueryString()
    {
        assertEquals("1", Request.reqGetValue("&a=1&b=2", "a"));
        assertEquals("2", Request.reqGetValue("a=1&b=2", "b"));
        // Keys match whole names only, so b is not found in ab=3.
        assertNull(Request.reqGetValue("ab=3", "b"));
        assertEquals(12, Request.reqGetInt("n=12", "n", 5));
        // Negative values and values above Integer.MAX_VALUE fall back to the default, as a
        // missing key does.
        assertEquals(5, Request.reqGetInt("n=-12", "n", 5));
        assertEquals(5, Request.reqGetInt("m=12", "n", 5));
        assertEquals(5, Request.reqGetInt("n=2147483648", "n", 5));
        assertEquals(12345678901L, Request.reqGetLong("n=12345678901", "n", 0));
        assertEquals(3L, Request.reqGetLong("n=1x", "n", 3));
    }

    @Test
    public void nodesFromXmlText()
    {
        String xml = "<xml><sms><result>0</result><msgid>a1</msgid></sms><l><i>1</i> <i x=\"y\">2</i></l></xml>";
        // Leading and trailing slashes are ignored, and a path may start below the root, as
        // sms/result does.
        assertEquals("a1", Request.getNode(xml, "//xml/sms/msgid"));
        assertNull(Request.getNode(xml, "xml/mt"));
        assertArrayEquals(new String[] { "1", "2" }, Request.getNodes(xml, "/xml/l/i/"));
        assertNull(Request.getNodes(xml, "xml/m/i"));
        assertEquals(0, Request.getIntNode(xml, "sms/result", 9));
        assertEquals(9, Request.getIntNode(xml, "sms/msgid", 9));
        assertEquals(9L, Request.getLongNode(xml, "sms/none", 9));
    }
}
