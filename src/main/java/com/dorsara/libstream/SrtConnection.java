/*
 * Streams the encoded audio and video to an SRT listener as MPEG-TS on a thread of its own, which
 * the Streamer's selector thread starts through connect. That thread opens and connects the
 * socket, sends the PAT and PMT, then takes frames from a queue that onAudioFrame and onVideoFrame
 * fill on the selector thread. The volatile sending and released flags are the only state the two
 * threads share besides the queue and the byte count. Any exit from sending closes the socket, and
 * DISCONNECTED is reported unless release ended it.
 */
package com.dorsara.libstream;

import android.util.Log;

import com.dorsara.libsrtsender.SrtSender;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the stream as MPEG-TS to an SRT listener through SrtSender. Its socket blocks, so it
 * connects and sends on a thread of its own; frames wait for it in a queue, and a frame that finds
 * the queue full is dropped and counted lost through the gap in frame numbers.
 */
class SrtConnection extends BaseConnection {
    private static final String TAG = "SrtConnection";
    /**
     * Given to srtSocket together with the configured latency.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * The MPEG-4 audio object type of AAC LC, passed as the profile with every audio frame.
     */
    private static final int AAC_LC = 2;

    private final Streamer streamer;
    private final int id;
    private final SrtConfig config;
    private final SrtSender sender = new SrtSender();
    private final BlockingQueue<Frame> queue = new ArrayBlockingQueue<>(256);
    /**
     * Becomes true only once the PAT and PMT have gone out, so no frame is queued before them;
     * until then offer drops frames without a log line.
     */
    private volatile boolean sending;
    /**
     * Written by release on the selector thread and read by the sending thread, which stops within
     * one poll.
     */
    private volatile boolean released;
    private volatile long bytesSent;
    /** Per stream, audio [0] and video [1]: frames sent, frames lost and the last frame number. */
    private final long[] packets = new long[2];
    private final long[] lost = new long[2];
    private final long[] last = new long[2];

    SrtConnection(Streamer streamer, int id, SrtConfig config) {
        this.streamer = streamer;
        this.id = id;
        this.config = config;
    }

    void connect() {
        // connect runs as a posted task on the selector thread, so the blocking connect and sends
        // happen here rather than stalling that thread.
        new Thread(this::run, TAG).start();
    }

    private void run() {
        streamer.onConnectionStateChanged(id, Streamer.CONNECTION_STATE.INITIALIZED, Streamer.STATUS.SUCCESS);
        sender.srtStartup();
        // Any SRT_ERROR along the way skips the remaining steps and falls through to the close and
        // cleanup below.
        int socket = sender.srtSocket(0, true, null, 0, config.latency, CONNECT_TIMEOUT);
        if (socket != SrtSender.SRT_ERROR) {
            sender.register(socket);
            if (sender.srtConnect(socket, config.host, config.port) != SrtSender.SRT_ERROR) {
                streamer.onConnectionStateChanged(id, Streamer.CONNECTION_STATE.CONNECTED, Streamer.STATUS.SUCCESS);
                // Audio is declared unless the mode is VIDEO_ONLY, and video unless it is
                // AUDIO_ONLY.
                int sent = sender.sendPatPmt(socket, config.mode != Streamer.MODE.VIDEO_ONLY, config.mode != Streamer.MODE.AUDIO_ONLY);
                if (sent != SrtSender.SRT_ERROR) {
                    bytesSent += sent;
                    sending = true;
                    streamer.onConnectionStateChanged(id, Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
                    send(socket);
                }
            }
            // Reached whether the connect, the PAT and PMT or a send failed, or release ended the
            // loop.
            sender.srtClose(socket);
            sender.unregister(socket);
        }
        sender.srtCleanup();
        sending = false;
        // A release ends quietly; every other exit reports CONN_FAIL.
        if (!released) {
            streamer.onConnectionStateChanged(id, Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.CONN_FAIL);
        }
    }

    // Sends the queued frames until released or a send fails; a message goes out at once when no
    // other frame waits.
    private void send(int socket) {
        try {
            while (!released) {
                // The 100 ms wait lets the loop see released even while no frames arrive.
                Frame frame = queue.poll(100, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    continue;
                }
                boolean flush = queue.isEmpty();
                int sent;
                if (frame.video) {
                    // Read into locals once because the encoder thread may replace the volatile
                    // fields between the check and the copies.
                    byte[] sps = streamer.sps;
                    byte[] pps = streamer.pps;
                    byte[] keyFrame = null;
                    if (frame.keyFrame && sps != null && pps != null) {
                        // Builds two Annex B start codes, 00 00 00 01, each followed by a
                        // parameter set. With an SPS of 10 bytes and a PPS of 4, the array is 22
                        // bytes: the start codes sit at 0..3 and 14..17, and the PPS at 18.
                        keyFrame = new byte[8 + sps.length + pps.length];
                        keyFrame[3] = 1;
                        System.arraycopy(sps, 0, keyFrame, 4, sps.length);
                        keyFrame[7 + sps.length] = 1;
                        System.arraycopy(pps, 0, keyFrame, 8 + sps.length, pps.length);
                    }
                    sent = sender.sendAvcFrame(socket, frame.data, frame.pts, 0, keyFrame, flush);
                } else {
                    AudioConfig audio = streamer.audioConfig;
                    sent = sender.sendAacFrame(socket, AAC_LC, audio.channelCount, audio.sampleRate, frame.pts, 0, frame.data, flush);
                }
                // A failed send ends the loop, and run then closes the socket and reports
                // DISCONNECTED.
                if (sent == SrtSender.SRT_ERROR) {
                    return;
                }
                bytesSent += sent;
                int stream = frame.video ? 1 : 0;
                // The first frame of each stream counts nothing lost. After that, a jump from 5 to
                // 8 adds 2, and a number that goes backwards adds 0.
                if (packets[stream]++ > 0) {
                    lost[stream] += Math.max(0, frame.getTimestamp() - last[stream] - 1);
                }
                last[stream] = frame.getTimestamp();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void offer(Frame frame, Streamer.MODE skipped) {
        // A frame is dropped when sending hasn't begun or has ended, when the mode leaves its
        // stream out, or when all 256 queue slots are taken; only the last case is logged, and it
        // later shows as a gap in frame numbers.
        if (sending && config.mode != skipped && !queue.offer(frame)) {
            Log.w(TAG, "frame dropped");
        }
    }

    @Override
    void onAudioFrame(Frame frame) {
        offer(frame, Streamer.MODE.VIDEO_ONLY);
    }

    @Override
    void onVideoFrame(Frame frame) {
        offer(frame, Streamer.MODE.AUDIO_ONLY);
    }

    @Override
    void release() {
        // Only sets the flag; the sending thread closes the socket itself.
        released = true;
    }

    @Override
    long getBytesSent() {
        return bytesSent;
    }

    @Override
    long getBytesReceived() {
        // SRT traffic here only goes out, so nothing is counted.
        return 0;
    }

    @Override
    long getAudioPackets() {
        return packets[0];
    }

    @Override
    long getAudioFramesLost() {
        return lost[0];
    }

    @Override
    long getVideoPackets() {
        return packets[1];
    }

    @Override
    long getVideoFramesLost() {
        return lost[1];
    }
}
