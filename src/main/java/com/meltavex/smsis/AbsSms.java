/*
 * Base for outbound messages: it collects recipient numbers and message parts, declares the fields
 * that CPPDImpl signs and sends, and receives the outcome through setErrMsg or setMTID.
 */
package com.meltavex.smsis;

import java.util.List;
import java.util.Vector;

public abstract class AbsSms
{
    public static final long YMDHM_Normal = 0L;
    public static final long YMDHM_Realtime = 1L;

    private Vector<String> vsMobile = new Vector<String>();
    /**
     * Accepts only 1 to 19 ASCII digits; anything else throws RuntimeException and leaves the list
     * unchanged.
     */
    public final void addMobile(String mobile)
    {
        if(mobile.matches("\\d{1,19}") == false) throw new RuntimeException("mobile number error: " + mobile);
        vsMobile.add(mobile);
    }
    /**
     * Returns the live Vector rather than a copy, so callers see and can change the stored
     * numbers.
     */
    public final List<String> getMobiles() { return vsMobile; }

    private Vector<String> vsSmsPart = new Vector<String>();
    public final void addSmsPart(String part)
    {
        // Null parts are dropped silently, so they never reach the encoding step.
        if(part == null) return;
        vsSmsPart.add(part);
    }
    public final List<String> getSmsPart() { return vsSmsPart; }

    public abstract void setErrMsg(String err);
    public abstract void setMTID(List<IMsgID> vs);

    public abstract int getCPID();
    public abstract int getPDID();
    public abstract String getFrom();
    public abstract String getExtNo();
    public abstract long getYMDHM();

    public static interface IMsgID
    {
        long getMobile();
        long getMTID();
    }
}
