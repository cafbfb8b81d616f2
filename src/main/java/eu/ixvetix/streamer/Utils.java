package eu.ixvetix.streamer;

import java.io.IOException;

public class Utils {
    public static void callUrl(String url, String json) throws IOException {
    }

    public static byte[] addYUVLinePadding(byte[] img, int width, int height, int padding) {
        return img;
    }

    public static byte[] addYUVPlanePadding(byte[] img) {
        return img;
    }
}
