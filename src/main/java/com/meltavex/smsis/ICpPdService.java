/*
 * Declares methods that build IMO and IMTRpt objects from a raw string or a parameter map, check
 * each against a key, send AbsSms and AbsPush objects, build reply strings from a success flag and
 * test an IP string.
 */
package com.meltavex.smsis;

import java.util.Map;

public interface ICpPdService
{
    public abstract Carrier getCarrier(long moID);

    public abstract IMO getMO(String data);

    public abstract IMO getMO(Map<?, ?> params);

    public abstract boolean checkKey(IMO mo, String pdKey);

    public abstract IMTRpt getMTRpt(String data);

    public abstract IMTRpt getMTRpt(Map<?, ?> params);

    public abstract boolean checkKey(IMTRpt mtRpt, String pdKey);

    public abstract boolean SendSMS(AbsSms sms, String type);

    public abstract boolean SendPush(AbsPush push, String key);

    public abstract String RtnMO(boolean isSuccess);

    public abstract String RtnMTRpt(boolean isSuccess);

    public abstract boolean isAllowIP(String IP);
}
