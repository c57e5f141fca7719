/*
 * Declares three formatted logging calls; Log sends logErr and logHttp to sibling files.
 */
package com.meltavex.smsis;

public interface ILog
{
    public abstract void logErr(String rf, Object... args);

    public abstract void logHttp(String rf, Object... args);

    public abstract void log(String rf, Object... args);
}
