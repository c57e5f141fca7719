/*
 * Writes timestamped lines, each tagged with where it was called from, to per-day files in a "log"
 * directory under the working directory. getLog keeps one Log per type and id, so every caller
 * with the same pair shares one instance and one file. Each log call first checks whether the day
 * has changed and rolls the file if so. It then appends Now(), the caller position from locate and
 * the formatted message. logErr and logHttp write to sibling logs whose type carries a suffix.
 */
package com.meltavex.smsis;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;

public class Log implements ILog
{
    /**
     * Packs the local date as year × 10000 + month × 100 + day. Calendar months count from 0,
     * hence the +1. A later day always gives a larger number, and setLogFileLog relies on that.
     */
    public static int YMD()
    {
        Calendar c = Calendar.getInstance();
        int ymd = c.get(Calendar.YEAR);
        ymd = ymd * 100 + c.get(Calendar.MONTH) + 1;
        ymd = ymd * 100 + c.get(Calendar.DAY_OF_MONTH);
        return ymd;
    }

    /**
     * Zero-pads each field to a fixed width, giving yyyy-MM-dd HH:mm:ss.SSS in local time;
     * milliseconds pad to three digits, so 5 becomes "005" and 42 becomes "042".
     */
    public static String Now()
    {
        Calendar c = Calendar.getInstance();
        String sf = "%s-%s-%s %s:%s:%s.%s";
        String Y = String.valueOf(c.get(Calendar.YEAR));
        String M = String.valueOf(c.get(Calendar.MONTH) + 1);
        if(M.length() == 1)
        {
            M = String.format("0%s", M);
        }
        String D = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        if(D.length() == 1)
        {
            D = String.format("0%s", D);
        }
        String h = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        if(h.length() == 1)
        {
            h = String.format("0%s", h);
        }
        String m = String.valueOf(c.get(Calendar.MINUTE));
        if(m.length() == 1)
        {
            m = String.format("0%s", m);
        }
        String s = String.valueOf(c.get(Calendar.SECOND));
        if(s.length() == 1)
        {
            s = String.format("0%s", s);
        }
        String ms = String.valueOf(c.get(Calendar.MILLISECOND));
        if(ms.length() == 1)
        {
            ms = String.format("00%s", ms);
        }
        else if(ms.length() == 2)
        {
            ms = String.format("0%s", ms);
        }
        sf = String.format(sf, Y, M, D, h, m, s, ms);
        return sf;
    }

    /**
     * Prints a new exception's stack trace and scans its lines. It skips the first line (it
     * contains "Exception"), frames of Log and frames containing esc, then returns the
     * parenthesised part of the first frame left, such as "(File.java:N)". Returns "" when that
     * frame has no parentheses. For calls made through HttpClientLite.debug, the frame found is
     * that debug method. When esc is the very same literal string object, compared by reference,
     * the whole frame line is returned.
     */
    public static String locate(String esc)
    {
        StringWriter sw = new StringWriter();
        new Exception().printStackTrace(new PrintWriter(sw));
        StringTokenizer st = new StringTokenizer(sw.toString(), "\n");
        while(st.hasMoreTokens())
        {
            String str = st.nextToken();
            if(str.indexOf("Exception") != -1)
            {
                continue;
            }

            if(str.indexOf(Log.class.getName()) != -1)
            {
                continue;
            }

            if(esc != null)
            {
                if(str.indexOf(esc) != -1)
                {
                    continue;
                }
            }

            if(esc == "!@*#~^?'/\"")
            {
                return str;
            }
            int i = str.indexOf('(');
            int j = str.indexOf(')');
            if(i != -1 && j != -1)
            {
                return str.substring(i, j + 1);
            }
            break;
        }
        return "";
    }

    /**
     * Day number of the open file; 0 forces an open on the next line.
     */
    private int LogYMD = 0;
    private long ID = 0;
    private String Type;
    /**
     * Null until a file has been opened; a write without a file throws inside log, which catches
     * the error and prints it.
     */
    private RandomAccessFile raf = null;

    /**
     * Opens a new file only when the day number increases, so logs roll over daily, and closes the
     * old file first. A failed open is tried again on the next line. Writes go to the end of any
     * existing content.
     */
    private void setLogFileLog()
    {
        int thisYMD = YMD();
        if(thisYMD > LogYMD)
        {
            LogYMD = thisYMD;
            if(raf != null)
            {
                try
                {
                    raf.close();
                }
                catch(Exception ex)
                {
                }
            }

            // Example: type "Http" and id 0 on day number N give log/Http_N_0.log.
            String fileName = String.format("log/%s_%s_%s.log", Type, LogYMD, ID);
            File d = new File("log");
            if(!d.exists())
            {
                d.mkdir();
            }
            try
            {
                File f = new File(fileName);
                raf = new RandomAccessFile(f, "rw");
                if(f.length() > 0)
                {
                    raf.seek(f.length());
                }
            }
            catch(Exception e)
            {
                LogYMD = 0;
                e.printStackTrace();
            }
        }
    }

    private Log(String type, long id)
    {
        this.Type = type;
        this.ID = id;
    }

    /**
     * With no arguments, rf is written as it is, so a '%' in it needs no escaping; with arguments,
     * it is a String.format pattern. Each line is UTF-8 and ends with CRLF.
     */
    public void log(String rf, Object... args)
    {
        setLogFileLog();
        try
        {
            if(args.length == 0)
            {
                raf.write(String.format("%s%s %s\r\n", Now(), locate(null), rf).getBytes("UTF8"));
            }
            else
            {
                raf.write(String.format("%s%s %s\r\n", Now(), locate(null), String.format(rf, args)).getBytes("UTF8"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Written like log, into the log of the same id whose type has "Err" appended.
     */
    public void logErr(String rf, Object... args)
    {
        getLog(Type + "Err", ID).log(rf, args);
    }

    /**
     * Written like log, into the log of the same id whose type has "Http" appended.
     */
    public void logHttp(String rf, Object... args)
    {
        getLog(Type + "Http", ID).log(rf, args);
    }

    /**
     * Every Log, keyed by "type.id"; entries are never removed, so each file has a single writer
     * object.
     */
    private static HashMap<String, Log> hmsLog = new HashMap<String, Log>();

    /**
     * Synchronized so a key never gets two Log objects. Whitespace is removed from the type, and a
     * null or blank type becomes "unknown": " a b " with id 3 gives the key "ab.3".
     */
    public static synchronized Log getLog(String type, long logid)
    {
        if(type == null)
        {
            type = "unknown";
        }
        else
        {
            type = type.replaceAll("\\s+", "");
        }
        if(type.length() == 0)
        {
            type = "unknown";
        }
        String key = String.format("%s.%s",type, logid);
        Log log = hmsLog.get(key);
        if(log == null)
        {
            log = new Log(type, logid);
            hmsLog.put(key, log);
        }
        return log;
    }
}
