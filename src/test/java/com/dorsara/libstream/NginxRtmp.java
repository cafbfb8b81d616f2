/*
 * A test helper that starts nginx with the rtmp module on a free local port. It writes a generated
 * config into a temporary directory, which also holds the pid file, the log and the recordings.
 * The constructor returns only once the port accepts a TCP connection; it throws with the log's
 * contents if nginx exits or 10 seconds pass first. close stops the process and deletes the
 * directory.
 */
package com.dorsara.libstream;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Debian's nginx with its rtmp module on 127.0.0.1, in a temporary folder: application "live"
 * records every stream published to it there as &lt;key&gt;.flv.
 */
public class NginxRtmp implements AutoCloseable {
    /**
     * The OS picks the port by binding port 0, and the socket is closed before nginx binds it.
     */
    public final int port = freePort();
    public final File dir = Files.createTempDirectory("nginx").toFile();
    private final Process process;

    /** appDirectives go into the application "live", e.g. "deny publish all;". */
    public NginxRtmp(String appDirectives) throws Exception {
        Files.write(new File(dir, "nginx.conf").toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off; master_process off; pid nginx.pid; error_log stderr info; events {}\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; application live { live on; record all; record_path "
                + dir + "; " + appDirectives + " } } }\n").getBytes());
        // The prefix ends with a slash so that the relative names in the config (nginx.pid,
        // nginx.conf) resolve inside dir; all output goes to nginx.log.
        process = new ProcessBuilder("nginx", "-e", "stderr", "-p", dir + "/", "-c", "nginx.conf")
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.log")).start();
        // Polls every 50 ms until the port connects, the deadline passes or the process has died.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port));
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IOException("nginx did not start: " + new String(Files.readAllBytes(new File(dir, "nginx.log").toPath())));
                }
            }
        }
    }

    public String url(String key) {
        return "rtmp://127.0.0.1:" + port + "/live/" + key;
    }

    /** Bytes of the stream recorded for key. */
    public long recorded(String key) {
        // File.length gives 0 when nothing has been recorded for the key.
        return new File(dir, key + ".flv").length();
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "nginx.log").toPath()));
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
        File[] files = dir.listFiles();
        if (files == null) {
            return; // closed already
        }
        // The directory is flat, so deleting its files empties it and lets dir.delete succeed.
        for (File file : files) {
            file.delete();
        }
        dir.delete();
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
