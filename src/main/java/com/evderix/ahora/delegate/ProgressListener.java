package com.evderix.ahora.delegate;

/**
 * upload progress delegate
 */
public interface ProgressListener {
    /**
     * num is the amount transferred so far, out of total.
     */
    void transferred(long num, long total);
}
