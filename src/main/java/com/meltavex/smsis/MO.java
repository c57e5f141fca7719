/*
 * Mutable holder for one MO record. It implements IMO with a plain getter per field and a
 * lowercase-named setter for each, plus a deprecated subID pair outside the interface.
 */
package com.meltavex.smsis;

public class MO implements IMO
{
    /**
     * Not part of IMO; only the deprecated accessors read and write it.
     */
    @Deprecated
    private int subID;
    
    private int cpID;
    private int pdID;
    private long moID;
    private String mobile;
    private String longNo;
    private String msg;
    private String key;
    private String extno;

    @Deprecated
    public int getSubID()
    {
        return subID;
    }
    
    @Deprecated
    public void setSubID(int subID)
    {
        this.subID = subID;
    }
    
    @Override
    public int getCpID()
    {
        return cpID;
    }

    /**
     * No setter here checks its value; null strings are stored as given.
     */
    public void setcpid(int cpID)
    {
        this.cpID = cpID;
    }

    @Override
    public int getPdID()
    {
        return pdID;
    }

    public void setpdid(int pdID)
    {
        this.pdID = pdID;
    }
    
    @Override
    public long getMoID()
    {
        return moID;
    }

    /**
     * Sets moID, the value getMoID returns.
     */
    public void setupid(long moID)
    {
        this.moID = moID;
    }

    @Override
    public String getLongNo()
    {
        return longNo;
    }

    public void setlongno(String longNo)
    {
        this.longNo = longNo;
    }
    
    @Override
    public String getExtno()
    {
        return extno;
    }

    public void setextno(String extno)
    {
        this.extno = extno;
    }

    @Override
    public String getMobile()
    {
        return mobile;
    }

    /**
     * Stored as a String here, while IMT and IMTRpt return the mobile number as a long.
     */
    public void setmobile(String mobile)
    {
        this.mobile = mobile;
    }

    @Override
    public String getMsg()
    {
        return msg;
    }

    public void setmsg(String msg)
    {
        this.msg = msg;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    public void setkey(String key)
    {
        this.key = key;
    }
}
