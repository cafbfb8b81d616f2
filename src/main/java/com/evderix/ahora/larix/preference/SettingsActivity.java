/*
 * Builds its layout in code: a vertical LinearLayout holds two frames with ids 1 and 2, and the
 * video and record preference fragments are placed into them.
 */
package com.evderix.ahora.larix.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evderix.ahora.R;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

/**
 * Ajustes de video y grabacion: las dos pantallas, una debajo de la otra. Guarda la carpeta que
 * devuelve el selector de directorios, pedido con el codigo 0 desde la pantalla de grabacion.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int id = 1; id <= 2; id++) {
            FrameLayout frame = new FrameLayout(this);
            frame.setId(id);
            // A height of 0 with a weight of 1 splits the vertical space evenly between the two
            // frames.
            layout.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(layout);
        // The fragments are added only on a fresh start, because after recreation the fragment
        // manager restores them into the frames. That restore depends on the frame ids staying the
        // same.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(1, new PreferenceFragmentVideo())
                    .add(2, new PreferenceFragmentRecord()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled chooser, leaves the stored folder unchanged.
        if (requestCode == 0 && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.pref_custom_dir_key),
                    data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR)).apply();
        }
    }
}
