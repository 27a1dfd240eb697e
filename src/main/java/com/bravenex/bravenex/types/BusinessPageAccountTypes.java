/*
 * Integer codes for the two business page account kinds: real and legal.
 */
package com.bravenex.bravenex.types;

public class BusinessPageAccountTypes {
    public final static int REAL = 1;
    public final static int LEGAL = 2;
}
