/*
 * Integer codes 1 to 4, each naming one company type.
 */
package com.bravenex.bravenex.types;

public class CompanyTypes {
    public static final int COMPANY_TYPE_KHAS=1;
    public static final int COMPANY_TYPE_AMM=2;
    public static final int COMPANY_TYPE_MAHDUD=3;
    public static final int COMPANY_TYPE_TAAVONI=4;
}
