/*
 * Data holder implementing IMTRpt, with ids, mobile and long number, report state, text and time,
 * and a key. Its lowercase setters let ObjectLoader.load fill it from keys such as cpid, pdid,
 * repstate and reptime. Unlike in MT, the long number here is a long, so a string value is parsed
 * by the loader.
 */
package com.meltavex.smsis;

public class MTRpt implements IMTRpt {
	private long mtID;
	private long longNo;
	private String extno;
	private long mobile;
	private int repState;
	private int cpID;
	private int pdID;
	@Deprecated
	private int subID;
	private String repText;
	private long repTime;
	private String key;
	
	@Deprecated
	public int getSubID() {
		return subID;
	}
	/**
	 * This setter is camel-cased, so ObjectLoader.load looks it up under the exact key SubID, not
	 * subid.
	 */
	@Deprecated
	public void setSubID(int subID) {
		this.subID = subID;
	}
	
	@Override
	public int getCpID() {
		return cpID;
	}
	public void setcpid(int cpID) {
		this.cpID = cpID;
	}
	
	@Override
	public int getPdID() {
		return pdID;
	}
	public void setpdid(int pdID) {
		this.pdID = pdID;
	}
	
	@Override
	public int getRepState() {
		return repState;
	}
	public void setrepstate(int repState) {
		this.repState = repState;
	}
	
	@Override
	public long getMtID() {
		return mtID;
	}
	public void setmtid(long mtID) {
		this.mtID = mtID;
	}
	
	@Override
	public long getMobile() {
		return mobile;
	}
	public void setmobile(long mobile) {
		this.mobile = mobile;
	}
	
	@Override
	public long getLongNo() {
		return longNo;
	}
	public void setlongno(long longNo) {
		this.longNo = longNo;
	}
	
	@Override
	public String getExtno() {
		return extno;
	}
	public void setextno(String extno) {
		this.extno = extno;
	}
	
	@Override
	public String getRepText() {
		return repText;
	}
	/**
	 * This setter fills repText, so ObjectLoader.load sets the report text from the key repcode
	 * and not from reptext.
	 */
	public void setrepcode(String repText) {
		this.repText = repText;
	}
	
	@Override
	public long getRepTime() {
		return repTime;
	}
	public void setreptime(long repTime) {
		this.repTime = repTime;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	public void setkey(String key) {
		this.key = key;
	}
	
}
