package eu.ixvetix.streamer.encoders;

import java.util.List;

public class TestEncoder {
    public TestEncoder(int width, int height) {
    }

    public void performTest(List<byte[]> images) {
    }
}
