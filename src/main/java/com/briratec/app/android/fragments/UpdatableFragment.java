package com.briratec.app.android.fragments;

import android.os.Bundle;

/**
 * A fragment that is reused when it is switched to again, and takes the new arguments instead of
 * being recreated.
 */
public interface UpdatableFragment {
    /**
     * Called instead of recreating the fragment; apply the bundle as its new arguments.
     */
    void setNewArguments(Bundle arguments);
}
