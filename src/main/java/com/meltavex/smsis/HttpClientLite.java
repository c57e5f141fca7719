/*
 * Sends HTTP/1.1 GET and POST requests over plain sockets and parses the status line, headers and
 * body into a Response. Connections are pooled in lists keyed by the "host[:port]" text of the
 * URL. getClient hands out the first client not marked busy, or builds a new one, and get and post
 * release it with revert in a finally block. Each TcpClient opens its socket on the first Write
 * and reopens it whenever it has been closed, so a request can be sent once more on a new
 * connection. getResponse picks how the body is framed and closes the socket when the server will
 * not keep it open. Debug output goes to a Log only after openDebug has set a name.
 */
package com.meltavex.smsis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class HttpClientLite
{
    /**
     * Sent as the User-Agent header of every GET and POST.
     */
    private final static String UserAgent = "Mozilla/4.0 (compatible; Imdeep 2.1)";
    /**
     * Local port to bind; 0 lets the system pick a free port for each socket.
     */
    private int Port = 0;
    /**
     * Local address each new socket binds to before connecting; left null by the no-argument
     * constructor, so the system chooses.
     */
    private SocketAddress local = null;
    /**
     * Read timeout in milliseconds, 20 000 by default, copied into every new TcpClient; zero or
     * less sets no read timeout.
     */
    private int timeout = 1000 * 20;

    /**
     * Leaves local null, so sockets are not bound to a chosen address.
     */
    public HttpClientLite()
    {
    }

    /**
     * Binds to the given local IP with a port chosen by the system.
     */
    public HttpClientLite(String ip) throws IOException
    {
        this(ip, 0);
    }

    /**
     * Throws for a null or empty IP. A negative port becomes 0, meaning any free local port.
     */
    public HttpClientLite(String ip, int port) throws IOException
    {
        if(ip == null || ip.length() == 0)
        {
            throw new IOException("local ip error");
        }
        if(port < 0)
        {
            port = 0;
        }
        this.Port = port;
        this.local = new InetSocketAddress(ip, Port);
    }

    /**
     * Reaches only connections built after the call, because each TcpClient copies the timeout in
     * its constructor.
     */
    public void setTimeOut(int TimeOut)
    {
        timeout = TimeOut;
    }

    /**
     * Pool keyed by the host part of the URL, including any ":port". Lists only grow; no entry is
     * ever removed.
     */
    private Map<String, Vector<TcpClient>> cs = new HashMap<String, Vector<TcpClient>>();

    /**
     * Synchronized so two threads cannot claim the same idle client; open() only marks a client
     * busy and does not connect. Example: with two busy clients for "a.com:8080", a third is added
     * whose remote is a.com port 8080. A host without a colon uses port 80, and a non-numeric port
     * throws NumberFormatException.
     */
    private synchronized TcpClient getClient(String host) throws IOException
    {
        Vector<TcpClient> vs = cs.get(host);
        if(vs == null)
        {
            vs = new Vector<HttpClientLite.TcpClient>();
            cs.put(host, vs);
        }
        for(TcpClient c : vs)
        {
            if(c.open())
            {
                return c;
            }
        }
        String[] hs = host.split(":");
        int port = 80;
        if(hs.length == 2)
        {
            port = Integer.valueOf(hs[1]);
        }
        TcpClient c = new TcpClient(local, new InetSocketAddress(hs[0], port), timeout);
        vs.add(c);
        debug("new socket %s[pooled %s]", host, vs.size());
        // Marks the new client busy before handing it out; its socket is opened by the first
        // Write.
        c.open();
        return c;
    }

    public Response get(String url) throws IOException
    {
        if(!url.startsWith("http://"))
        {
            throw new IOException(String.format("url unknown! %s", url));
        }
        url = url.substring(7).replaceAll("\\s", "%20");
        String host;
        int index = url.indexOf("/");
        if(index > 0)
        {
            host = url.substring(0, index);
            url = url.substring(index);
        }
        else
        {
            host = url;
            url = "/";
        }
        // The client is claimed here and must be released by revert in the finally block, whatever
        // happens.
        TcpClient c = getClient(host);
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("GET %s HTTP/1.1\r\n", url));
            sb.append("Accept: */*\r\n");
            sb.append(String.format("User-Agent: %s\r\n", UserAgent));
            sb.append(String.format("Host: %s\r\n", host));
            sb.append("Connection: Keep-Alive\r\n");

            sb.append("Pragma: no-cache\r\n");
            sb.append("Cache-Control: no-cache\r\n");
            sb.append("\r\n");
            byte[] bts = sb.toString().getBytes("UTF8");
            try
            {
                c.Write(bts);
            }
            catch(Exception ex)
            {
                // Closing sets the socket to null, so the retried Write connects anew; a second
                // failure is thrown to the caller, and the finally block still releases the
                // client.
                c.close();
                c.Write(bts);
            }
            // A null first line means the peer had closed or reset the socket. The request is sent
            // once more on a new connection before giving up. A read that times out throws instead,
            // since the server may already have the request.
            String line = c.readLineASCII();
            if(line == null)
            {
                c.close();
                c.Write(bts);
                line = c.readLineASCII();
            }
            return getResponse(line, c);
        }
        finally
        {
            // Releases the client for reuse; a socket closed during the request is reopened by its
            // next Write.
            c.revert();
        }
    }

    /**
     * A null body falls back to a GET of the same URL. The body is sent form-urlencoded with a
     * Content-Length equal to its UTF-8 byte count, so "a=é" counts 4 bytes.
     */
    public Response post(String url, String data) throws IOException
    {
        if(!url.startsWith("http://"))
        {
            throw new IOException(String.format("url unknown! %s", url));
        }

        if(data == null)
        {
            return get(url);
        }
        // Splits host and path the same way as get.
        url = url.substring(7).replaceAll("\\s", "%20");
        String host;
        int index = url.indexOf("/");
        if(index > 0)
        {
            host = url.substring(0, index);
            url = url.substring(index);
        }
        else
        {
            host = url;
            url = "/";
        }
        TcpClient c = getClient(host);
        try
        {
            byte[] btsData = data.getBytes("UTF8");
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("POST %s HTTP/1.1\r\n", url));
            sb.append("Accept: */*\r\n");
            sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
            sb.append(String.format("User-Agent: %s\r\n", UserAgent));
            sb.append(String.format("Host: %s\r\n", host));
            sb.append("Connection: Keep-Alive\r\n");
            sb.append("Pragma: no-cache\r\n");
            sb.append("Cache-Control: no-cache\r\n");
            sb.append(String.format("Content-Length: %s\r\n", btsData.length));
            sb.append("\r\n");
            byte[] bts = sb.toString().getBytes("UTF8");
            try
            {
                c.Write(bts);
            }
            catch(Exception ex)
            {
                c.close();
                c.Write(bts);
            }
            // The body is written apart from the headers; a failure here is not retried.
            c.Write(btsData);
            String line = c.readLineASCII();
            if(line == null)
            {
                // Headers and body are both resent, because the whole earlier request may have
                // gone to a dead socket. A timeout throws before this, so a POST that is answered
                // too late is not sent twice.
                c.close();
                c.Write(bts);
                c.Write(btsData);
                line = c.readLineASCII();
            }
            return getResponse(line, c);
        }
        finally
        {
            c.revert();
        }
    }

    /**
     * Skips any lines before the status line, then reads the headers up to the blank line, then
     * the body. The body is chosen in this order: a Content-Length, then chunked encoding, then
     * all bytes up to the end of the stream.
     */
    private Response getResponse(String line, TcpClient c) throws IOException
    {
        // Any line that does not start with "HTTP" is logged and skipped.
        while(line != null && !line.startsWith("HTTP"))
        {
            debug("skip unknown first head:%s", line);
            line = c.readLineASCII();
        }
        if(line == null)
        {
            throw new IOException("read first line error.");
        }
        // Throws when the status line does not have three space-separated parts.
        Response re = new Response(line);
        line = c.readLineASCII();
        // Header lines are read until the blank line; a null line, meaning end of stream or a read
        // error, also ends them.
        while(line != null && line.length() > 0)
        {
            re.addHead(line);
            line = c.readLineASCII();
        }
        // A Content-Length of 0 gives an empty body without reading. read returns null when the
        // stream ends early.
        if(re.getLength() >= 0)
        {
            re.setBody(c.read(re.getLength()));
        }
        else if(re.isChunked())
        {
            Vector<byte[]> vs = new Vector<byte[]>();
            int size = 0;
            // Each chunk size is hex with any ";extension" dropped, so "1a;x=y" means 26 bytes.
            // The CRLF after each chunk's data is skipped, and a size of 0 ends the loop.
            byte[] btsHead = c.readLine();
            String chunkSize = new String(btsHead).split(";", 2)[0];
            int len = Integer.valueOf(chunkSize, 16);
            while(len > 0)
            {
                byte[] btsBody = c.read(len);
                if(btsBody.length != len)
                {
                    debug("%s != %s:%s", btsBody.length, btsHead[0], new String(btsBody));
                }
                vs.add(btsBody);
                size += btsBody.length;
                c.readSkip(2);
                btsHead = c.readLine();
                chunkSize = new String(btsHead).split(";", 2)[0];
                len = Integer.valueOf(chunkSize, 16);
            }
            // Discards trailer lines up to the blank line that ends the message.
            while(c.readLine().length > 0)
            {
            }
            // Joins the chunks into one array in order; when they total 0 bytes, the body stays
            // null.
            if(size > 0)
            {
                int addIndex = 0;
                byte[] btsBody = new byte[size];
                for(byte[] b : vs)
                {
                    System.arraycopy(b, 0, btsBody, addIndex, b.length);
                    addIndex += b.length;
                }
                re.setBody(btsBody);
            }
        }
        else
        {
            // Without a length the body ends where the peer closes, so the socket is closed too.
            re.setBody(c.readAll());
            c.close();
        }
        // Apart from a body without a length, the socket is closed only when the server sent
        // "Connection: close"; otherwise it stays open for the next request.
        if(!re.isKeepalive())
        {
            c.close();
        }
        return re;
    }

    /**
     * One pooled connection to a remote address. isBusy is the claim flag, guarded by this
     * object's lock; the socket and stream fields are used by whoever holds the claim, without
     * locking.
     */
    private class TcpClient
    {
        private Socket c = null;
        private int timeout = 0;
        private SocketAddress local = null;
        private SocketAddress remote = null;
        /**
         * Streams of the current socket, replaced on every reconnect.
         */
        private InputStream is;
        private OutputStream os;
        private boolean isBusy = false;

        /**
         * Claims the client: returns true and marks it busy only if it was free.
         */
        public synchronized boolean open()
        {
            if(isBusy)
            {
                return false;
            }
            isBusy = true;
            return true;
        }

        public synchronized void revert()
        {
            isBusy = false;
        }

        /**
         * Does nothing when no socket is open. Errors while closing are only logged, and c is set
         * to null so the next Write reconnects.
         */
        public void close()
        {
            if(c != null)
            {
                try
                {
                    c.close();
                    is.close();
                    os.close();
                }
                catch(Exception ex)
                {
                    debug("init[destory old exception]:%s", ex.getMessage());
                }
                c = null;
            }
        }

        private TcpClient(SocketAddress Local, SocketAddress Remote, int Timeout) throws IOException
        {
            this.timeout = Timeout;
            this.local = Local;
            this.remote = Remote;
        }

        /**
         * Builds a new socket: binds to the local address if one was given, turns on TCP
         * keep-alive, sets the read timeout, then connects. The read timeout does not bound the
         * connect call.
         */
        private void reinit() throws IOException
        {
            close();
            c = new Socket();
            if(null != local)
            {
                c.bind(local);
            }
            c.setKeepAlive(true);
            if(timeout > 0)
            {
                c.setSoTimeout(timeout);
            }
            c.connect(remote);
            is = c.getInputStream();
            os = c.getOutputStream();
            debug("init tcp connection ok: local[%s:%s], remote[%s:%s]", c.getLocalAddress().getHostAddress(), c.getLocalPort(), c.getInetAddress()
                    .getHostAddress(), c.getPort());
        }

        /**
         * Reconnects first when the socket is missing, closed or half shut down. A SocketException
         * is logged and rethrown, and get and post then close and write once more. Every write is
         * flushed.
         */
        public void Write(byte[] bts) throws IOException
        {
            if(c == null || c.isClosed() || c.isInputShutdown() || c.isOutputShutdown())
            {
                reinit();
            }
            try
            {
                os.write(bts);
            }
            catch(SocketException ex)
            {
                debug("Socket write error[%s]: local[%s:%s], remote[%s:%s]", ex.getMessage(), c.getLocalAddress().getHostAddress(), c.getLocalPort(), c
                        .getInetAddress().getHostAddress(), c.getPort());
                throw ex;
            }
            os.flush();
        }

        /**
         * Returns "" for a blank line. Returns null at end of stream or on any read error but a
         * timeout, which is thrown; on error it also closes the connection.
         */
        public String readLineASCII() throws SocketTimeoutException
        {
            try
            {
                // Bytes are decoded with the platform's default charset.
                byte[] bts = readLine();
                if(bts == null)
                {
                    return null;
                }
                if(bts.length == 0)
                {
                    return "";
                }
                return new String(bts);
            }
            catch(SocketTimeoutException ex)
            {
                // The socket is closed even on a timeout, so a late answer is never read as the
                // response to the next request.
                close();
                throw ex;
            }
            catch(Exception ex)
            {
                debug("Socket read error[%s]: local[%s:%s], remote[%s:%s]", ex.getMessage(), c.getLocalAddress().getHostAddress(), c.getLocalPort(), c
                        .getInetAddress().getHostAddress(), c.getPort());
                close();
                return null;
            }
        }

        /**
         * Returns how many bytes InputStream.skip actually passed over, which can be fewer than
         * size.
         */
        public long readSkip(long size) throws IOException
        {
            return is.skip(size);
        }

        /**
         * Reads one byte at a time, so nothing past the line end is taken from the stream and the
         * body stays intact for read. A CR byte is overwritten by the next byte, which drops it,
         * and LF ends the line. Returns an empty array for a blank line and null when the stream
         * ends first, even in mid-line. A line of 4096 or more bytes is cut at 4096, and the rest
         * is left for the next call.
         */
        public byte[] readLine() throws IOException
        {
            byte[] bts = new byte[4096];
            int i = 0;
            while(i < bts.length)
            {
                if(is.read(bts, i, 1) != 1)
                {
                    if(i == 0)
                    {
                        debug("read first line fail! socket closed.");
                    }
                    else
                    {
                        debug("readline fail! at %sth", i);
                    }
                    return null;
                }
                if(bts[i] == 13)
                {
                    continue;
                }
                if(bts[i] == 10)
                {
                    break;
                }
                i++;
            }
            if(i == 0)
            {
                return new byte[0];
            }
            byte[] rtnBts = new byte[i];
            System.arraycopy(bts, 0, rtnBts, 0, i);
            return rtnBts;
        }

        /**
         * Reads exactly size bytes through a buffer of at most 8192 bytes, or returns null if the
         * stream ends first. Example: size 20000 takes reads of up to 8192 bytes until 20000 bytes
         * are collected.
         */
        public byte[] read(int size) throws IOException
        {
            byte[] buf = new byte[Math.min(size, 8192)];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
            int index = 0;
            while(index < size)
            {
                int n = is.read(buf, 0, Math.min(buf.length, size - index));
                if(n <= 0)
                {
                    debug("read option size data fail! @ %s/%s", index, size);
                    return null;
                }
                bos.write(buf, 0, n);
                index += n;
            }
            return bos.toByteArray();
        }

        /**
         * Reads up to the end of the stream, which may give an empty array.
         */
        public byte[] readAll() throws IOException
        {
            // Blocks until the peer closes; with a read timeout set, a longer pause throws
            // SocketTimeoutException.
            return is.readAllBytes();
        }
    }

    /**
     * Holds a parsed response. Every header value is kept by name, and a few headers also set
     * typed fields through the msHead handlers. The constructor is private, and getResponse builds
     * it.
     */
    public static class Response
    {
        private int code = 0;
        /**
         * -1 until a Content-Length header arrives; getResponse takes -1 to mean no length.
         */
        private int length = -1;
        private String msg = null;
        private String ver = null;
        private String etag = null;
        private String charset = null;
        private byte[] btsBody = null;
        /**
         * Stays true unless a Connection header starting with "close" arrives.
         */
        private boolean isKeepalive = true;
        private boolean isGzip = false;
        private boolean isChunked = false;

        /**
         * Header names keep the server's case, so lookups in this map are case-sensitive; a
         * repeated header adds to its list in order.
         */
        private Map<String, Vector<String>> head = new HashMap<String, Vector<String>>();

        /**
         * Splits into at most three parts, so a reason phrase with spaces stays whole: "HTTP/1.1
         * 404 Not Found" gives ver "HTTP/1.1", code 404 and msg "Not Found". A line with no reason
         * phrase throws, and a non-numeric code throws NumberFormatException.
         */
        private Response(String firstLine) throws IOException
        {
            String[] rs = firstLine.split(" ", 3);
            if(rs.length != 3)
            {
                throw new IOException(String.format("server head unknown! %s", firstLine));
            }
            this.ver = rs[0];
            this.code = Integer.valueOf(rs[1]);
            this.msg = rs[2];
        }

        /**
         * Splits at the first colon and drops the spaces after it, so "Content-Type: text/html"
         * gives the value "text/html". A line without a colon throws.
         */
        private void addHead(String headLine) throws IOException
        {
            String[] ps = headLine.split(":\\s*", 2);
            if(ps.length != 2)
            {
                throw new IOException(String.format("server head error! %s", headLine));
            }

            Vector<String> vs = head.get(ps[0]);
            if(vs == null)
            {
                vs = new Vector<String>();
                head.put(ps[0], vs);
            }
            vs.add(ps[1]);

            setBaseHead(ps[0], ps[1]);
        }

        /**
         * When Content-Type gave no charset, looks for one in the body, read in lower case with
         * the default charset. It takes the text after the first "charset=", or else after
         * "encoding=". A leading quote is dropped, the text is cut at whitespace, a quote or '>',
         * and the result is uppercased. Example: <meta charset="utf-8"> gives "UTF-8", and
         * encoding='gbk'?> gives "GBK".
         */
        private void setBody(byte[] bts)
        {
            this.btsBody = bts;
            if(charset == null)
            {
                String s = new String(btsBody).toLowerCase();
                String[] ps = s.split("charset=", 2);
                if(ps.length != 2)
                {
                    ps = s.split("encoding=", 2);
                }
                if(ps.length == 2)
                {
                    if(ps[1].startsWith("\"") || ps[1].startsWith("'"))
                    {
                        ps[1] = ps[1].substring(1);
                    }
                    charset = ps[1].split("[\\s\"'>]", 2)[0].toUpperCase();
                }
            }
        }

        public int getCode()
        {
            return code;
        }

        public int getLength()
        {
            return length;
        }

        public String getMsg()
        {
            return msg;
        }

        public String getVer()
        {
            return ver;
        }

        public String getCharset()
        {
            return charset;
        }

        public void setCharset(String Charset)
        {
            this.charset = Charset;
        }

        public String getEtag()
        {
            return etag;
        }

        /**
         * Uses the given charset and ignores the stored one.
         */
        public String getBody(String charset) throws UnsupportedEncodingException
        {
            return new String(btsBody, charset);
        }

        /**
         * Falls back to the default charset when none is known. "gb2312" is replaced by "GBK", and
         * the stored charset changes with it.
         */
        public String getBody() throws UnsupportedEncodingException
        {
            if(charset == null)
            {
                return new String(btsBody);
            }
            if(charset.equalsIgnoreCase("gb2312"))
            {
                charset = "GBK";
            }
            return new String(btsBody, charset);
        }

        public byte[] getBodyBytes()
        {
            return this.btsBody;
        }

        /**
         * Returns the map itself, not a copy.
         */
        public Map<String, Vector<String>> getHead()
        {
            return head;
        }

        public boolean isKeepalive()
        {
            return isKeepalive;
        }

        /**
         * Only reports the header; nothing in this class decompresses the body.
         */
        public boolean isGzip()
        {
            return isGzip;
        }

        public boolean isChunked()
        {
            return isChunked;
        }

        /**
         * Matches header names against msHead after trimming and lowercasing; other headers go
         * only into the head map.
         */
        private void setBaseHead(String name, String value)
        {
            IHeadGET get = msHead.get(name.trim().toLowerCase());
            if(get == null)
            {
                return;
            }
            get.get(this, value);
        }

        private interface IHeadGET
        {
            void get(Response resp, String headvalue);
        }

        /**
         * Handlers keyed by lowercase header name, filled once in the static block and only read
         * after that.
         */
        private final static Map<String, IHeadGET> msHead = new HashMap<String, IHeadGET>();
        static
        {
            msHead.put("content-length", new IHeadGET()
            {
                public void get(Response resp, String headvalue)
                {
                    // When the header repeats, the last value wins; a non-numeric value throws
                    // NumberFormatException out of addHead.
                    resp.length = Integer.valueOf(headvalue.trim());
                }
            });
            msHead.put("content-type", new IHeadGET()
            {
                public void get(Response resp, String headvalue)
                {
                    // Example: "text/html; charset=utf-8" gives "UTF-8". A charset found here
                    // stops setBody from looking in the body.
                    String[] ps = headvalue.toLowerCase().split("charset=", 2);
                    if(ps.length != 2)
                    {
                        return;
                    }
                    ps = ps[1].split("[\\s;]", 2);
                    resp.charset = ps[0].toUpperCase();
                }
            });
            msHead.put("etag", new IHeadGET()
            {
                public void get(Response resp, String headvalue)
                {
                    // Removes one pair of surrounding quotes, so "\"abc\"" becomes abc; a value
                    // such as W/"x" is kept as it is.
                    headvalue = headvalue.trim();
                    if(headvalue.charAt(0) == '"' && headvalue.charAt(headvalue.length() - 1) == '"')
                    {
                        headvalue = headvalue.substring(1, headvalue.length() - 1);
                    }
                    resp.etag = headvalue;
                }
            });
            msHead.put("connection", new IHeadGET()
            {
                public void get(Response resp, String headvalue)
                {
                    // Only a value starting with "close", in any case, turns keep-alive off; a
                    // later header can turn it back on.
                    resp.isKeepalive = !headvalue.toLowerCase().trim().startsWith("close");
                }
            });
            msHead.put("transfer-encoding", new IHeadGET()
            {
                public void get(Response resp, String headvalue)
                {
                    // Only the exact value "chunked", in any case, sets the flag.
                    resp.isChunked = headvalue.toLowerCase().trim().equals("chunked");
                }
            });
            msHead.put("content-encoding", new IHeadGET()
            {
                public void get(Response resp, String headvalue)
                {
                    resp.isGzip = headvalue.toLowerCase().trim().equals("gzip");
                }
            });
        }
    }

    /**
     * Name of the Log that debug writes to; null turns debug output off. It is static, so every
     * client shares it.
     */
    private static String DebugName = null;

    public static void openDebug(String debug)
    {
        DebugName = debug;
    }

    public static void closeDebug()
    {
        DebugName = null;
    }

    /**
     * Writes through Log.getLog(DebugName, 0). Callers still evaluate their arguments when
     * debugging is off.
     */
    private static void debug(String rf, Object... args)
    {
        if(DebugName == null)
        {
            return;
        }
        Log.getLog(DebugName, 0).log(rf, args);
    }
}
