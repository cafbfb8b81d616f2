package com.evderix.ahora.larix;

/**
 * Stand-in: la pantalla en vivo con captura camera2. Esa captura no se reconstruye: la
 * pantalla corre por la misma captura que MainActivity (camara antigua y
 * MediaCodec a traves del Streamer).
 */
public class MainActivityCamera2 extends MainActivity {
}
