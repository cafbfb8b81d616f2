package com.evderix.ahora.fragment;

import android.support.v4.app.Fragment;

/**
 * Pantalla "Acerca de" del menu (esqueleto).
 */
public class AcercaDeFragment extends Fragment {
}
