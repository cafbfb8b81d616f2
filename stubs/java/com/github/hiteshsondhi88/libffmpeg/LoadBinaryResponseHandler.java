// Stand-in for libffmpeg's LoadBinaryResponseHandler: whether an ffmpeg binary is there to run.
package com.github.hiteshsondhi88.libffmpeg;

public abstract class LoadBinaryResponseHandler {
    public abstract void onSuccess();

    public abstract void onFailure();
}
