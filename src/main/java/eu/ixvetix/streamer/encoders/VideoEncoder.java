/*
 * Registers as QueueManager's raw-frame consumer and queues each polled frame into the H.264
 * codec. Every output is written to the file. Config packets have their index recorded, and until
 * headers are written every packet is also given to setVideoProbeData. Packets that are not config
 * are enqueued to FfmpegNdk, and writeHeaders is retried after each one until it returns true.
 */
package eu.ixvetix.streamer.encoders;

import android.media.MediaCodec;
import android.os.Bundle;

import eu.ixvetix.streamer.FfmpegNdk;
import eu.ixvetix.streamer.datastructures.RawFrame;
import eu.ixvetix.streamer.queues.QueueManager;

import java.nio.ByteBuffer;

/**
 * Encodes the camera frames QueueManager holds to H.264 for the stream (FfmpegNdk) and the
 * session's video file (Annex B). The stream's headers are written at the first frame, once the
 * codec data is known.
 */
public class VideoEncoder extends Encoder {
    private final int width, height, bitRate, fps;
    /**
     * configAt stays -1 until a config buffer arrives; then it holds that packet's index.
     */
    private int packets, configAt = -1;
    private boolean headers;

    public VideoEncoder(int width, int height, int bitRate, int fps, String filePath) {
        super(videoFormat(width, height, bitRate, fps), filePath);
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.fps = fps;
        QueueManager.getInstance().registerRawFramesConsumerNotifier(this);
    }

    public void setBitRate(int bitRate) {
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate * 1000);
        // The bitrate is converted from kbps to bps and applied live; the bitRate field, used for
        // the headers, is not updated.
        codec.setParameters(b);
    }

    @Override
    boolean consume() {
        RawFrame f = QueueManager.getInstance().pollNextRawFrame();
        // False when the queue is empty or no input buffer was free in time, which ends the
        // worker's consume loop for that pass.
        return f != null && queue(f.data, 0, f.data.length, f.timestamp) >= 0;
    }

    @Override
    void onPacket(byte[] data, int flags, long timestamp) {
        write(data);
        ByteBuffer b = ByteBuffer.wrap(data);
        boolean config = (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (config) {
            configAt = packets;
        }
        if (!headers) {
            FfmpegNdk.setVideoProbeData(b, 0, data.length, packets, configAt, flags);
        }
        if (!config) {
            FfmpegNdk.enqueuePacket(b, 0, data.length, flags, timestamp);
            if (!headers) {
                headers = FfmpegNdk.writeHeaders(width, height, fps, bitRate);
            }
        }
        packets++;
    }
}
