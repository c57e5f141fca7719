import java.util.List;

import com.meltavex.smsis.AbsSms;
import com.meltavex.smsis.ICpPdService;
import com.meltavex.smsis.IGwService;
import com.meltavex.smsis.Log;
import com.meltavex.smsis.SMSISFactory;

/**
 * A CP sends one SMS in two parts to two mobiles and looks up their carriers; a gateway forwards
 * one MO. Start the platform stand-in first (see README), then:
 * java -Dqxtpm.host=127.0.0.1:8080 -cp target/classes example/Example.java
 */
public class Example
{
    static class Sms extends AbsSms
    {
        public void setErrMsg(String err) { System.out.println("SendSMS error: " + err); }
        public void setMTID(List<IMsgID> vs)
        {
            for(IMsgID id : vs) System.out.println("mobile " + id.getMobile() + " mtid " + id.getMTID());
        }
        public int getCPID() { return 1001; }
        public int getPDID() { return 1; }
        public String getFrom() { return "example"; }
        public String getExtNo() { return "01"; }
        public long getYMDHM() { return YMDHM_Normal; }
    }

    public static void main(String[] args)
    {
        ICpPdService cp = SMSISFactory.createCpPdService();
        Sms sms = new Sms();
        sms.addMobile("13800138000");
        sms.addMobile("18912345678");
        sms.addSmsPart("您好，这是第一部分。");
        sms.addSmsPart("And this is part two.");
        System.out.println("SendSMS: " + cp.SendSMS(sms, "qxtpass"));
        for(String m : sms.getMobiles())
            System.out.println("carrier of " + m + ": " + cp.getCarrier(Long.parseLong(m)));

        IGwService gw = SMSISFactory.createGwService();
        System.out.println("sendMO: " + gw.sendMO(Log.getLog("example", 1), 7, "13800138000", "10690086", "TD 退订"));
    }
}
