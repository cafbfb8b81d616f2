/*
 * InputDialog2 calls done with the typed name and chosen resolution; InputDialog calls done, skip
 * or not when an upload ends.
 */
package com.evderix.ahora.delegate;

import android.hardware.Camera;

/**
 * Callbacks for input dialog results
 */
public abstract class InputDialogDelegate {
    public abstract void done(String title,int height,int width,Camera.Size size);
    public abstract void skip();
    public abstract void not();
}
