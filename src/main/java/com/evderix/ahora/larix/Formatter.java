/*
 * Formats durations as hh:mm:ss, and rates or byte counts with scaled units, using the locale
 * given at construction for digits and the decimal separator.
 */
package com.evderix.ahora.larix;

import java.util.Locale;

/**
 * Textos de tiempo, ancho de banda y trafico segun el idioma del equipo.
 */
public class Formatter {
    private final Locale mLocale;

    public Formatter(Locale locale) {
        mLocale = locale;
    }

    public String timeToString(long seconds) {
        return String.format(mLocale, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public String bandwidthToString(long bps) {
        return withUnit(bps, 1000, "bps", "Kbps", "Mbps", "Gbps");
    }

    public String trafficToString(long bytes) {
        return withUnit(bytes, 1024, "B", "KB", "MB", "GB");
    }

    private String withUnit(double value, int base, String... units) {
        int i = 0;
        // Divides by the base until the value drops below it or the last unit is reached. Example:
        // 1536000 bytes with base 1024 becomes 1500 and then about 1.46, giving "1.5 MB".
        while (value >= base && i < units.length - 1) {
            value /= base;
            i++;
        }
        return String.format(mLocale, i == 0 ? "%.0f %s" : "%.1f %s", value, units[i]);
    }
}
