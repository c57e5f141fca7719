/*
 * Gives URL format templates that all point at one host, plus a fixed list of allowed client IPs.
 */
package com.meltavex.smsis;

public class QxtPmUrlImpl implements IQxtPmUrlDef {
	/**
	 * The host is read from the qxtpm.host system property once, at class load, so setting the
	 * property later has no effect.
	 */
	private static final String curQxtPmIP = System.getProperty("qxtpm.host", "qxt.sms.example");//正在使用的移动梦网接口的IP地址
	private static final String urlMO = "http://" + curQxtPmIP + "/QXTPM/mo.m?gwid=%s&mobile=%s&longno=%s&msg=%s";
	private static final String urlMTReport = "http://" + curQxtPmIP + "/QXTPM/mtrpt.m?gwid=%s&msgid=%s&repstate=%s&reptext=%s";
	private static final String urlMTMsgID = "http://" + curQxtPmIP + "/QXTPM/msgid.m?gwid=%s&msgid=%s&mtid=%s";
	/**
	 * cpid, pdid and rt use %d, so String.format needs integer arguments for them. All values are
	 * inserted into the template as given.
	 */
	private static final String urlCpPdMT = "http://" + curQxtPmIP + "/QXTPM/cpp.m?cpid=%d&pdid=%d&extno=%s&msg=%s&url=%s&from=%s&rt=%d&key=%s";
	
	private static final String urlMobileCarrier = "http://" + curQxtPmIP + "/QXTPM/mobile.m";
	private static final String[] ips = new String[]{
		"203.0.113.18", "10.9.16.18", "10.9.17.147", "203.0.113.147"
	};

	@Override
	public String getMoUrl() {
		return urlMO;
	}

	@Override
	public String getMtReportUrl() {
		return urlMTReport;
	}

	@Override
	public String getMtMsgIdUrl() {
		return urlMTMsgID;
	}

	@Override
	public boolean isAllowIP(String ip) {
		// Only an exact match against one of the four listed addresses passes, after trimming.
		// There are no ranges or prefixes, and null is rejected.
		if(ip==null) return false;
		ip = ip.trim();
		for(String sIP : ips) {
			if(sIP.equals(ip)) return true;
		}
		return false;
	}

	@Override
	public String getCpMtUrl() {
		return urlCpPdMT;
	}

	@Override
	public String getCarrierUrl() {
		return urlMobileCarrier;
	}

}
