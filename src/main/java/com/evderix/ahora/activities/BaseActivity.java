package com.evderix.ahora.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Actividad base: al crearse llama a initApp, que cada pantalla implementa.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initApp();
    }

    public abstract void initApp();
}
