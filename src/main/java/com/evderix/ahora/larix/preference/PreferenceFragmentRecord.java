/*
 * Builds the recording settings screen from prefs_record and keeps each entry's summary in step
 * with stored values. Below API 18 every entry is disabled and setup stops early. Otherwise
 * summaries are refreshed and the custom directory entry opens a directory picker. The picker
 * result goes to the hosting activity, and onResume reloads the directory summary from default
 * SharedPreferences. updateSummary handles the directory and snapshot format keys itself and
 * passes all other keys to the base class.
 */
package com.evderix.ahora.larix.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evderix.ahora.R;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public final class PreferenceFragmentRecord extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preference XML file
        addPreferencesFromResource(R.xml.prefs_record);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Recording settings are disabled below API level 18
            enableAll(false);
            // Returning here skips updateAll and the click handler, so no summary is refreshed on
            // these devices.
            return;
        }

        updateAll();

        Preference dirPref = findPreference(getString(R.string.pref_custom_dir_key));
        dirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent chooserIntent = new Intent(getActivity(), DirectoryChooserActivity.class);

                // The picker opens at the external storage root and proposes a new folder named
                // Rudo Records, which the user may rename. Read-only directories are refused.
                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .initialDirectory(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .newDirectoryName("Rudo Records")
                        .allowReadOnlyDirectory(false)
                        .allowNewDirectoryNameModification(true)
                        .build();

                chooserIntent.putExtra("config", config);
                // The picker is started through the activity, so the result with request code 0
                // reaches the activity's onActivityResult, not this fragment. Returning true marks
                // the click as handled.
                getActivity().startActivityForResult(chooserIntent, 0);
                return true;
            }
        });
        boolean isEnabled = false;
        // The directory entry stays clickable only when the API level is exactly 18; on every
        // higher level it is disabled.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isEnabled = true;
        }
        dirPref.setEnabled(isEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the shown path, e.g. after returning from the directory picker activity
        updateSummary(getString(R.string.pref_custom_dir_key));
    }

    @Override
    protected void updateSummary(String key) {
        if (key.equals(getString(R.string.pref_custom_dir_key))) {
            Preference dirPref = findPreference(key);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String path = sp.getString(getString(R.string.pref_custom_dir_key), null);
            // When no directory has been stored, the summary shows the default Movies/Rudo Records
            // path. Nothing is written back to preferences.
            if (path == null) {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Rudo Records");
                path = dir.getAbsolutePath();
            }
            dirPref.setSummary(path);
        } else {
            if (key.equals(getString(R.string.pref_snapshot_format_key))) {
                ListPreference format_list = (ListPreference) findPreference(getString(R.string.pref_snapshot_format_key));
                ListPreference quality_list = (ListPreference) findPreference(getString(R.string.pref_snapshot_quality_key));
                // Quality is disabled while PNG is the chosen format, and any other format value
                // enables it. The base class then sets the format summary.
                quality_list.setEnabled(!format_list.getValue().equals(getString(R.string.snapshot_png)));
            }
            super.updateSummary(key);
        }
    }

}
