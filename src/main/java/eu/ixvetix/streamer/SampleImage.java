package eu.ixvetix.streamer;

import java.util.Arrays;

/**
 * The encoder self-test's picture: a grey ramp across each line (so a line read from the wrong
 * place shows) with neutral chroma, as 4:2:0.
 */
public class SampleImage {
    public static byte[] getAsYuv(int width, int height) {
        byte[] img = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            img[i] = (byte) (i % width * 255 / width);
        }
        Arrays.fill(img, width * height, img.length, (byte) 128);
        return img;
    }
}
