package eu.ixvetix.streamer;

public class SampleImage {
    public static byte[] getAsYuv(int width, int height) {
        return new byte[width * height * 3 / 2];
    }
}
