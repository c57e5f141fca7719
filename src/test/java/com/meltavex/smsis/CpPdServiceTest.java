/*
 * Drives the CP-side service against the Platform fixture, which the @Before step resets before
 * each case. The cases parse MO and MT-report callbacks, check their keys, send SMS and WAP push,
 * and look up carriers and allowed caller IPs. A send first queues the platform's answer in
 * Platform.answers. It then reads the recorded request with Platform.next to check the URI and
 * body that the library built.
 */
package com.meltavex.smsis;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class CpPdServiceTest
{
    private final ICpPdService cp = SMSISFactory.createCpPdService();

    /**
     * Extends AbsPush so one class serves both SendSMS and SendPush. Its fields keep whatever the
     * service hands to setErrMsg and setMTID.
     */
    static class Sms extends AbsPush
    {
        String err, url;
        List<IMsgID> ids;
        public void setErrMsg(String e) { err = e; }
        public void setMTID(List<IMsgID> vs) { ids = vs; }
        public int getCPID() { return 1001; }
        public int getPDID() { return 1; }
        public String getFrom() { return "t"; }
        public String getExtNo() { return "01"; }
        public long getYMDHM() { return YMDHM_Normal; }
        public String getURL() { return url; }
    }

    private static Sms sms(String... mobiles)
    {
        Sms s = new Sms();
        for(String m : mobiles) s.addMobile(m);
        s.addSmsPart("短信一");
        s.addSmsPart("part two");
        return s;
    }

    @Before
    public void start() throws Exception
    {
        Platform.start();
    }

    @Test
    public void receiveAnMO()
    {
        IMO mo = cp.getMO("cpid=1001&pdid=1&upid=555&mobile=13800138000&longno=10690086&extno=01&msg=5L2g5aW9&key=0ddb6fad2b8b1e7364f2cd90d85300de");
        assertEquals(555, mo.getMoID());
        assertEquals("13800138000", mo.getMobile());
        assertEquals("你好", mo.getMsg());
        // The key in this query string matches the pass pw, so checkKey accepts pw and rejects px.
        assertTrue(cp.checkKey(mo, "pw"));
        assertFalse(cp.checkKey(mo, "px"));
        // RtnMO turns the outcome into the reply body: result 0 for true and 1 for false.
        assertEquals("<result>0</result>", cp.RtnMO(true));
        assertEquals("<result>1</result>", cp.RtnMO(false));
    }

    @Test
    public void receiveAnMTReport()
    {
        // getMTRpt also accepts a map of field values. repcode comes back through getRepText and
        // longno as a number.
        Map<String, Object> kvs = new HashMap<String, Object>();
        String[] kv = { "cpid", "1001", "pdid", "1", "mtid", "77", "mobile", "13800138000", "longno", "10690086", "extno", "01",
            "reptime", "202612171200", "repstate", "0", "repcode", "REVMSVZSRA,,", "key", "BE34FA3E83E4A57DF29417A315B58F20" };
        for(int i = 0; i < kv.length; i += 2) kvs.put(kv[i], kv[i + 1]);
        IMTRpt rpt = cp.getMTRpt(kvs);
        assertEquals("DELIVRD", rpt.getRepText());
        assertEquals(10690086L, rpt.getLongNo());
        assertTrue(cp.checkKey(rpt, "pw"));
        assertFalse(cp.checkKey(rpt, "px"));
        assertEquals("<result>1</result>", cp.RtnMTRpt(false));
    }

    @Test
    public void receiveRefusesIncompleteRecords()
    {
        // An empty msg is accepted. A missing upid, a mobile with a non-digit, an empty longno or
        // an empty query each make getMO return null.
        String mo = "cpid=1001&pdid=1&mobile=13800138000&longno=10690086&extno=01&msg=&key=k";
        assertNotNull(cp.getMO(mo + "&upid=1"));
        assertNull(cp.getMO(mo));
        assertNull(cp.getMO(mo.replace("13800138000", "1380013800x") + "&upid=1"));
        assertNull(cp.getMO(mo.replace("10690086", "") + "&upid=1"));
        assertNull(cp.getMO(""));
        // MT reports likewise: getMTRpt returns null without mtid, or with a longno that is not a
        // number.
        String rpt = "cpid=1001&pdid=1&mobile=13800138000&longno=10690086&extno=01&reptime=1&repcode=&key=k";
        assertNotNull(cp.getMTRpt(rpt + "&mtid=1"));
        assertNull(cp.getMTRpt(rpt));
        assertNull(cp.getMTRpt(rpt.replace("10690086", "1069x") + "&mtid=1"));
        assertNull(cp.getMTRpt(""));
    }

    @Test
    public void sendAnSMS() throws Exception
    {
        // One mt element per mobile, split by a CRLF; SendSMS reads each into the IDs it passes to
        // setMTID.
        Platform.answers.add("<xml><mt><mobile>13800138000</mobile><mtid>11</mtid></mt>\r\n<mt><mobile>18912345678</mobile><mtid>12</mtid></mt></xml>");
        Sms s = sms("13800138000", "18912345678");
        assertTrue(cp.SendSMS(s, "pw"));
        String[] r = Platform.next();
        assertEquals("POST", r[0]);
        assertEquals("/QXTPM/cpp.m?cpid=1001&pdid=1&extno=01&msg=55.t5L.h5LiA;cGFydCB0d28,&url=&from=dA,,&rt=0&key=57D2146421193970F3890D812046D981", r[1]);
        // The mobiles go in the POST body joined by ';', while the two parts appear in the msg
        // query field separated by ';'.
        assertEquals("mobile=13800138000;18912345678", r[2]);
        assertEquals(2, s.ids.size());
        assertEquals(18912345678L, s.ids.get(1).getMobile());
        assertEquals(12, s.ids.get(1).getMTID());
        assertNull(s.err);
    }

    @Test
    public void sendRefusalsEndInErrMsg() throws Exception
    {
        // With no mobile, SendSMS fails before any request and reports "no mobile" through
        // setErrMsg.
        Sms s = sms();
        assertFalse(cp.SendSMS(s, "pw"));
        assertEquals("no mobile", s.err);
        assertTrue(Platform.requests.isEmpty());
        // An answer with a code element and no mt elements makes SendSMS fail with that code as
        // the error, and setMTID is not called.
        Platform.answers.add("<xml><code>blocked</code></xml>");
        s = sms("13800138000");
        assertFalse(cp.SendSMS(s, "pw"));
        assertEquals("blocked", s.err);
        assertNull(s.ids);
    }

    @Test
    public void sendAWapPush() throws Exception
    {
        Sms s = sms("13800138000");
        s.url = "ftp://wap.example/a";
        // An ftp URL is refused locally with "Url error", and no request reaches the platform.
        assertFalse(cp.SendPush(s, "pw"));
        assertEquals("Url error", s.err);
        assertTrue(Platform.requests.isEmpty());
        s.url = "http://wap.example/a";
        Platform.answers.add("<mt><mobile>13800138000</mobile><mtid>13</mtid></mt>");
        assertTrue(cp.SendPush(s, "pw"));
        // SendPush puts the URL in the url query field, and a bare mt answer with no xml root
        // still yields the MTID.
        assertTrue(Platform.next()[1].contains("&url=aHR0cDovL3dhcC5leGFtcGxlL2E,&"));
        assertEquals(13, s.ids.get(0).getMTID());
    }

    @Test
    public void carrierOfAMobile()
    {
        assertEquals(Carrier.CM, cp.getCarrier(13800138000L));
        assertEquals(Carrier.CU, cp.getCarrier(13012345678L));
        assertEquals(Carrier.CT, cp.getCarrier(18912345678L));
        assertEquals(Carrier.Unknown, cp.getCarrier(12012345678L));
    }

    @Test
    public void allowedCallerIP()
    {
        // Surrounding spaces are ignored, and a mere prefix of an allowed address is refused.
        assertTrue(cp.isAllowIP(" 10.9.16.18 "));
        assertFalse(cp.isAllowIP("10.9.16.1"));
        assertTrue(SMSISFactory.createGwService().isAllowIP("203.0.113.147"));
    }
}
