package eu.ixvetix.streamer.datastructures;

import java.util.Arrays;

/**
 * A copy of count microphone samples, with the time in microseconds at their end.
 */
public class RawAudioPacket {
    public final short[] samples;
    public final long timestamp;

    public RawAudioPacket(short[] samples, int count, long timestamp) {
        this.samples = Arrays.copyOf(samples, count);
        this.timestamp = timestamp;
    }
}
