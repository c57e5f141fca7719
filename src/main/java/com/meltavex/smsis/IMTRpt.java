/*
 * Read-only view of an MT report with ids, state, text and time; the mobile and long numbers are
 * longs, while extno and the key are strings.
 */
package com.meltavex.smsis;

public interface IMTRpt
{
    public abstract int getCpID();
    
    public abstract int getPdID();
    
    public abstract int getRepState();

    public abstract long getMtID();

    public abstract long getMobile();

    public abstract long getLongNo();

    public abstract String getExtno();

    public abstract String getRepText();

    public abstract long getRepTime();

    public abstract String getKey();
}
