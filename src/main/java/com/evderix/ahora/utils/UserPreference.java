/*
 * Reads and writes the session values as strings, plus one boolean login flag, in a single private
 * preferences file. Every accessor reopens that file through prefs, and each write is applied
 * asynchronously.
 */
package com.evderix.ahora.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Datos de la sesion guardados en SharedPreferences. Cada getter de texto devuelve "-1" cuando no
 * hay valor, que es lo que comparan quienes los llaman.
 */
public class UserPreference {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        return prefs(context).getString(key, "-1");
    }

    private static void set(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a set already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getTokenRudo(Context context) { return get(context, "token_rudo"); }

    public static void setTokenRudo(Context context, String value) { set(context, "token_rudo", value); }

    public static String getName(Context context) { return get(context, "name"); }

    public static void setName(Context context, String value) { set(context, "name", value); }

    public static String getKeyLive(Context context) { return get(context, "key_live"); }

    public static void setKeyLive(Context context, String value) { set(context, "key_live", value); }

    /**
     * rtmp and type_login have setters only; nothing in this class reads them back.
     */
    public static void setRTMP(Context context, String value) { set(context, "rtmp", value); }

    public static String getImage(Context context) { return get(context, "image"); }

    public static void setImage(Context context, String value) { set(context, "image", value); }

    public static String getEmail(Context context) { return get(context, "email"); }

    public static void setEmail(Context context, String value) { set(context, "email", value); }

    public static String getPass(Context context) { return get(context, "pass"); }

    public static void setPass(Context context, String value) { set(context, "pass", value); }

    public static String getRegId(Context context) { return get(context, "reg_id"); }

    public static void setRegId(Context context, String value) { set(context, "reg_id", value); }

    public static void setTypeLogin(Context context, String value) { set(context, "type_login", value); }

    /**
     * The login flag defaults to false and is separate from the stored strings, so saving a token
     * does not by itself mark the session as logged in.
     */
    public static boolean isLogin(Context context) {
        return prefs(context).getBoolean("login", false);
    }

    public static void setLogin(Context context, boolean value) {
        prefs(context).edit().putBoolean("login", value).apply();
    }

    public static void clearPreferences(Context context) {
        // Clearing removes every key, including the login flag, so afterwards isLogin returns
        // false and each text getter returns its default.
        prefs(context).edit().clear().apply();
    }
}
