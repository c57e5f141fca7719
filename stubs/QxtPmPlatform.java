/*
 * Stand-in for the QXTPM platform, which can't be had here. It is not the platform: it serves the
 * five paths that QxtPmUrlImpl names, checks and decodes what the library sends, prints each
 * request on stdout and answers in the forms that CPPDImpl and GwImpl read.
 *
 * Run: java stubs/QxtPmPlatform.java [port] [pass]   (defaults: 8080 and qxtpass)
 * and point the library at it with -Dqxtpm.host=127.0.0.1:8080.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class QxtPmPlatform
{
    private static final String OK = "<xml><sms><result>0</result></sms></xml>";
    private static final String FAIL = "<xml><sms><result>1</result></sms></xml>";
    private static final AtomicLong mtid = new AtomicLong(1000);
    private static String pass = "qxtpass";

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if(args.length > 1) pass = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/QXTPM/", QxtPmPlatform::handle);
        server.start();
        System.out.println("QXTPM stand-in on 127.0.0.1:" + port + ", pass " + pass);
    }

    private static void handle(HttpExchange ex)
    {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer, type = "text/xml";
            try {
                if(path.equals("/QXTPM/mo.m")) {
                    print("MO gwid=%d mobile=%s longno=%s msg=%s", number(q, "gwid"), field(q, "mobile"), field(q, "longno"), decode(q, "msg"));
                    answer = OK;
                }
                else if(path.equals("/QXTPM/mtrpt.m")) {
                    print("MT report gwid=%d msgid=%s repstate=%d reptext=%s", number(q, "gwid"), decode(q, "msgid"), number(q, "repstate"), decode(q, "reptext"));
                    answer = OK;
                }
                else if(path.equals("/QXTPM/msgid.m")) {
                    print("MT msgid gwid=%d msgid=%s mtid=%d", number(q, "gwid"), decode(q, "msgid"), number(q, "mtid"));
                    answer = OK;
                }
                else if(path.equals("/QXTPM/cpp.m")) answer = sms(q, body);
                else if(path.equals("/QXTPM/mobile.m")) {
                    answer = "<xml><carrier><name>中国移动</name><part>134</part><part>135</part><part>138</part><part>139</part><part>178</part><part>198</part></carrier>"
                        + "<carrier><name>中国联通</name><part>130</part><part>131</part><part>166</part><part>176</part></carrier>"
                        + "<carrier><name>中国电信</name><part>133</part><part>153</part><part>177</part><part>199</part></carrier></xml>";
                    type = "text/xml; charset=UTF-8";
                    print("carrier table sent");
                }
                else answer = FAIL;
            }
            catch(IllegalArgumentException bad) {
                print("refused %s: %s", path, bad.getMessage());
                answer = path.equals("/QXTPM/cpp.m") ? "<xml><code>" + bad.getMessage() + "</code></xml>" : FAIL;
            }
            byte[] bts = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, bts.length);
            ex.getResponseBody().write(bts);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            ex.close();
        }
    }

    // cpp.m: checks the key over the fields as sent (url and from decoded), then gives each mobile a new mtid.
    private static String sms(Map<String, String> q, String body) throws Exception
    {
        String mobiles = body.startsWith("mobile=") ? body.substring(7) : "";
        String url = decode(q, "url"), from = decode(q, "from");
        String key = String.join(".", field(q, "cpid"), field(q, "pdid"), field(q, "extno"), field(q, "msg"), url, from, field(q, "rt"), mobiles, pass);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for(byte b : md5) hex.append(String.format("%02X", b));
        if(!hex.toString().equalsIgnoreCase(field(q, "key"))) throw new IllegalArgumentException("key error");
        if(mobiles.length() == 0) throw new IllegalArgumentException("no mobile");
        print("SMS cpid=%s pdid=%s extno=%s from=%s rt=%s url=%s", q.get("cpid"), q.get("pdid"), q.get("extno"), from, q.get("rt"), url);
        for(String part : q.get("msg").split(";")) print("  part: %s", decodeText(part));
        StringBuilder sb = new StringBuilder("<xml>");
        for(String m : mobiles.split(";")) {
            long id = mtid.incrementAndGet();
            print("  mobile %s gets mtid %d", m, id);
            sb.append("<mt><mobile>").append(m).append("</mobile><mtid>").append(id).append("</mtid></mt>");
        }
        return sb.append("</xml>").toString();
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> q = new HashMap<String, String>();
        if(raw == null) return q;
        for(String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if(i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
        }
        return q;
    }

    private static String field(Map<String, String> q, String name)
    {
        String v = q.get(name);
        if(v == null) throw new IllegalArgumentException("missing " + name);
        return v;
    }

    private static long number(Map<String, String> q, String name)
    {
        try { return Long.parseLong(field(q, name)); }
        catch(NumberFormatException e) { throw new IllegalArgumentException(name + " is not a number"); }
    }

    // MsBase64 is Base64 with '.' for '+' and ',' for '='.
    private static String decode(Map<String, String> q, String name)
    {
        return decodeText(field(q, name));
    }

    private static String decodeText(String ms)
    {
        byte[] bts = Base64.getDecoder().decode(ms.replace('.', '+').replace(',', '='));
        return new String(bts, StandardCharsets.UTF_8);
    }

    private static void print(String f, Object... args)
    {
        System.out.println(String.format(f, args));
    }
}
