// Stand-in for libffmpeg's FFmpeg (com.github.hiteshsondhi88.libffmpeg.FFmpeg), which runs its own Android ffmpeg
// binaries: this one runs the system's ffmpeg (on PATH) on a background thread, one command at a time, and
// posts the handler's calls to the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private boolean running;

    /**
     * The context is ignored in this stub, while libffmpeg keeps it to reach the app's files,
     * where it places its own binary.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    /**
     * This stub never throws FFmpegNotSupportedException, unlike libffmpeg, which throws it on a
     * CPU it has no binary for. Here a missing ffmpeg shows only as onFailure, posted to the main
     * thread.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        boolean found = false;
        for (String dir : (System.getenv("PATH") + File.pathSeparator + "/usr/bin").split(File.pathSeparator)) {
            found |= new File(dir, "ffmpeg").canExecute();
        }
        boolean ok = found;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) handler.onSuccess(); else handler.onFailure();
        });
    }

    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        running = true;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            main.post(handler::onStart);
            StringBuilder output = new StringBuilder();
            int status;
            try {
                // -nostdin: ffmpeg never waits for an answer on its input
                List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
                args.addAll(Arrays.asList(cmd));
                Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    String shown = line;
                    output.append(line).append('\n');
                    main.post(() -> handler.onProgress(shown));
                }
                status = process.waitFor();
            } catch (Exception e) {
                output.append(e).append('\n');
                status = -1;
            }
            synchronized (FFmpeg.this) {
                running = false;
            }
            boolean ok = status == 0;
            main.post(() -> {
                if (ok) handler.onSuccess(output.toString()); else handler.onFailure(output.toString());
                handler.onFinish();
            });
        }).start();
    }
}
