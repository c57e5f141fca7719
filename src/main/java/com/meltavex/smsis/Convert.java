/*
 * Static string helpers for the messaging code: UTF-8 Base64, a variant that maps '+' to '.' and
 * '=' to ',', extraction of text between markers, and uppercase hex MD5. Several of them return
 * null instead of throwing on null input or on failure.
 */
package com.meltavex.smsis;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Convert
{
    private static byte[] toByte(String strIn)
    {
        // Falls back to the platform default charset only if UTF-8 encoding throws.
        try { return strIn.getBytes(CHAR_SET); }
        catch(Exception e) {
            return strIn.getBytes();
        }
    }
    private static final String CHAR_SET = "UTF-8";

    public static String Base64Encode(String strIn)
    {
        if(strIn == null) return null;
        return Base64Encode(toByte(strIn));
    }

    public static String Base64Encode(byte[] bts)
    {
        if(bts == null) return null;
        return new String(Base64.encode(bts));
    }

    public static String Base64Decode(String strIn, String charset)
    {
        if(strIn == null) return null;
        try {
            byte[] b = Base64.decode(toByte(strIn));
            // An unknown charset or a decoding error gives null through the catch below.
            return new String(b, charset);
        }
        catch(Exception e) {
            return null;
        }
    }

    public static byte[] Base64Decode(String strIn)
    {
        if (strIn == null) return null;
        try {
            return Base64.decode(toByte(strIn));
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Returns the text between the first begin marker and the next end marker after it; a null
     * marker means the start or end of the string. For example, Part("<a>x</a>", "<a>", "</a>")
     * gives "x", and a missing marker gives null.
     */
    public static String Part(String body, String begin, String end)
    {
        if(body == null) return null;

        int iB = 0;
        int iE = body.length();
        if(begin != null) {
            iB = body.indexOf(begin);
            if(iB < 0) return null;
            else
                iB += begin.length();
        }
        if(end != null) {
            iE = body.indexOf(end, iB);
            if(iB < 0 || iE < 0) return null;
        }
        return body.substring(iB, iE);
    }

    /**
     * Removing '+' and '=' keeps the result free of characters that have meaning in query strings;
     * line breaks are dropped as well. MsBase64Decode reverses the two swaps.
     */
    public static String MsBase64(String in)
    {
        in = Convert.Base64Encode(in);
        in = in.replaceAll("\\+", ".");
        in = in.replaceAll("\\=", ",");
        in = in.replaceAll("[\r\n]", "");
        return in;
    }

    public static String MsBase64(byte[] bts)
    {
        String in = Convert.Base64Encode(bts);
        in = in.replaceAll("\\+", ".");
        in = in.replaceAll("\\=", ",");
        in = in.replaceAll("[\r\n]", "");
        return in;
    }

    /**
     * Reverses the swaps, then decodes as UTF-8; a failed decode returns null.
     */
    public static String MsBase64Decode(String in)
    {
        in = in.replaceAll("\\.", "+");
        in = in.replaceAll(",", "=");
        in = Convert.Base64Decode(in, CHAR_SET);
        return in;
    }

    public static String MD5(String strIn)
    {
        return MD5(strIn, CHAR_SET);
    }

    public static String MD5(String strIn, String charset)
    {
        try {
            byte[] md5Bytes = md5Encode(strIn.getBytes(charset));
            StringBuffer hexValue = new StringBuffer();
            // Bytes below 16 get a leading zero so that each byte yields two hex digits, e.g. 0x0a
            // becomes "0a", for 32 characters in total.
            for (int i = 0; i < md5Bytes.length; i++) {
                int val = md5Bytes[i] & 0xff;
                if (val < 16)
                    hexValue.append("0");
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString().toUpperCase();
        }
        catch(Exception ex) {
            // A failure yields null, which keyEquals treats as a mismatch.
            return null;
        }
    }

    public static byte[] md5Encode(byte[] bts)
    {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(bts);
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
