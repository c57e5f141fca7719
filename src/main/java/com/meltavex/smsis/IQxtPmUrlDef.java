/*
 * Declares five getters that return URL strings, and an IP check that takes an address string.
 */
package com.meltavex.smsis;

public interface IQxtPmUrlDef
{
    public abstract String getMoUrl();

    public abstract String getMtReportUrl();

    public abstract String getMtMsgIdUrl();

    public abstract String getCpMtUrl();

    public abstract String getCarrierUrl();

    public abstract boolean isAllowIP(String IP);
}
