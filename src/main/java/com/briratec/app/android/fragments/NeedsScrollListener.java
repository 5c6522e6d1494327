package com.briratec.app.android.fragments;

/**
 * Implemented by a screen whose child (such as the web banner) may ask it to scroll back to the
 * top.
 */
public interface NeedsScrollListener {
    void scrollUp();
}
