/*
 * Integer codes 1 to 5 for the states of a business page request, from requested through confirmed
 * or rejected for good.
 */
package com.bravenex.bravenex.types;

public class BusinessPageRequestTypes {
    private static final int BUSINESS_PAGE_REQUEST_REQUESTED=1;
    private static final int BUSINESS_PAGE_REQUEST_RE_REQUESTED=2;
    private static final int BUSINESS_PAGE_REQUEST_REJECTED=3;
    private static final int BUSINESS_PAGE_REQUEST_CONFIRMED=4;
    private static final int BUSINESS_PAGE_REQUEST_REJECTED_FOR_EVER=5;
}
