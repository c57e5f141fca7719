/*
 * Logs one line through log and one through logHttp, then checks that each ends its own dated
 * file, stamped with the time and this test's file and line.
 */
package com.meltavex.smsis;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

// Not named LogTest: Log.locate passes over every stack line holding "com.meltavex.smsis.Log".
public class FileLogTest
{
    private static String lastLine(String type) throws Exception
    {
        // The name is built from the type with the space of "file test" dropped, the date from
        // Log.YMD, and the 7 given to getLog.
        List<String> ls = Files.readAllLines(Paths.get(String.format("log/%s_%s_7.log", type, Log.YMD())), StandardCharsets.UTF_8);
        return ls.get(ls.size() - 1);
    }

    @Test
    public void logAndLogHttpWriteTheCallersLocationIntoTheirFiles() throws Exception
    {
        ILog log = Log.getLog("file test", 7);
        log.log("MO %s", "短信");
        assertTrue(lastLine("filetest").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\(FileLogTest\\.java:\\d+\\) MO 短信"));
        log.logHttp("100%");
        assertTrue(lastLine("filetestHttp").matches(".*\\(FileLogTest\\.java:\\d+\\) 100%"));
    }
}
