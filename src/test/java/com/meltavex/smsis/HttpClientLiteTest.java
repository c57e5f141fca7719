/*
 * Exercises HttpClientLite's GET and POST against the Platform fixture and against bare sockets.
 * It covers chunked and sized bodies, reuse of one connection, charset taken from the body, a body
 * ended by the server closing the stream, and a timed-out POST.
 */
package com.meltavex.smsis;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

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
        // The space in the path is sent percent-encoded.
        assertEquals("/a%20b", get[1]);

        Platform.chunked = false;
        Platform.answers.add("<xml>平台</xml>");
        r = hc.post("http://" + Platform.HOST + "/p", "mobile=1;2");
        // getLength counts the UTF-8 bytes of the body: 11 bytes of ASCII tags plus 6 for the two
        // characters, 17 in all.
        assertEquals("平台".getBytes("UTF-8").length + 11, r.getLength());
        assertEquals("<xml>平台</xml>", r.getBody());
        String[] post = Platform.next();
        assertEquals("mobile=1;2", post[2]);
        // Both requests came from the same client port, so the POST reused the connection the GET
        // opened.
        assertEquals(get[3], post[3]);
    }

    @Test
    public void charsetFromTheBodyWhenTheHeadersHaveNone() throws Exception
    {
        // With no charset in Content-Type, getCharset takes the encoding from the XML declaration,
        // upper-cased to GB2312. After getBody it reads GBK.
        Platform.type = "text/xml";
        Platform.answers.add("<?xml version=\"1.0\" encoding='gb2312'?><a/>");
        HttpClientLite.Response r = hc.get("http://" + Platform.HOST + "/");
        assertEquals("GB2312", r.getCharset());
        r.getBody();
        assertEquals("GBK", r.getCharset());
    }

    @Test
    public void bodyWithNeitherLengthNorChunksRunsToTheEndOfTheStream() throws Exception
    {
        try(ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            new Thread(() -> {
                try(Socket s = ss.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads request header lines up to the blank line that ends them.
                    while(in.readLine().length() > 0) { }
                    OutputStream os = s.getOutputStream();
                    // The answer has no Content-Length and no chunked encoding, and the body comes
                    // in two halves with a pause between. The client must read until the socket
                    // closes to get both.
                    os.write("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\n\r\n<xml>".getBytes());
                    os.flush();
                    Thread.sleep(300);
                    os.write("</xml>".getBytes());
                }
                catch(Exception ex) { }
            }).start();
            assertEquals("<xml></xml>", hc.get("http://127.0.0.1:" + ss.getLocalPort() + "/").getBody());
        }
    }

    @Test
    public void postAnsweredTooLateIsNotSentAgain() throws Exception
    {
        try(ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            HttpClientLite slow = new HttpClientLite();
            slow.setTimeOut(300);
            // With a 300 ms timeout and a server that never answers, post throws IOException.
            assertThrows(IOException.class, () -> slow.post("http://127.0.0.1:" + ss.getLocalPort() + "/cpp.m", "mobile=1"));
            ss.setSoTimeout(500);
            // One connection was made and accepted here, and a second accept times out, so the
            // POST was not retried.
            ss.accept().close();
            assertThrows(SocketTimeoutException.class, () -> ss.accept());
        }
    }
}
