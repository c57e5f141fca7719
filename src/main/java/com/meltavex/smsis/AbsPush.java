/*
 * Message that also carries a URL, sent through CPPDImpl's SendPush.
 */
package com.meltavex.smsis;

public abstract class AbsPush extends AbsSms
{
    public abstract String getURL();
}
