package com.evderix.ahora.larix.preference;

import android.preference.PreferenceFragment;

/**
 * Base de las pantallas de ajustes (esqueleto).
 */
public abstract class PreferenceFragmentBase extends PreferenceFragment {

    public void enableAll(boolean enabled) {
    }

    public void updateAll() {
    }

    protected void updateSummary(String key) {
    }
}
