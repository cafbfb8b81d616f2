package com.evderix.ahora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Barra para elegir el tramo del video a cortar (esqueleto: guarda los valores).
 */
public class VideoSliceSeekBar extends View {

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);

        void SeekBlock(boolean block);
    }

    private int maxValue, leftProgress, rightProgress, progressMinDiff, progressMaxDiff, videoProgress;
    private boolean sliceBlocked;
    private SeekBarChangeListener listener;

    public VideoSliceSeekBar(Context context) {
        super(context);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public void setLeftProgress(int leftProgress) {
        this.leftProgress = leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setRightProgress(int rightProgress) {
        this.rightProgress = rightProgress;
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public void setProgressMaxDiff(int progressMaxDiff) {
        this.progressMaxDiff = progressMaxDiff;
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
    }

    public void removeVideoStatusThumb() {
        videoProgress = 0;
    }

    public void videoPlayingProgress(int progress) {
        videoProgress = progress;
    }
}
