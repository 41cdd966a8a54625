/*
 * Stand-in for the maker's com.ibm.security.util.AlgorithmDecomposer, which can't be had:
 * it hands on to the JDK's sun.security.util.AlgorithmDecomposer, which splits an algorithm
 * name into the names that algorithm constraints check.
 */
package com.ibm.security.util;

public class AlgorithmDecomposer extends sun.security.util.AlgorithmDecomposer {
}
