/*
 * Builds one CPPDImpl and one GwImpl on first request and keeps them in static fields, so every
 * later create call returns the same instance.
 */
package com.meltavex.smsis;

public class SMSISFactory {

	public static ICpPdService createCpPdService() {
		if(cppd==null) cppd = new CPPDImpl();
		return cppd;
	}
	private static ICpPdService cppd = null;
	
	public static IGwService createGwService() {
		if(gw==null) gw = new GwImpl();
		return gw;
	}
	private static IGwService gw = null;
}
