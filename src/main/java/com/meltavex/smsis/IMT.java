/*
 * Read-only view of an MT record; unlike IMO, the mobile number here is a long.
 */
package com.meltavex.smsis;

public interface IMT
{
    public abstract int getGwID();

    public abstract long getMobile();

    public abstract String getLongNo();

    public abstract long getMtID();

    public abstract String getMsg();

    public abstract String getUrl();
}
