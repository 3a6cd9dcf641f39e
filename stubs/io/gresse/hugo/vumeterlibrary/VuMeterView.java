// Stand-in for outside code that can't be had here (README, "Stand-ins").
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Stand-in for the VU meter library's view: a row of blocks whose bars rise and fall at random
 * while running. resume(animate) starts it; stop(animate) stops it, letting the bars fall first when
 * animate is true, at once otherwise.
 */
public class VuMeterView extends View {

    private static final long FRAME_MS = 80;

    private final Paint paint = new Paint();
    private final Random random = new Random();
    private float[] levels = new float[3];
    private boolean running;
    private boolean falling;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            boolean moving = false;
            for (int i = 0; i < levels.length; i++) {
                levels[i] = running ? random.nextFloat() : Math.max(0, levels[i] - 0.25f);
                moving |= levels[i] > 0;
            }
            if (!running && !moving) falling = false;
            invalidate();
            if ((running || falling) && isAttachedToWindow()) postDelayed(this, FRAME_MS);
        }
    };

    public VuMeterView(Context context, AttributeSet attrs) {
        // attrs go only to View; the library reads the block count, spacing, speed and colour from
        // them.
        super(context, attrs);
        paint.setColor(Color.parseColor("#43A047"));
    }

    public void setBlockNumber(int blockNumber) {
        levels = new float[blockNumber];
        invalidate();
    }

    /** The bars start moving. */
    public void resume(boolean animate) {
        running = true;
        falling = false;
        removeCallbacks(frame);
        post(frame);
    }

    /** With animate the bars fall to the bottom, otherwise they drop at once. */
    public void stop(boolean animate) {
        running = false;
        falling = animate;
        removeCallbacks(frame);
        if (animate) {
            post(frame);
        } else {
            levels = new float[levels.length];
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(frame);
        if (running || falling) post(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth() / levels.length;
        for (int i = 0; i < levels.length; i++) {
            float top = getHeight() * (1 - levels[i]);
            canvas.drawRect(i * width + width * 0.1f, top, (i + 1) * width - width * 0.1f, getHeight(), paint);
        }
    }
}
