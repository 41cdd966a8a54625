/*
 * Stand-in for the maker's com.ibm.misc.HexDumpEncoder, which can't be had:
 * it hands on to the JDK's sun.security.util.HexDumpEncoder, which writes a hex dump.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
