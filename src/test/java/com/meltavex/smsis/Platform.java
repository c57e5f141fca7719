/*
 * HTTP fixture that every test's @Before step starts. start clears the shared queues and settings
 * each time but creates the server only once, so later tests reuse it on the same port.
 */
package com.meltavex.smsis;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

/**
 * Test fixture for the platform on the qxtpm.host address: records each request as
 * {method, uri, body, client port} and answers what the test queued, else OK.
 */
class Platform
{
    static final String OK = "<xml><sms><result>0</result></sms></xml>";
    static final String FAIL = "<xml><sms><result>1</result></sms></xml>";
    static final String HOST = System.getProperty("qxtpm.host");
    static final BlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();
    static final Queue<String> answers = new ConcurrentLinkedQueue<String>();
    static volatile boolean chunked;
    static volatile String type;
    private static HttpServer server;

    static synchronized void start() throws IOException
    {
        requests.clear();
        answers.clear();
        chunked = false;
        type = "text/xml; charset=UTF-8";
        if(server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(HOST.split(":")[1])), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[] { ex.getRequestMethod(), ex.getRequestURI().toString(), body, "" + ex.getRemoteAddress().getPort() });
            String a = answers.poll();
            byte[] bts = (a == null ? OK : a).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes HttpServer send the body chunked, which is how the chunked flag
            // takes effect.
            ex.sendResponseHeaders(200, chunked ? 0 : bts.length);
            ex.getResponseBody().write(bts);
            ex.close();
        });
        server.start();
    }

    /**
     * Waits up to 30 seconds for the next request and returns null if none arrives.
     */
    static String[] next() throws InterruptedException
    {
        return requests.poll(30, TimeUnit.SECONDS);
    }
}
