/*
 * Streams the file into the request body in 4096-byte chunks and calls the listener after each
 * chunk with the running byte count and the file's total length, so an upload can report its
 * progress.
 */
package com.evderix.ahora.models;

import com.evderix.ahora.delegate.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

/**
 * A TypedFile that reports to its ProgressListener how many bytes it has written so far.
 */
public class CountingTypedFile extends TypedFile {
    private static final int BUFFER_SIZE = 4096;
    private final ProgressListener listener;

    public CountingTypedFile(String mimeType, File file, ProgressListener listener) {
        super(mimeType, file);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = length(), sent = 0;
        InputStream in = new FileInputStream(file());
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                // sent grows toward total; for a 10000-byte file read in full chunks, the listener
                // gets 4096, 8192 and then 10000.
                listener.transferred(sent, total);
            }
        } finally {
            // The input stream is closed even when a write or the listener throws.
            in.close();
        }
    }
}
