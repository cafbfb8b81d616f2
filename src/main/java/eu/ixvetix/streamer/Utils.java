package eu.ixvetix.streamer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
    /**
     * Bytes the encoder expects between the Y plane and the chroma data when it has a plane padding.
     */
    private static final int PLANE_PADDING = 2 * 1024;

    /**
     * POSTs the JSON body to the url; an HTTP error status throws too.
     */
    public static void callUrl(String url, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream os = c.getOutputStream();
        os.write(json.getBytes("UTF-8"));
        os.close();
        int code = c.getResponseCode();
        c.disconnect();
        if (code >= 400) {
            throw new IOException(String.format("%s answered %d", url, code));
        }
    }

    /**
     * Ends each of the image's lines (the Y rows and the chroma rows, width bytes each) with padding
     * bytes.
     */
    public static byte[] addYUVLinePadding(byte[] img, int width, int height, int padding) {
        int lines = height * 3 / 2;
        byte[] res = new byte[(width + padding) * lines];
        for (int i = 0; i < lines; i++) {
            System.arraycopy(img, i * width, res, i * (width + padding), width);
        }
        return res;
    }

    /**
     * Puts PLANE_PADDING bytes between the Y plane (two thirds of a 4:2:0 image) and the chroma data.
     */
    public static byte[] addYUVPlanePadding(byte[] img) {
        int y = img.length * 2 / 3;
        byte[] res = new byte[img.length + PLANE_PADDING];
        System.arraycopy(img, 0, res, 0, y);
        System.arraycopy(img, y, res, y + PLANE_PADDING, img.length - y);
        return res;
    }
}
