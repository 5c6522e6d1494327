package com.briratec.app.android.datastructures;

/**
 * How a flavour handles the agreements screen: NONE never shows it, REQUIRE makes the user accept
 * the agreements before the main screen opens.
 */
public enum AgreementLevel {
    NONE,
    REQUIRE
}
