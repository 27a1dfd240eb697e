/*
 * Names two image kinds used for a real business page account.
 */
package com.bravenex.bravenex.types;

public enum BusinessPageRealAccountImageTypes {
    NATIONAL_CARD_IMAGE, BUSINESS_LICENSE_IMAGE
}
