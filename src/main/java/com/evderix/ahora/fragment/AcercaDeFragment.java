/*
 * Builds the fragment's view in code as a single centered custom text view showing two string
 * resources, the app name and the version, on separate lines; no layout is inflated and the
 * container is not used.
 */
package com.evderix.ahora.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evderix.ahora.R;
import com.evderix.ahora.view.TextViewCustom;

/**
 * Pantalla "Acerca de" del menu: nombre y version de la aplicacion.
 */
public class AcercaDeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextViewCustom about = new TextViewCustom(getActivity());
        about.setGravity(Gravity.CENTER);
        about.setText(getString(R.string.app_name) + "\n" + getString(R.string.app_version));
        return about;
    }
}
