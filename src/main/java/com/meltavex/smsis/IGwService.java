/*
 * Declares boolean send methods that take an ILog, a cp id and message fields, methods that build
 * IMT objects from a raw string or a parameter map, reply-string builders and an IP check.
 */
package com.meltavex.smsis;

import java.util.Map;

public interface IGwService
{
    public abstract boolean sendMO(ILog log, int cpID, String mobile, String longNo, String msg);

    public abstract boolean sendMTReport(ILog log, int cpID, int pdID, String mobile, String longNo, String msgID, String Report);

    public abstract boolean sendMTMsgID(ILog log, int cpID, long mtID, String mobile, String longNo, String msgID);

    public abstract IMT getMT(String data);

    public abstract IMT getMT(Map<?, ?> params);

    public abstract String RtnMT(boolean isSuccess);

    public abstract String RntMsgID(boolean isSuccess, String msgID);

    public abstract String getMsgID_Wait();

    public abstract boolean isAllowIP(String IP);
}
