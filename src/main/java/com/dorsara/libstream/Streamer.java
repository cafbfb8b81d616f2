package com.dorsara.libstream;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.channels.Selector;

public class Streamer implements ConnectionHost {

    public interface Listener {
        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status);

        void onRecordStateChanged(RECORD_STATE state);

        Handler getHandler();
    }

    public interface AudioCallback {
        void onAudioDelivered(int type, byte[] buffer, int length, int channels, int sampleRate, int bitPerSample);
    }

    public enum CAPTURE_STATE {STARTED, STOPPED, FAILED, ENCODER_FAIL}

    public enum CONNECTION_STATE {INITIALIZED, CONNECTED, RECORD, DISCONNECTED}

    public enum STATUS {SUCCESS, CONN_FAIL, AUTH_FAIL}

    public enum RECORD_STATE {STARTED, STOPPED, FAILED}

    public enum MODE {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}

    public enum AUTH {DEFAULT}

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private Selector selector;

    public Streamer(Context context, AudioConfig audioConfig, String cameraId, Size videoSize, int videoBitRate,
                    int fps, int keyFrameInterval, Listener listener, SurfaceHolder preview) {
    }

    public void setAudioCallback(AudioCallback callback) {
    }

    public void startAudioCapture() {
    }

    public void startVideoCapture() {
    }

    public void stopAudioCapture() {
    }

    public void stopVideoCapture() {
    }

    public int createConnection(ConnectionConfig config) {
        return -1;
    }

    public int createConnection(SrtConfig config) {
        return -1;
    }

    public void releaseConnection(int connectionId) {
    }

    public long getBytesSent(int connectionId) {
        return 0;
    }

    public long getAudioPacketsLost(int connectionId) {
        return 0;
    }

    public long getVideoPacketsLost(int connectionId) {
        return 0;
    }

    public double getFps() {
        return 0;
    }

    public void setSilence(boolean silence) {
    }

    public void toggleTorch() {
    }

    public boolean startRecord(File file) {
        return false;
    }

    public void stopRecord() {
    }

    public void release() {
    }

    @Override
    public int getSendBufferSize() {
        return 0;
    }

    @Override
    public Selector getSelector() {
        return selector;
    }

    @Override
    public void onConnectionStateChanged(int id, CONNECTION_STATE state, STATUS status) {
    }
}
