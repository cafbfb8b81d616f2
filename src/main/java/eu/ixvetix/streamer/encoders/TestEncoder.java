/*
 * Encodes a fixed list of images on the caller's thread, without the worker, stamping them at 30
 * fps. It then signals end of stream and drains every 10 ms for up to 100 tries, until one output
 * frame per image has arrived, before releasing the codec. The first packet and every config
 * packet go to setVideoProbeData, and every non-empty packet that is not config goes to
 * enqueueTestPacket.
 */
package eu.ixvetix.streamer.encoders;

import android.media.MediaCodec;

import eu.ixvetix.streamer.FfmpegNdk;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the self-test's images through the video encoder and hands its output to FfmpegNdk's test
 * (enqueueTestPacket; the codec data through setVideoProbeData).
 */
public class TestEncoder extends Encoder {
    private List<byte[]> images;
    private int next, packets, frames;

    public TestEncoder(int width, int height) {
        // 2000 kbps at 30 fps, with no output file.
        super(videoFormat(width, height, 2000, 30), null);
    }

    public void performTest(List<byte[]> images) {
        this.images = images;
        while (consume()) {
            drain();
        }
        int i = codec.dequeueInputBuffer(10000);
        if (i >= 0) {
            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // encoders may hold the last frames back a little
        for (int t = 0; t < 100 && frames < images.size(); t++) {
            drain();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        stopConsuming();
    }

    @Override
    boolean consume() {
        if (next >= images.size()) {
            return false;
        }
        byte[] img = images.get(next);
        // Image n is stamped n * 1000000 / 30 µs, so image 3 gets 100000 µs.
        queue(img, 0, img.length, next++ * 1000000L / 30);
        return true;
    }

    @Override
    void onPacket(byte[] data, int flags, long timestamp) {
        ByteBuffer b = ByteBuffer.wrap(data);
        if (packets++ == 0 || (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // After the post-increment, packets - 1 is this packet's index and frames the number
            // of frames already seen.
            FfmpegNdk.setVideoProbeData(b, 0, data.length, frames, packets - 1, flags);
        }
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && data.length > 0) {
            FfmpegNdk.enqueueTestPacket(b, 0, data.length, flags);
            frames++;
        }
    }
}
