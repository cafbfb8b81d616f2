package com.evderix.ahora.activities;

import android.app.Activity;

/**
 * Reproduce el video de la url recibida en el extra "url" (esqueleto).
 */
public class PlayerActivity extends Activity {
}
