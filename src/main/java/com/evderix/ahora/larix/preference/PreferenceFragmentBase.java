/*
 * Keeps each preference's summary showing its current value: list preferences show their chosen
 * label and text preferences show their text, while other kinds keep their summary. updateAll
 * refreshes the screen's top-level preferences at once. Between onResume and onPause the fragment
 * listens for changes and refreshes only the key that changed.
 */
package com.evderix.ahora.larix.preference;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Base de las pantallas de ajustes: el resumen de cada preferencia muestra su valor y se actualiza
 * cuando el valor cambia.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public void enableAll(boolean enabled) {
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setEnabled(enabled);
        }
    }

    public void updateAll() {
        PreferenceScreen screen = getPreferenceScreen();
        // Only the screen's direct children are visited, so a preference inside a category gets no
        // summary from this loop.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            updateSummary(screen.getPreference(i).getKey());
        }
    }

    protected void updateSummary(String key) {
        Preference preference = findPreference(key);
        // A ListPreference with no selected value has a null entry, which leaves its summary
        // blank.
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(((EditTextPreference) preference).getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops change callbacks while the fragment is off
        // screen; this pairs with the registration in onResume.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    // Las dos pantallas comparten las preferencias: cada una atiende solo las suyas.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null && findPreference(key) != null) {
            updateSummary(key);
        }
    }
}
