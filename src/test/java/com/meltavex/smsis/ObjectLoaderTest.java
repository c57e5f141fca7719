/*
 * Checks that ObjectLoader fills a bean through its set<key> methods, from a map or a query
 * string. It converts strings, string arrays and timestamps to each setter's type.
 */
package com.meltavex.smsis;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ObjectLoaderTest
{
    public static class Bean
    {
        int n = -1;
        long id;
        boolean one, yes;
        String names;
        Date when;
        public void setn(int n) { this.n = n; }
        public void setid(long id) { this.id = id; }
        public void setone(boolean b) { one = b; }
        public void setyes(boolean b) { yes = b; }
        public void setnames(String s) { names = s; }
        public void setwhen(Date d) { when = d; }
    }

    @Test
    public void fillsSettersFromTheirKeys()
    {
        Map<String, Object> kvs = new HashMap<String, Object>();
        kvs.put("n", "12");
        kvs.put("id", "12345678901");
        kvs.put("one", "1");
        kvs.put("yes", "true");
        // A String array reaches a String setter joined with commas, and a Timestamp reaches a
        // Date setter.
        kvs.put("names", new String[] { "a", "b" });
        kvs.put("when", new Timestamp(5000));
        Bean b = new Bean();
        assertTrue(ObjectLoader.load(b, kvs));
        assertEquals(12, b.n);
        assertEquals(12345678901L, b.id);
        assertTrue(b.one && b.yes);
        assertEquals("a,b", b.names);
        assertEquals(new Date(5000), b.when);

        // The call still returns true although n=abc leaves n at 12, empty pairs are skipped, and
        // N does not reach setn.
        assertTrue(ObjectLoader.loadByQueryString(b, "&n=abc&&id=7&one=0&N=3"));
        assertEquals(12, b.n);
        assertEquals(7, b.id);
        assertFalse(b.one);
        assertFalse(ObjectLoader.loadByQueryString(b, ""));
    }
}
