package eu.ixvetix.streamer.datastructures;

public class RawFrame {
}
