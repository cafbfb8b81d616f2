package com.evderix.ahora.utils;

/**
 * Registro para notificaciones push: lo que avisa el registro a quien lo pidió.
 */
public class GCM {

    public interface GCMRegisterListener {
        void onRegisterCompleted(boolean newRegister, String registerId);

        void onError(String error);
    }
}
