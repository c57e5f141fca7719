/*
 * Result of CPPDImpl's prefix lookup; Unknown when a prefix has no entry.
 */
package com.meltavex.smsis;

public enum Carrier
{
    Unknown,
    CM,
    CU,
    CT,
}
