package com.briratec.app.android.datastructures;

/**
 * The look a flavour is built with (BuildConfig.UI_TYPE). ACER is the acer flavour's layout;
 * DEFAULT is the one every other flavour uses.
 */
public enum UiType {
    DEFAULT,
    ACER
}
