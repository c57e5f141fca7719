package com.meltavex.smsis;

/**
 * The Base64 codec that Convert calls; the work is done by java.util.Base64. decode throws
 * IllegalArgumentException for text that is not Base64.
 */
public class Base64
{
    public static byte[] encode(byte[] bts)
    {
        return java.util.Base64.getEncoder().encode(bts);
    }

    public static byte[] decode(byte[] bts)
    {
        return java.util.Base64.getDecoder().decode(bts);
    }
}
