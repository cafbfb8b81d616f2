/*
 * A custom view that draws a track with two round thumbs over the range 0..maxValue and lets the
 * user drag either one. toX and toValue map values to pixels and back, linearly, with the track
 * inset by one thumb radius at each end. Every change to a thumb, whether from a setter or a drag,
 * redraws the view and reports both values to the listener. A drag limits the moved thumb so that
 * the gap to the other stays between progressMinDiff and progressMaxDiff, as far as 0 and maxValue
 * allow. The setters only clamp to 0..maxValue. Blocking greys the slice and ignores touches, and
 * videoPlayingProgress draws a red marker until removeVideoStatusThumb hides it.
 */
package com.evderix.ahora.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Barra para elegir el tramo del video a cortar: dos marcadores (izquierdo y derecho) sobre 0..max,
 * separados entre la distancia minima y la maxima, y una marca de la posicion que se reproduce.
 */
public class VideoSliceSeekBar extends View {

    /**
     * changed() calls SeekBarValueChanged with both values after each setter call or drag step;
     * setSliceBlocked calls SeekBlock each time, even when the state does not change.
     */
    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);

        void SeekBlock(boolean block);
    }

    private static final int NONE = 0, LEFT = 1, RIGHT = 2;
    /**
     * Both diffs start at 0, and then a drag snaps the moved thumb onto the other one: the left
     * value becomes max(max(0, r), min(v, r)) = r.
     */
    private int maxValue, leftProgress, rightProgress, progressMinDiff, progressMaxDiff, videoProgress;
    private boolean sliceBlocked, videoStatus;
    private int selected = NONE;
    private SeekBarChangeListener listener;
    /**
     * One Paint is reused for every draw; onDraw resets its stroke width and colour before each
     * shape.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VideoSliceSeekBar(Context context) {
        super(context);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Progress values already set are not re-clamped to a smaller maximum; only later setter calls
     * and drags use the new one.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public void setLeftProgress(int leftProgress) {
        // Only the range is enforced here, not the order or the gap to the right thumb, so callers
        // must pass consistent values.
        this.leftProgress = Math.max(0, Math.min(leftProgress, maxValue));
        changed();
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setRightProgress(int rightProgress) {
        this.rightProgress = Math.max(0, Math.min(rightProgress, maxValue));
        changed();
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public void setProgressMaxDiff(int progressMaxDiff) {
        this.progressMaxDiff = progressMaxDiff;
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
        if (listener != null) {
            listener.SeekBlock(sliceBlocked);
        }
    }

    public void removeVideoStatusThumb() {
        videoStatus = false;
        invalidate();
    }

    public void videoPlayingProgress(int progress) {
        videoStatus = true;
        videoProgress = progress;
        invalidate();
    }

    /**
     * The thumb radius is a quarter of the view's height, so a thumb's diameter is half the
     * height.
     */
    private float radius() {
        return getHeight() / 4f;
    }

    /**
     * Example: width 420 and height 40 give r = 10 and a 400 px track; with maxValue 1000, value
     * 250 maps to 10 + 400 * 250 / 1000 = 110. When maxValue is 0, every value sits at the left
     * inset.
     */
    private float toX(int value) {
        return radius() + (maxValue == 0 ? 0 : (getWidth() - 2 * radius()) * value / (float) maxValue);
    }

    /**
     * The inverse of toX, rounded and not clamped: x = 110 gives round(100 * 1000 / 400) = 250,
     * and a touch left of the track gives a negative value. Before layout the width is not
     * positive, and the method returns 0.
     */
    private int toValue(float x) {
        float width = getWidth() - 2 * radius();
        return width <= 0 ? 0 : Math.round((x - radius()) * maxValue / width);
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.SeekBarValueChanged(leftProgress, rightProgress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order matters: the full grey track, then the selected segment and both thumbs on
        // top of it, then the playback marker above everything. The line thickness is half the
        // radius.
        float y = getHeight() / 2f, r = radius();
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(r, y, getWidth() - r, y, paint);
        paint.setColor(sliceBlocked ? Color.GRAY : Color.rgb(0x1e, 0x88, 0xe5));
        canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
        canvas.drawCircle(toX(leftProgress), y, r, paint);
        canvas.drawCircle(toX(rightProgress), y, r, paint);
        if (videoStatus) {
            paint.setColor(Color.RED);
            canvas.drawLine(toX(videoProgress), 0, toX(videoProgress), getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the gesture, so while blocked or with no range, the touch goes
        // to the views below.
        if (sliceBlocked || maxValue <= 0) {
            return false;
        }
        int value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float left = Math.abs(event.getX() - toX(leftProgress)), right = Math.abs(event.getX() - toX(rightProgress));
                // The nearer thumb within two radii wins. When both are equally near (thumbs on
                // top of each other), a touch below the left value takes LEFT and anything else
                // takes RIGHT, so overlapping thumbs can be pulled apart in either direction.
                // Example: both thumbs at 500 and a touch at 480 selects LEFT.
                selected = Math.min(left, right) > 2 * radius() ? NONE : left < right || (left == right && value < leftProgress) ? LEFT : RIGHT;
                // A press away from both thumbs is not consumed, so no move events follow for it.
                return selected != NONE;
            case MotionEvent.ACTION_MOVE:
                if (selected == LEFT) {
                    // Example with minDiff 100, maxDiff 600, right at 800 and a drag to 100:
                    // min(100, 700) = 100, then max(max(0, 200), 100) = 200, so the left thumb
                    // stops 600 below the right one.
                    leftProgress = Math.max(Math.max(0, rightProgress - progressMaxDiff), Math.min(value, rightProgress - progressMinDiff));
                } else if (selected == RIGHT) {
                    // This mirrors the left case: the right thumb stays at least minDiff and at
                    // most maxDiff above the left one, and never goes past maxValue.
                    rightProgress = Math.min(Math.min(maxValue, leftProgress + progressMaxDiff), Math.max(value, leftProgress + progressMinDiff));
                } else {
                    return false;
                }
                changed();
                return true;
            default:
                // Up, cancel and any other action end the drag, so later move events change
                // nothing until the next press on a thumb.
                selected = NONE;
                return true;
        }
    }
}
