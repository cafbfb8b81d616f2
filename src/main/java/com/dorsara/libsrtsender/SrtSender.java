/*
 * Exposes a native SRT sending library to Java: the static block loads three shared libraries, and
 * each instance method forwards to native code, most of them keyed by a caller-chosen thread id.
 * Startup, cleanup, register and unregister are synchronized on the instance, while socket,
 * connect, close and the frame-sending calls are not.
 */
package com.dorsara.libsrtsender;

@SuppressWarnings("unused")
public class SrtSender {

    public native int srtConnect(int threadId, String ipAddress, int port);
    public native int srtClose(int threadId);
    public native int srtSocket(int listen, boolean blocking, String outgoingPort,
                                int mss, int srtLatency, int connectTimeout);
    public synchronized native int srtStartup();
    public synchronized native int srtCleanup();
    public synchronized native void register(int threadId);
    public synchronized native void unregister(int threadId);

    public native int sendPatPmt(int threadId, boolean withAudio, boolean withVideo);

    public native int sendAvcFrame(int threadId, byte[] buffer, long timestamp,
                                 int streamNumber, byte[] keyFrame, boolean flush);

    public native int sendAacFrame(int threadId, int type, int channelCount, int sampleRate,
                                 long timestamp, int streamNumber, byte[] buffer, boolean flush);

    /**
     * Sentinel value that callers can compare the int results against.
     */
    public static final int SRT_ERROR = -1;

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("srt");
        System.loadLibrary("srtsender");
    }
}
