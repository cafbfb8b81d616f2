package com.evderix.ahora.larix;

/**
 * Estadisticas de una conexion activa, actualizadas cada segundo por MainActivityBase.
 */
public class ConnectionStatistics {
    public long startTime;
    public long prevTime;
    public long prevBytes;
    public long bps;
    public long duration;
    public long audioPacketsLost;
    public long videoPacketsLost;
    public int color;
}
