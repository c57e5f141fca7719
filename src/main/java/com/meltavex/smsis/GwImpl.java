/*
 * Forwards three kinds of gateway events to a third-party platform as HTTP GET requests built from
 * the URL templates in qxtpmUrl: incoming MO messages, MT status reports and MT message-ID
 * notices. It also turns inbound MT parameters into a checked MT object. Each public send method
 * makes one immediate attempt. On failure it queues the item in a Vector and starts one shared
 * background thread, which retries every queue every 20 seconds until an item succeeds or its
 * retry count reaches Max_Retry. An attempt counts as a success only when the response body
 * contains "<result>0</result>".
 */
package com.meltavex.smsis;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GwImpl implements IGwService
{
	public static void main(String[] args)
	{
		GwImpl gw = new GwImpl();
		// Sends one report with gwid 0 and state 0; "BAD ADDRESS" passes the reptext pattern
		// because spaces are allowed.
		gw.sendMTReport(Log.getLog("gw", 0), 0, 0, "10690086", "13800000000", "12384adfd", "BAD ADDRESS");
	}
	
	/**
	 * Static, so every GwImpl instance shares one HTTP client and one set of URL templates.
	 */
	private static final HttpClientLite hc = new HttpClientLite();
	private static final IQxtPmUrlDef qxtpmUrl = new QxtPmUrlImpl();
	
	private static final String MT_MsgID_Wait = "Y";//如果第三方有动态回复msgid的功能待机制，则写会"Y",否则写会"N"
	
	//转发队列,如果发送给第三方平台的短信未成功，则需入队重发
	//队列
	private List<GwMO> vsMO = new Vector<GwImpl.GwMO>();
	/**
	 * Each Tmp list collects the items that failed during a pass so the drain loop can end. Adding
	 * them straight back to the list being drained would keep that loop running within one pass.
	 */
	private List<GwMO> vsMOTmp = new Vector<GwImpl.GwMO>();
	private List<GwMsgID> vsMsgID = new Vector<GwImpl.GwMsgID>();
	private List<GwMsgID> vsMsgIDTmp = new Vector<GwImpl.GwMsgID>();
	private List<GwMtRpt> vsMtRpt = new Vector<GwImpl.GwMtRpt>();
	private List<GwMtRpt> vsMtRptTmp = new Vector<GwImpl.GwMtRpt>();
	/**
	 * Starts the retry thread lazily on the first queued item. Later calls return at once because
	 * thRetry is then non-null, and the thread loops for the life of the process.
	 */
	private void checkThread()
	{
		if (thRetry != null) { return; }
		thRetry = new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				while (true) 
				{
					try 
					{
						// The sleep comes before each pass, so a queued item is first retried at
						// least 20 seconds after its failed direct attempt.
						Thread.sleep(20 * 1000);
						GwMO mo;
						while (vsMO.size() > 0)
						{
							mo = vsMO.remove(0);
							if (mo == null) { continue; }
							if (sendMO(mo) == true) { continue; }
							mo.retry();
							// retry() runs before the limit check. An item that keeps failing gets
							// its direct attempt plus background attempts with counts 0 through
							// 29, and is dropped when the count becomes 30: 31 sends in all.
							if (mo.getRetrys() >= Max_Retry) { continue; }
							vsMOTmp.add(mo);
						}
						// Puts the kept failures back in their original order for the next pass.
						while (vsMOTmp.size() > 0) { vsMO.add(vsMOTmp.remove(0)); }
						//////////////////////////////////////////////////////////////////
						GwMtRpt rpt;
						while (vsMtRpt.size() > 0)
						{
							rpt = vsMtRpt.remove(0);
							if (rpt == null) { continue; }
							if (sendMTReport(rpt) == true) { continue; }
							rpt.retry();
							if (rpt.getRetrys() >= Max_Retry) { continue; }
							vsMtRptTmp.add(rpt);
						}
						while (vsMtRptTmp.size() > 0) { vsMtRpt.add(vsMtRptTmp.remove(0)); }
						//////////////////////////////////////////////////////////////////
						GwMsgID gwmsgid;
						while (vsMsgID.size() > 0)
						{
							gwmsgid = vsMsgID.remove(0);
							if (gwmsgid == null) { continue; }
							if (sendMTMsgID(gwmsgid) == true) { continue; }
							gwmsgid.retry();
							if (gwmsgid.getRetrys() >= Max_Retry) { continue; }
							vsMsgIDTmp.add(gwmsgid);
						}
						while (vsMsgIDTmp.size() > 0) { vsMsgID.add(vsMsgIDTmp.remove(0)); }
					}
					catch (Exception ex)
					{
						// An exception ends only the current pass; the outer loop sleeps and
						// starts again.
						ex.printStackTrace();
					}
				}
			}
		});
		thRetry.start();
	}
	private Thread thRetry = null;
	public static final int Max_Retry = 30;
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Sample return: <xml>
	 * 		<sms><result>0</result></sms> 
	 * </xml> 
	 * <xml>
	 * 		<sms><result>1</result></sms> 
	 * </xml>
	 */
	@Override
	public boolean sendMO(ILog log, int gwid, String mobile, String longno, String msg)
	{
		log.log("MO Added[%s]%s=>%s:%s", gwid, mobile, longno, msg);
		GwMO mo = new GwMO(log, gwid, mobile, longno, msg);
		// The method returns true whether or not this attempt worked, because a failed MO is
		// queued for retry.
		if (sendMO(mo) == true) { return true; }
		//入队列重发机制
		vsMO.add(mo);
		checkThread();
		return true;
	}
	
	private boolean sendMO(GwMO mo)
	{
		try
		{
			// The placeholders in the MO template must match this argument order: gwid, mobile,
			// longno, then the encoded message.
			String msg = Convert.MsBase64(mo.getMsg());
			String url = String.format(qxtpmUrl.getMoUrl(), mo.getGwid(), mo.getMobile(), mo.getLongno(), msg);
			mo.getLog().logHttp("%s", url);
			String body = hc.get(url).getBody();
			// A plain substring test, so "<result>0</result>" anywhere in the body counts as
			// success. A null body throws and is handled as a failure below.
			boolean IsOK = body.indexOf("<result>0</result>") >= 0;
			if (IsOK == true)
			{
				mo.getLog().log("MO OK[%s]%s=>%s:%s[%sTimes]%sWait", mo.getGwid(), mo.getMobile(), mo.getLongno(), mo.getMsg(), mo.getRetrys(), vsMO.size());
			}
			else
			{
				mo.getLog().log("MO Fail[%s]%s=>%s:%s[%sTimes]%sWait", mo.getGwid(), mo.getMobile(), mo.getLongno(), mo.getMsg(), mo.getRetrys(), vsMO.size());
			}
			return IsOK;
		}
		catch (Exception ex)
		{
			mo.getLog().log("MO Error[%s]:[%s]%s=>%s:%s[%sTimes]%sWait", ex.getMessage(), mo.getGwid(), mo.getMobile(), mo.getLongno(), mo.getMsg(), mo.getRetrys(), vsMO.size());
			ex.printStackTrace(System.out);
			return false;
		}
	}
	/**
	 * <xml>
	 * 		<sms><result>0</result></sms>		成功
	 *  </xml>
	 * <xml>
	 * 		<sms><result>1</result></sms>		失败
	 *  </xml>
	 */
	//MT回复发送对方，带信息:[msgid] [state]、[reptext]。机制同MO。
	@Override
	public boolean sendMTReport(ILog log, int gwid, int state, String longno, String mobile, String msgid, String reptext)
	{
		// The pattern check only logs; an id with other characters is still sent.
		if (msgid.matches("[\\w:]+") == false)
		{
			log.log("MTReport MsgID Error[%s]%s=>%s:%s %s:%s", gwid, longno, mobile, msgid, state, reptext);
		}
		//避免太长的ID造成影响
		if (msgid.length() > 40)
		{
			log.log("MTReport MsgID too long,auto reset[%s]%s=>%s:%s %s:%s", gwid, longno, mobile, msgid, state, reptext);
			// Keeps the first 40 characters; a 50-character id loses its last 10.
			msgid = msgid.substring(0, 40);
		}
		// Trims and then strips CR and LF, so " DELIVRD\r\n" becomes "DELIVRD".
		reptext = reptext.trim().replaceAll("[\r\n]", "");
		// The pattern uses *, so an empty reptext passes without a log line.
		if (reptext.matches("[\\w: ]*") == false)
		{
			log.log("MTReport reptext error[%s]%s=>%s:%s %s:%s", gwid, longno, mobile, msgid, state, reptext);
		}
		//避免太长的文本造成影响
		if (reptext.length() > 40)
		{
			log.log("MTReport reptext too long,auto reset[%s]%s=>%s:%s %s:%s", gwid, longno, mobile, msgid, state, reptext);
			reptext = reptext.substring(0, 40);
		}
		log.log("MTReport Added[%s]%s=>%s:%s %s:%s", gwid, longno, mobile, msgid, state, reptext);
		GwMtRpt rpt = new GwMtRpt(log, gwid, state, longno, mobile, msgid, reptext);
		if (sendMTReport(rpt) == true) { return true; }
		//转发队列
		vsMtRpt.add(rpt);
		checkThread();
		return true;
	}
	/**
	 * Public, but also called by the retry thread for queued reports. The encoding calls sit
	 * outside the try, so an exception there reaches the caller.
	 */
	public boolean sendMTReport(GwMtRpt rpt)
	{
		String msgid = Convert.MsBase64(rpt.getMsgid());
		//负的状态值转为0..255范围内
		int repState = rpt.getState();
		// Negative states are raised by 256 until non-negative: -1 becomes 255, -300 becomes 212.
		// Values above 255 are sent unchanged.
		while (repState < 0) { repState = repState + 256; }
		String reptext = Convert.MsBase64(rpt.getReptext());
		try
		{
			String url = String.format(qxtpmUrl.getMtReportUrl(), rpt.getGwid(), msgid, repState, reptext);
			rpt.getLog().logHttp("%s", url);
			String body = hc.get(url).getBody();
			boolean IsOK = body.indexOf("<result>0</result>") >= 0;
			if (IsOK == true)
			{
				rpt.getLog().log("MTRpt OK[%s]%s=>%s:%s[%s:%s][%sTimes]%sWait", rpt.getGwid(), rpt.getMobile(), rpt.getLongno(), rpt.getMsgid(), repState, rpt.getReptext(), rpt.getRetrys(), vsMtRpt.size());
			}
			else
			{
				rpt.getLog().log("MTRpt Fail[%s]%s=>%s:%s[%s:%s][%sTimes]%sWait", rpt.getGwid(), rpt.getMobile(), rpt.getLongno(), rpt.getMsgid(), repState, rpt.getReptext(), rpt.getRetrys(), vsMtRpt.size());
			}
			return IsOK;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			rpt.getLog().log("MTRpt Err[%s]:[%s]%s=>%s:%s[%s:%s][%sTimes]%sWait", ex.getMessage(), rpt.getGwid(), rpt.getMobile(), rpt.getLongno(), rpt.getMsgid(), repState, rpt.getReptext(), rpt.getRetrys(), vsMtRpt.size());
			return false;
		}
	}
	/**
	 * <xml>
	 * 		<sms><result>0</result></sms>		成功
	 * </xml>
	 * <xml>
	 * 		<sms><result>1</result></sms>		失败
	 * </xml> 
	 */
	//将MT的msgid回复发送对方，带信息:[msgid] [mtID]。机制同MO。
	@Override
	public boolean sendMTMsgID(ILog log, int gwid, long mtid, String longno, String mobile, String msgid)
	{
		mobile = mobile.trim();
		// Keeps the last 11 characters, so "8613800000000" becomes "13800000000".
		if (mobile.length() > 11)
		{
			mobile = mobile.substring(mobile.length() - 11);
		}
		log.log("MTMsgID Added[%s]%s=>%s:%s[%s]", gwid, longno, mobile, msgid, mtid);
		GwMsgID gwmsgid = new GwMsgID(log, gwid, mtid, longno, mobile, msgid);
		if (sendMTMsgID(gwmsgid) == true) { return true; }
		//转发队列
		vsMsgID.add(gwmsgid);
		checkThread();
		return true;
	}
	private boolean sendMTMsgID(GwMsgID gwmsgid)
	{
		try
		{
			String msgid = Convert.MsBase64(gwmsgid.getMsgid());
			// The message-ID template takes gwid, the encoded msgid and the numeric mtid, in that
			// order.
			String url = String.format(qxtpmUrl.getMtMsgIdUrl(), gwmsgid.getGwid(), msgid, gwmsgid.getMtid());
			gwmsgid.getLog().logHttp("%s", url);
			String body = hc.get(url).getBody();
			boolean IsOK = body.indexOf("<result>0</result>") >= 0;
			if (IsOK == true)
			{
				gwmsgid.getLog().log("MTMsgID OK[%s]%s=>%s:%s[%sTimes]%sWait", gwmsgid.getGwid(), gwmsgid.getMobile(), gwmsgid.getLongno(), gwmsgid.getMsgid(), gwmsgid.getRetrys(), vsMsgID.size());
			}
			else
			{
				gwmsgid.getLog().log("MTMsgID Fail[%s]%s=>%s:%s[%sTimes]%sWait", gwmsgid.getGwid(), gwmsgid.getMobile(), gwmsgid.getLongno(), gwmsgid.getMsgid(), gwmsgid.getRetrys(), vsMsgID.size());
			}
			return IsOK;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			gwmsgid.getLog().log("MTMsgID Err[%s]:[%s]%s=>%s:%s[%sTimes]%sWait", ex.getMessage(), gwmsgid.getGwid(), gwmsgid.getMobile(), gwmsgid.getLongno(), gwmsgid.getMsgid(), gwmsgid.getRetrys(), vsMsgID.size());
			return false;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * return:
	 * <xml>
	 * 		<MT_RESULT><result>0</result></MT_RESULT> 
	 * </xml> 
	 * <xml>
	 * 		<MT_RESULT><result>1</result></MT_RESULT> 
	 * </xml>
	 * <xml>
	 * 		<sms>
	 * 			<result>0</result>
	 * 			<msgid>GWACCNTPFV01</msgid>
	 * 		</sms>
	 * </xml>
	 */
	@Override
	public IMT getMT(String qs)
	{
		MT mt = new MT();
		// Returns null when the query string cannot be loaded into the MT object, the same as a
		// failed check.
		if (ObjectLoader.loadByQueryString(mt, qs) == false) { return null; }
		return checkMT(mt);
	}
	//支持以键值表方式提交的参数
	@Override
	public IMT getMT(Map<?, ?> kvs)
	{
		MT mt = new MT();
		if (ObjectLoader.load(mt, kvs) == false) { return null; }
		return checkMT(mt);
	}
	/**
	 * Returns null at the first failed rule; otherwise it returns the same MT object with msg and
	 * url decoded.
	 */
	private MT checkMT(MT mt)
	{
		//如果mtid无效
		if (mt.getMtID() == 0) { return null; }
		//如果gwID无效
		if (mt.getGwID() == 0) { return null; }
		//如果longno无效
		if (mt.getLongNo() == null || mt.getLongNo().length() == 0 || mt.getLongNo().matches("\\d{1,21}") == false) { return null; }
		//如果手机号无效
		if (mt.getMobile() == 0) { return null; }
		//如果msg无效
		if (mt.getMsg() == null) { return null; }
		//如果url无效
		if (mt.getUrl() == null) { return null; }
		// Empty msg or url values are left as empty strings; only non-empty values are decoded.
		if (mt.getMsg().length() > 0) { mt.setmsg(Convert.MsBase64Decode(mt.getMsg())); }
		if (mt.getUrl().length() > 0) { mt.seturl(Convert.MsBase64Decode(mt.getUrl())); }
		return mt;
	}
	//////////////////////////////////////////////////////////////////////////////////
	private static class GwMO
	{
		/**
		 * Holds one pending MO together with the log it reports to and a retry counter starting at
		 * 0.
		 */
		public GwMO(ILog Log, int Gwid, String Mobile, String Longno, String Msg)
		{
			log = Log;
			gwid = Gwid;
			mobile = Mobile;
			longno = Longno;
			msg = Msg;
		}
		public void retry() { retrys++; }
		
		private ILog log;
		public ILog getLog() { return log; }
		private int gwid;
		public int getGwid() { return gwid; }
		private int retrys = 0;
		public int getRetrys()
		{
			return retrys;
		}
		private String mobile;
		public String getMobile() { return mobile; }
		private String longno;
		public String getLongno() { return longno; }
		private String msg;
		public String getMsg() { return msg; }
	}
	/**
	 * Holds one pending MT report; state is stored as given and only mapped into 0..255 when it is
	 * sent.
	 */
	public static class GwMtRpt
	{
		public GwMtRpt(ILog Log, int Gwid, int State, String Longno, String Mobile, String Msgid, String Reptext)
		{
			log = Log;
			gwid = Gwid;
			
			state = State;
			longno = Longno;
			mobile = Mobile;
			msgid = Msgid;
			reptext = Reptext;
		}
		public void retry() { retrys++; }
		
		private ILog log;
		public ILog getLog() { return log; }
		private int gwid;
		public int getGwid() { return gwid; }
		private int state;
		public int getState() { return state; }
		private int retrys = 0;
		public int getRetrys() { return retrys; }
		private String longno;
		public String getLongno() { return longno; }
		private String mobile;
		public String getMobile() { return mobile; }
		private String msgid;
		public String getMsgid() { return msgid; }
		private String reptext;
		public String getReptext() { return reptext; }
	}
	/**
	 * Holds one pending message-ID notice, keyed by the long mtid and the msgid to forward.
	 */
	public static class GwMsgID
	{
		public GwMsgID(ILog Log, int Gwid, long Mtid, String Longno, String Mobile, String Msgid)
		{
			log = Log;
			gwid = Gwid;
			mtid = Mtid;			
			longno = Longno;
			mobile = Mobile;
			msgid = Msgid;
		}
		public void retry() { retrys++; }
		
		private ILog log;
		public ILog getLog() { return log; }
		private int gwid;
		public int getGwid() { return gwid; }
		private int retrys = 0;
		public int getRetrys() { return retrys; }
		
		private long mtid;
		public long getMtid() { return mtid; }
		private String longno;
		public String getLongno() { return longno; }
		private String mobile;
		public String getMobile() { return mobile; }
		private String msgid;
		public String getMsgid() { return msgid; }		
	}
	@Override
	public String RtnMT(boolean IsOK)
	{
		// Reply body for an inbound MT: result 0 when accepted, 1 otherwise, with no enclosing
		// element.
		if (IsOK) { return "<result>0</result>"; }
		return "<result>1</result>";
	}
	@Override
	public String RntMsgID(boolean IsOK, String msgid)
	{
		// The msgid is placed into the XML verbatim, without escaping or encoding.
		int result = IsOK ? 0 : 1;
		//msgid代表服务端回送的动态ID
		return String.format("<sms>\r\n<result>%s</result>\r\n<msgid>%s</msgid>\r\n</sms>", result, msgid);
	}
	@Override
	public String getMsgID_Wait()
	{		
		// Always returns the constant set above.
		return MT_MsgID_Wait;
	}
	@Override
	public boolean isAllowIP(String IP)
	{
		// IP filtering is decided entirely by the URL definition object.
		return qxtpmUrl.isAllowIP(IP);
	}
}
