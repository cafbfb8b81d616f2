/*
 * Feeds each queued microphone packet to an AAC encoder as little-endian PCM, in chunks that fit
 * the codec's input buffers, each stamped with the time of its first sample. For each encoded
 * frame, it writes an ADTS frame to the file and enqueues the bare AAC data to FfmpegNdk. The
 * codec config buffer goes to FfmpegNdk only as probe data and is not written.
 */
package eu.ixvetix.streamer.encoders;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import eu.ixvetix.streamer.FfmpegNdk;
import eu.ixvetix.streamer.datastructures.RawAudioPacket;
import eu.ixvetix.streamer.queues.QueueManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes the microphone samples QueueManager holds (mono, 16 bit) to AAC for the stream
 * (FfmpegNdk) and the session's audio file (ADTS).
 */
public class AudioEncoder extends Encoder {
    public static final int SAMPLE_RATE = 44100;
    /**
     * OR'd into the codec flags of every packet this encoder enqueues.
     */
    private static final int AUDIO_PACKET = 0x100;

    public AudioEncoder(String filePath) {
        super(format(), filePath);
    }

    private static MediaFormat format() {
        MediaFormat f = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 1);
        f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        return f;
    }

    @Override
    boolean consume() {
        RawAudioPacket p = QueueManager.getInstance().pollNextRawAudioPacket();
        if (p == null) {
            return false;
        }
        ByteBuffer pcm = ByteBuffer.allocate(p.samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(p.samples);
        byte[] b = pcm.array();
        // The packet's timestamp marks its end, so the start is moved back by its duration: 4410
        // samples are 100000 µs.
        long start = p.timestamp - p.samples.length * 1000000L / SAMPLE_RATE;
        for (int off = 0, n; off < b.length; off += n) {
            // off counts bytes, so off / 2 is the sample index: off = 2048 is 1024 samples, or
            // 23219 µs. If no input buffer frees up within 10 ms, the rest of the packet is not
            // encoded.
            if ((n = queue(b, off, b.length - off, start + off / 2 * 1000000L / SAMPLE_RATE)) < 0) {
                break;
            }
            drain();
        }
        return true;
    }

    @Override
    void onPacket(byte[] data, int flags, long timestamp) {
        ByteBuffer b = ByteBuffer.wrap(data);
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            FfmpegNdk.setAudioProbeData(b, 0, data.length, flags);
            return;
        }
        // ADTS header: AAC LC, 44100 Hz, mono, frame length
        int l = data.length + 7;
        write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | l >> 11), (byte) (l >> 3), (byte) (l << 5 | 0x1F), (byte) 0xFC});
        write(data);
        FfmpegNdk.enqueuePacket(b, 0, data.length, flags | AUDIO_PACKET, timestamp);
    }
}
