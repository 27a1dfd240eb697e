/*
 * Names three image kinds used for a legal business page account.
 */
package com.bravenex.bravenex.types;

public enum BusinessPageLegalAccountImageTypes {
    SIGNATURE_NATIONAL_CARD_IMAGE, FOUNDED_AD_IMAGE, BRAND_REGISTRATION_IMAGE
}
