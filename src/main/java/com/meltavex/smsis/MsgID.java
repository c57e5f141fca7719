/*
 * Holds a mobile number and an MT id, which are set only in the constructor and have no setters.
 */
package com.meltavex.smsis;

public class MsgID implements AbsSms.IMsgID {
	private long Mobile;
	private long MTID;
	
	public MsgID(long mobile, long mtid) {
		Mobile = mobile;
		MTID = mtid;
	}
	
	@Override
	public long getMTID() {
		return MTID;
	}
	@Override
	public long getMobile() {
		return Mobile;
	}
}
