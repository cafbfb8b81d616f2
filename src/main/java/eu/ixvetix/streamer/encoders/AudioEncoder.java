package eu.ixvetix.streamer.encoders;

public class AudioEncoder {
}
