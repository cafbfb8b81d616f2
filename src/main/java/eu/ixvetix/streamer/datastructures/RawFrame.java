package eu.ixvetix.streamer.datastructures;

/**
 * A camera frame already in the encoder's colour format, with its time in microseconds.
 */
public class RawFrame {
    public final byte[] data;
    public final long timestamp;

    public RawFrame(byte[] data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }
}
