/*
 * Read-only view of an MO record: ids, numbers, message text and key; MO implements it with
 * setters.
 */
package com.meltavex.smsis;

public interface IMO
{
    public abstract int getCpID();

    public abstract int getPdID();

    public abstract long getMoID();

    public abstract String getLongNo();

    public abstract String getExtno();

    public abstract String getMobile();

    public abstract String getMsg();

    public abstract String getKey();
}
