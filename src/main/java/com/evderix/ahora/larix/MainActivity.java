package com.evderix.ahora.larix;

/**
 * Pantalla de transmision en vivo (esqueleto).
 */
public class MainActivity extends MainActivityBase {

    @Override
    public void record() {
    }

    @Override
    public void stop() {
    }
}
