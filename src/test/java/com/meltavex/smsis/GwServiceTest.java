/*
 * Tests the gateway service against the Platform fixture. Each forwarding call must return true
 * and produce the expected platform URI, and getMT must parse or refuse MT query strings.
 */
package com.meltavex.smsis;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class GwServiceTest
{
    private final IGwService gw = SMSISFactory.createGwService();
    private final ILog log = Log.getLog("gwtest", 1);

    @Before
    public void start() throws Exception
    {
        Platform.start();
    }

    @Test
    public void forwardAnMO() throws Exception
    {
        assertTrue(gw.sendMO(log, 7, "13800138000", "10690086", "TD 退订"));
        assertEquals("/QXTPM/mo.m?gwid=7&mobile=13800138000&longno=10690086&msg=VEQg6YCA6K6i", Platform.next()[1]);
    }

    @Test
    public void forwardAnMTReport() throws Exception
    {
        String x45 = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        // The message id is 45 characters long, and the report text has a leading space and a
        // CRLF. The expected URI shows that the -1 state goes out as repstate=255.
        assertTrue(gw.sendMTReport(log, 7, -1, "10690086", "13800138000", x45.replace('x', 'm'), " DELIVRD\r\n" + x45));
        assertEquals("/QXTPM/mtrpt.m?gwid=7&msgid=bW1tbW1tbW1tbW1tbW1tbW1tbW1tbW1tbW1tbW1tbW1tbW1tbW1tbQ,,&repstate=255"
            + "&reptext=REVMSVZSRHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eA,,", Platform.next()[1]);
    }

    @Test
    public void forwardAnMTMsgID() throws Exception
    {
        // The +86 prefix on the mobile does not stop the call. msgid.m's query carries neither the
        // mobile nor the longno.
        assertTrue(gw.sendMTMsgID(log, 7, 99, "10690086", "+8613800138000", "abc"));
        assertEquals("/QXTPM/msgid.m?gwid=7&msgid=YWJj&mtid=99", Platform.next()[1]);
    }

    @Test
    public void refusedSendIsQueuedAndResent() throws Exception
    {
        // The first answer reports failure, yet sendMTMsgID still returns true, and the identical
        // request then reaches the platform a second time.
        Platform.answers.add(Platform.FAIL);
        assertTrue(gw.sendMTMsgID(log, 7, 100, "10690086", "13800138000", "again"));
        String first = Platform.next()[1];
        assertEquals(first, Platform.next()[1]);
    }

    @Test
    public void receiveAnMT()
    {
        String qs = "gwid=7&mobile=13800138000&longno=10690086&mtid=5&msg=5L2g5aW9&url=aHR0cDovL3dhcC5leGFtcGxlL2E,";
        IMT mt = gw.getMT(qs);
        assertEquals("你好", mt.getMsg());
        assertEquals("http://wap.example/a", mt.getUrl());
        assertEquals(5, mt.getMtID());
        assertEquals("<result>0</result>", gw.RtnMT(true));
        assertEquals("<result>1</result>", gw.RtnMT(false));
        assertEquals("<sms>\r\n<result>1</result>\r\n<msgid>m1</msgid>\r\n</sms>", gw.RntMsgID(false, "m1"));
        assertEquals("Y", gw.getMsgID_Wait());

        // getMT returns null for each of these: a non-numeric mtid, a longno containing a space, a
        // missing url field and an empty query.
        assertNull(gw.getMT(qs.replace("mtid=5", "mtid=x")));
        assertNull(gw.getMT(qs.replace("10690086", "1069 0086")));
        assertNull(gw.getMT(qs.replace("&url=", "&u=")));
        assertNull(gw.getMT(""));
    }

    @Test
    public void gatewayTryOutSendsOneMTReport() throws Exception
    {
        // GwImpl.main with no arguments sends one fixed MT report as gateway 0.
        GwImpl.main(new String[0]);
        assertEquals("/QXTPM/mtrpt.m?gwid=0&msgid=MTIzODRhZGZk&repstate=0&reptext=QkFEIEFERFJFU1M,", Platform.next()[1]);
    }
}
