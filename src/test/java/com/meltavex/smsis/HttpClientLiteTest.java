package com.meltavex.smsis;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class HttpClientLiteTest
{
    private final HttpClientLite hc = new HttpClientLite();

    @Before
    public void start() throws Exception
    {
        Platform.start();
    }

    @Test
    public void chunkedGetAndSizedPostOverOnePooledConnection() throws Exception
    {
        Platform.chunked = true;
        Platform.answers.add("<xml>短信</xml>");
        HttpClientLite.Response r = hc.get("http://" + Platform.HOST + "/a b");
        assertTrue(r.isChunked());
        assertEquals("<xml>短信</xml>", r.getBody());
        String[] get = Platform.next();
        assertEquals("GET", get[0]);
        assertEquals("/a%20b", get[1]);

        Platform.chunked = false;
        Platform.answers.add("<xml>平台</xml>");
        r = hc.post("http://" + Platform.HOST + "/p", "mobile=1;2");
        assertEquals("平台".getBytes("UTF-8").length + 11, r.getLength());
        assertEquals("<xml>平台</xml>", r.getBody());
        String[] post = Platform.next();
        assertEquals("mobile=1;2", post[2]);
        assertEquals(get[3], post[3]);
    }

    @Test
    public void charsetFromTheBodyWhenTheHeadersHaveNone() throws Exception
    {
        Platform.type = "text/xml";
        Platform.answers.add("<?xml version=\"1.0\" encoding='gb2312'?><a/>");
        HttpClientLite.Response r = hc.get("http://" + Platform.HOST + "/");
        assertEquals("GB2312", r.getCharset());
        r.getBody();
        assertEquals("GBK", r.getCharset());
    }
}
