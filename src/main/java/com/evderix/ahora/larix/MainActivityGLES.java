package com.evderix.ahora.larix;

/**
 * Stand-in: la pantalla en vivo con render OpenGL ES. Ese render no se reconstruye: la
 * pantalla corre por la misma captura que MainActivity (camara antigua y
 * MediaCodec a traves del Streamer).
 */
public class MainActivityGLES extends MainActivity {
}
