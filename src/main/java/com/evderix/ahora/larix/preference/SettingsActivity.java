package com.evderix.ahora.larix.preference;

import android.app.Activity;

/**
 * Ajustes de video y grabacion (esqueleto).
 */
public class SettingsActivity extends Activity {
}
