package com.dorsara.libstream;

/**
 * A connection of the Streamer. It gets every encoded frame and counts what it sent and lost.
 */
abstract class BaseConnection {
    abstract void release();

    abstract long getBytesSent();

    abstract long getBytesReceived();

    abstract long getAudioPackets();

    abstract long getAudioFramesLost();

    abstract long getVideoPackets();

    abstract long getVideoFramesLost();

    abstract void onAudioFrame(Frame frame);

    abstract void onVideoFrame(Frame frame);
}
