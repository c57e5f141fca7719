/*
 * Parses and checks inbound MO and MTRpt records loaded from a query string or a map, and verifies
 * their MD5 keys against a shared password. Sending builds a signed URL, posts the mobile list and
 * turns the XML-like reply into per-mobile IDs passed back through setMTID. Send failures set an
 * error message on the message object and return false. A static table from number prefix to
 * Carrier backs getCarrier; it is seeded in a static block and refreshed from a remote URL once an
 * hour has passed. The HTTP client and the URL definitions are static instances shared by every
 * instance.
 */
package com.meltavex.smsis;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class CPPDImpl implements ICpPdService
{
    private static final HttpClientLite hc = new HttpClientLite();
    /**
     * Supplies the MT URL format, the carrier-list URL and the IP allow-list check for every
     * instance.
     */
    private static final IQxtPmUrlDef qxtpmUrl = new QxtPmUrlImpl();
    public CPPDImpl() { }

    // --- MO ---

    public IMO getMO(String qs)
    {
        MO mo = new MO();
        // A failed load returns null at once; otherwise checkMO decides.
        if(ObjectLoader.loadByQueryString(mo, qs) == false) return null;
        return checkMO(mo);
    }
    public IMO getMO(Map<?, ?> kvs)
    {
        MO mo = new MO();
        if(ObjectLoader.load(mo, kvs) == false) return null;
        return checkMO(mo);
    }
    /**
     * Rejects the record by returning null when the CP, PD or MO id is 0, when key or message is
     * missing, or when a digit string is malformed: extno may be empty or up to 20 digits, longNo
     * needs 1 to 21 and mobile 1 to 19. checkKey runs on the object after the decoding below.
     */
    private MO checkMO(MO mo)
    {
        if(mo.getCpID() == 0) return null;
        if(mo.getExtno() == null) return null;
        if(mo.getExtno().matches("\\d{0,20}") == false) return null;
        if(mo.getKey() == null) return null;
        if(mo.getLongNo() == null || mo.getLongNo().length() == 0) return null;
        if(mo.getLongNo().matches("\\d{1,21}") == false) return null;
        if(mo.getMobile() == null) return null;
        if(mo.getMobile().matches("\\d{1,19}") == false) return null;
        if(mo.getMoID() == 0) return null;
        if(mo.getMsg() == null) return null;
        if(mo.getPdID() == 0) return null;

        // Empty text skips decoding; otherwise the modified Base64 text is replaced by its UTF-8
        // decoding.
        if(mo.getMsg().length() > 0)
            mo.setmsg(Convert.MsBase64Decode(mo.getMsg()));
        return mo;
    }
    /**
     * Rebuilds the signature from the eight dot-joined fields with the password last, e.g.
     * "5.7.9.138001.1065.12.hi.pw", hashes it to uppercase hex MD5 and compares the result with
     * the record's key.
     */
    public boolean checkKey(IMO mo, String pass)
    {
        if(mo == null) return false;
        if(pass == null) return false;
        String key = String.format(
            "%s.%s.%s.%s.%s.%s.%s.%s",
            mo.getCpID(),
            mo.getPdID(),
            mo.getMoID(),
            mo.getMobile(),
            mo.getLongNo(),
            mo.getExtno(),
            mo.getMsg(),
            pass
        );
        key = Convert.MD5(key);
        return keyEquals(key, mo.getKey());
    }
    /**
     * Both sides are upper-cased with Locale.ROOT so a lowercase hex key still matches.
     * MessageDigest.isEqual takes the same time wherever the first difference lies. A null on
     * either side, including a failed MD5, gives false.
     */
    private static boolean keyEquals(String expected, String actual)
    {
        if(expected == null || actual == null) return false;
        return MessageDigest.isEqual(
            expected.toUpperCase(Locale.ROOT).getBytes(),
            actual.toUpperCase(Locale.ROOT).getBytes());
    }

    // --- MTRpt ---

    public IMTRpt getMTRpt(String qs)
    {
        MTRpt rpt = new MTRpt();
        if(ObjectLoader.loadByQueryString(rpt, qs) == false) return null;
        return checkMTRpt(rpt);
    }
    public IMTRpt getMTRpt(Map<?, ?> kvs)
    {
        MTRpt rpt = new MTRpt();
        if(ObjectLoader.load(rpt, kvs) == false) return null;
        return checkMTRpt(rpt);
    }
    /**
     * Any of the cpID, pdID, longNo, mobile, mtID or repTime fields equal to 0 rejects the report;
     * extno follows the same 0 to 20 digit rule as MO.
     */
    private MTRpt checkMTRpt(MTRpt rpt)
    {
        if(rpt.getCpID() == 0) return null;
        if(rpt.getPdID() == 0) return null;
        if(rpt.getLongNo() == 0) return null;
        if(rpt.getMobile() == 0) return null;
        if(rpt.getMtID() == 0) return null;
        if(rpt.getRepTime() == 0) return null;
        if(rpt.getExtno() == null) return null;
        if(rpt.getExtno().matches("\\d{0,20}") == false) return null;
        if(rpt.getKey() == null) return null;
        if(rpt.getRepText() == null) return null;

        // A non-empty report text is decoded and stored through setrepcode.
        if(rpt.getRepText().length() > 0)
            rpt.setrepcode(Convert.MsBase64Decode(rpt.getRepText()));
        return rpt;
    }
    /**
     * Same scheme with ten dot-joined fields: ids, mobile, long number, extno, report time, state
     * and text, then the password.
     */
    public boolean checkKey(IMTRpt rpt, String pass)
    {
        if(rpt == null) return false;
        if(pass == null) return false;
        String key = String.format(
            "%s.%s.%s.%s.%s.%s.%s.%s.%s.%s",
            rpt.getCpID(),
            rpt.getPdID(),
            rpt.getMtID(),
            rpt.getMobile(),
            rpt.getLongNo(),
            rpt.getExtno(),
            rpt.getRepTime(),
            rpt.getRepState(),
            rpt.getRepText(),
            pass
        );
        key = Convert.MD5(key);
        return keyEquals(key, rpt.getKey());
    }

    // --- SendSMS ---

    public boolean SendSMS(AbsSms sms, String pass)
    {
        // A plain SMS passes an empty URL, so both the signature and the query carry an empty url
        // field.
        return _Send(sms, "", pass);
    }
    /**
     * A null push returns false without an error message, since there is nothing to report on.
     */
    public boolean SendPush(AbsPush push, String pass)
    {
        if(push == null) return false;
        if(pass == null) {
            push.setErrMsg("pass is null");
            return false;
        }
        if(push.getURL() == null) {
            push.setErrMsg("Url is null");
            return false;
        }
        if(push.getURL().startsWith("http://") == false) {
            push.setErrMsg("Url error");
            return false;
        }
        return _Send(push, push.getURL(), pass);
    }
    /**
     * Shared precondition: extNo and from must be non-null and at least one mobile present. Each
     * failure records its reason through setErrMsg.
     */
    private static boolean checkSMS(AbsSms sms)
    {
        if(sms == null) return false;
        if(sms.getExtNo() == null) {
            sms.setErrMsg("ExtNo is null");
            return false;
        }
        if(sms.getFrom() == null) {
            sms.setErrMsg("From is null");
            return false;
        }
        if(sms.getMobiles().size() == 0) {
            sms.setErrMsg("no mobile");
            return false;
        }
        return true;
    }
    /**
     * Joins the numbers with ';', e.g. [13800000000, 13900000000] becomes
     * "13800000000;13900000000"; an empty list gives "".
     */
    private static String getMobiles(AbsSms sms)
    {
        List<String> ls = sms.getMobiles();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < ls.size(); i++) {
            if(i > 0) sb.append(";");
            sb.append(ls.get(i));
        }
        return sb.toString();
    }
    /**
     * Each part is encoded separately and joined with ';'. The encoded alphabet never contains
     * ';', so part boundaries survive.
     */
    private static String getMsgs(AbsSms sms)
    {
        List<String> ls = sms.getSmsPart();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < ls.size(); i++) {
            if(i > 0) sb.append(";");
            sb.append(Convert.MsBase64(ls.get(i)));
        }
        return sb.toString();
    }
    /**
     * Reply body for the MO callback: true gives "<result>0</result>", false gives
     * "<result>1</result>".
     */
    public String RtnMO(boolean bRtn)
    {
        return String.format("<result>%s</result>", (bRtn ? 0 : 1));
    }
    public String RtnMTRpt(boolean bRtn)
    {
        return RtnMO(bRtn);
    }
    /**
     * Validation and the 10000-mobile cap run before any network call. The signature covers the
     * raw url and from, while the query carries their MsBase64 forms. The message parts are signed
     * and sent in the same encoded form.
     */
    private static boolean _Send(AbsSms sms, String url, String pass)
    {
        if(checkSMS(sms) == false) return false;
        if(pass == null) {
            sms.setErrMsg("pass is null");
            return false;
        }
        if(sms.getMobiles().size() > 10000) {
            sms.setErrMsg("mobile too many. max size: 10000.");
            return false;
        }
        String sMobile = getMobiles(sms);
        String sMsg = getMsgs(sms);
        String from = sms.getFrom();
        if(from == null) from = "0";
        else if(from.length() > 100)
            from = from.substring(0, 100);
        String key = Convert.MD5(
            String.format(
                "%s.%s.%s.%s.%s.%s.%s.%s.%s", 
                sms.getCPID(),
                sms.getPDID(),
                sms.getExtNo(),
                sMsg,
                url,
                from,
                sms.getYMDHM(),
                sMobile,
                pass
            )
        );
        // The format string from getCpMtUrl is filled with, in order: CP id, PD id, extNo, encoded
        // parts, encoded url, encoded from, schedule value and key. The mobile list goes in the
        // POST body instead.
        String sUrl = String.format(
            qxtpmUrl.getCpMtUrl(),
            sms.getCPID(),
            sms.getPDID(),
            sms.getExtNo(),
            sMsg,
            Convert.MsBase64(url),
            Convert.MsBase64(from),
            sms.getYMDHM(),
            key
        );
        String sData = String.format("mobile=%s", sMobile);
        try {
            String body = hc.post(sUrl, sData).getBody();
            // <mt><mobile>1</mobile><mtid>2</mtid></mt>
            String[] ps = body.split("</mt>\\s{0,}<mt>");
            // A single piece is either one <mt> block, whose inner text is taken, or an error
            // reply, whose <code> content becomes the error message.
            if(ps.length == 1) {
                // <code> error </code>
                ps[0] = Convert.Part(ps[0], "<mt>", "</mt>");
                if(ps[0] == null) {
                    body = Convert.Part(body, "<code>", "</code>");
                    sms.setErrMsg(body);
                    return false;
                }
            }
            else {
                // With several pieces, only the first still has the opening tag and only the last
                // the closing tag, so each is trimmed on one side.
                ps[0] = Convert.Part(ps[0], "<mt>", null);
                ps[ps.length - 1] = Convert.Part(ps[ps.length - 1],  null, "</mt>");
            }

            Vector<AbsSms.IMsgID> vs = new Vector<AbsSms.IMsgID>();
            // Each piece must hold numeric <mobile> and <mtid> values. A missing tag makes
            // Long.valueOf throw, so one bad block fails the whole send and setMTID is never
            // called.
            for(String p : ps) {
                long mobile = Long.valueOf(Convert.Part(p, "<mobile>", "</mobile>"));
                long mtid = Long.valueOf(Convert.Part(p, "<mtid>", "</mtid>"));
                vs.add(new MsgID(mobile, mtid));
            }
            // IDs are handed over in the order of the reply.
            sms.setMTID(vs);
        }
        catch(Exception ex) {
            // Network and parse errors alike are reported by their exception message, which may be
            // null.
            sms.setErrMsg(ex.getMessage());
            return false;
        }
        return true;
    }

    // number prefix (first three digits) -> carrier
    private static final Map<Integer, Carrier> hms = new ConcurrentHashMap<Integer, Carrier>();
    /**
     * Set when the class loads, so the first remote refresh waits an hour. It is volatile so the
     * hourly check sees what reLoad writes.
     */
    private static volatile long lastLoad = System.currentTimeMillis();
    static {  hms.put(130, Carrier.CU);
              hms.put(131, Carrier.CU);
              hms.put(132, Carrier.CU);
              hms.put(133, Carrier.CT);
              hms.put(134, Carrier.CM);
              hms.put(135, Carrier.CM);
              hms.put(136, Carrier.CM);
              hms.put(137, Carrier.CM);
              hms.put(138, Carrier.CM);
              hms.put(139, Carrier.CM);
              hms.put(145, Carrier.CU);
              hms.put(147, Carrier.CM);
              hms.put(150, Carrier.CM);
              hms.put(151, Carrier.CM);
              hms.put(152, Carrier.CM);
              hms.put(153, Carrier.CT);
              hms.put(155, Carrier.CU);
              hms.put(156, Carrier.CU);
              hms.put(157, Carrier.CM);
              hms.put(158, Carrier.CM);
              hms.put(159, Carrier.CM);
              hms.put(180, Carrier.CT);
              hms.put(185, Carrier.CU);
              hms.put(186, Carrier.CU);
              hms.put(187, Carrier.CM);
              hms.put(188, Carrier.CM);
              hms.put(189, Carrier.CT);
        }
    /**
     * Runs one caller at a time. lastLoad is set first, so a failed fetch also waits an hour
     * before the next try. The reply must split into exactly three carrier blocks or nothing
     * changes, and any exception leaves the table as it was.
     */
    private static synchronized void reLoad()
    {
        lastLoad = System.currentTimeMillis();
        try {
            String[] cs = hc.get(qxtpmUrl.getCarrierUrl()).getBody().split("</carrier><carrier>");
            if(cs.length != 3) {
                return;
            }
            for(String c : cs) {
                Carrier ct = Carrier.Unknown;
                // A block whose <name> matches none of the three names is skipped.
                if(c.indexOf("<name>"+ "中国移动" +"</name>") > -1)
                    ct = Carrier.CM;
                else if(c.indexOf("<name>"+ "中国联通" +"</name>") > -1)
                    ct = Carrier.CU;
                else if(c.indexOf("<name>"+ "中国电信" +"</name>") > -1)
                    ct = Carrier.CT;
                else continue;

                String[] ps = c.split("</part><part>");
                // The first piece still holds leading markup and the last trailing markup, so the
                // last three characters of the first and the first three of the last are kept,
                // e.g. "...<part>139" becomes "139".
                ps[0] = ps[0].substring(ps[0].length() - 3);
                ps[ps.length - 1] = ps[ps.length - 1].substring(0, 3);
                for(String p : ps) {
                    // Only values of a 1 followed by two digits enter the table.
                    if(p.matches("1\\d{2}")) hms.put(Integer.valueOf(p), ct);
                }
            }
        }
        catch(Exception ex) { }
    }
    public Carrier getCarrier(long mobile)
    {
        // refresh the prefix table at most once an hour
        if(System.currentTimeMillis() - lastLoad > 60*60*1000) reLoad();

        // The prefix is mobile divided by 10^8, i.e. the first three digits of an 11-digit number:
        // 13912345678 / 100000000 = 139. Numbers of other lengths give other quotients and fall to
        // Unknown unless the quotient is a key.
        int part = (int)(mobile / (100*1000*1000));
        {
            Carrier c = hms.get(part);
            if(c != null) return c;
        }

        return Carrier.Unknown;
    }

    // --- IP ---

    public boolean isAllowIP(String IP)
    {
        // Delegates entirely to the shared URL definition object.
        return qxtpmUrl.isAllowIP(IP);
    }
}
