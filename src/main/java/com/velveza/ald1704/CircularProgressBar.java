/*
 * Draws a ring centred in the padded area: a faint full circle behind, and a white round-capped
 * arc on top whose sweep is the progress share of 360 degrees. Both setters end in updateProgress,
 * which stores the value, asks for a redraw and calls the listener, but only when the value really
 * changes. The running animator is kept in mAnimator so that the next setter call can cancel it.
 * Its end listener clears that field only if the field still points at it, so an old animator
 * never clears its replacement.
 */
package com.velveza.ald1704;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Ring that draws progress 0..100 as an arc starting at the top. The listener hears every change
 * of the value, each animation step included; an animation that runs to its end delivers the end
 * value exactly once.
 */
public class CircularProgressBar extends View {

    public interface ProgressChangeListener {
        void onProgressChanged(float progress);
    }

    private float progress = 0;
    private ProgressChangeListener mListener;
    private ValueAnimator mAnimator;

    private Paint mBackgroundPaint;
    private Paint mProgressPaint;
    private RectF mRect = new RectF();
    private float mStrokeWidth;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 6 dp turned into pixels for this display. Both paints use it, and onDraw
        // uses it to inset the oval.
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics());

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mStrokeWidth);
        // Alpha 0x4d is about 30% opacity, so the background track shows as a dim white behind the
        // progress arc.
        mBackgroundPaint.setColor(Color.argb(0x4d, 0xff, 0xff, 0xff));

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on their path, so the oval is inset by half the stroke width;
        // without the inset the outer half of the ring would be clipped at the view edge.
        float half = mStrokeWidth / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The square is centred in the longer side. Example: a 100x60 view with no padding gives
        // size 60, left (100-60)/2 = 20 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mRect.set(left + half, top + half, left + size - half, top + size - half);

        canvas.drawOval(mRect, mBackgroundPaint);
        // -90 degrees is twelve o'clock and the sweep runs clockwise; progress 25 gives 360*25/100
        // = 90 degrees, a quarter ring.
        canvas.drawArc(mRect, -90, 360 * progress / 100f, false, mProgressPaint);
    }

    /**
     * Sets the value at once, stopping any running animation.
     */
    public void setProgress(float progress) {
        // The animator is cancelled before the value is stored, so a later animation frame cannot
        // overwrite the value set here.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        updateProgress(progress);
    }

    /**
     * Animates from the current value to progress over duration milliseconds.
     */
    public void setProgressWithAnimation(final float progress, int duration) {
        // Cancelling runs the old animator's cancel and end callbacks. These clear mAnimator while
        // it still points at the old animator and skip its end value; the new animator is stored
        // afterwards.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The animation starts from the value shown now, so a second animation carries on from
        // wherever the first one was stopped.
        final ValueAnimator animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each animator has its own flag. Cancel is reported before end, so the end callback
            // can tell a cancelled run from a finished one.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is cleared only if no newer animator has replaced this one.
                if (mAnimator == animator) {
                    mAnimator = null;
                }
                // The last frame can stop a little short of the target, so the exact end value is
                // set here; updateProgress skips it if the last frame already delivered it.
                if (!cancelled) {
                    updateProgress(progress);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    public void setOnProgressChangedListener(ProgressChangeListener listener) {
        mListener = listener;
    }

    private void updateProgress(float newProgress) {
        // The exact float compare makes repeated equal frames, and an end value that was already
        // reached, cost no redraw and no callback.
        if (newProgress == progress) {
            return;
        }
        progress = newProgress;
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(progress);
        }
    }
}
