/*
 * Plain data holder that implements IMT with getters for the mobile number, long number, ids,
 * message text and url. The setters are lowercase after "set", so ObjectLoader.load fills them
 * from the keys gwid, mobile, longno, mtid, msg and url.
 */
package com.meltavex.smsis;

public class MT implements IMT {
	private long mobile;
	private String longNo;
	private long mtID;
	private String msg;
	private int gwID;
	private String url;
	
	@Override
	public int getGwID() {
		return gwID;
	}
	public void setgwid(int gwID) {
		this.gwID = gwID;
	}

	@Override
	public long getMobile() {
		return mobile;
	}
	public void setmobile(long mobile) {
		this.mobile = mobile;
	}
	
	@Override
	public String getLongNo() {
		return longNo;
	}
	public void setlongno(String longNo) {
		this.longNo = longNo;
	}
	
	@Override
	public long getMtID() {
		return mtID;
	}
	public void setmtid(long mtID) {
		this.mtID = mtID;
	}
	
	@Override
	public String getMsg() {
		return msg;
	}
	public void setmsg(String msg) {
		this.msg = msg;
	}
	
	@Override
	public String getUrl() {
		return url;
	}
	public void seturl(String url) {
		this.url = url;
	}

}
