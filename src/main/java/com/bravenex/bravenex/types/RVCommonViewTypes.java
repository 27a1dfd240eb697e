/*
 * Negative view type codes for a list's loading and error rows.
 */
package com.bravenex.bravenex.types;

public class RVCommonViewTypes {
    public static final int IS_LOADING=-1;
    public static final int IN_ERROR=-2;
}
