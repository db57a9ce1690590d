/*
 * Draws a straight slider track whose gradient-coloured segment runs from the start point to a
 * round thumb, and turns taps and drags into a progress value. The position is kept as a fraction
 * from 0 to 1 in mProgressPresent. setProgress and touch handling write it, getProgress maps it
 * back onto the min..max range, and computeThumbPos turns it into thumb coordinates along the
 * track path. onSizeChanged must run before drawing or touch mapping, since it lays out the track,
 * its path measure and the hit region from the view size. Listeners hear changes through
 * OnProgressChangeListener, both from code and from touches.
 */
package com.welritro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velveza.ald1704.R;

import java.math.BigDecimal;

/**
 * 横（竖）排线性百分比进度控件
 */
public class LineSliderBar extends View {

    /**
     * Set through setOnProgressChangeListener. setProgress and state restore report fromUser
     * false, while accepted drag moves and taps report true.
     */
    public interface OnProgressChangeListener {
        /**
         * <p>Notification that the progress level has changed. Clients can use the fromUser parameter
         * to distinguish user-initiated changes from those that occurred programmatically.</p>
         *
         * @param seekBar  The SeekBar whose progress has changed
         * @param progress The current progress level. This will be in the range min..max where min and max
         *                 were set by {@link LineSliderBar#setMinValue} and {@link LineSliderBar#setMaxValue}.
         * @param fromUser True if the progress change was initiated by the user.
         */
        void onProgressChanged(LineSliderBar seekBar, int progress, boolean fromUser);

        /**
         * <p>Notification that the user has started a touch gesture.</p>
         *
         * @param seekBar The SeekBar in which the touch gesture began
         */
        void onStartTrackingTouch(LineSliderBar seekBar);

        /**
         * <p>Notification that the user has finished a touch gesture.</p>
         *
         * @param seekBar The SeekBar in which the touch gesture began
         */
        void onStopTrackingTouch(LineSliderBar seekBar);
    }

    /**
     * Bundle key for the saved fraction rather than the integer progress, so a restored view keeps
     * the exact thumb position.
     */
    private static final String KEY_PROGRESS_PRESENT = "PRESENT";

    /**
     * Read from sk_orientation and used only by getDiffPosition; the track layout itself picks
     * vertical or horizontal from whichever padded side of the view is shorter.
     */
    private static final int ORIENTATION_PORTRAIT = 0;
    private static final int ORIENTATION_LANDSCAPE = 1;

    /**
     * Values of sk_thumbMode; initThumbPaint strokes only the outline for the stroke mode or any
     * unknown value.
     */
    private static final int THUMB_MODE_STROKE = 0;

    private static final int THUMB_MODE_FILL = 1;

    private static final int THUMB_MODE_FILL_STROKE = 2;

    //进度条渐变颜色
    private int[] mLineColors;

    /**
     * Gradient used instead of mLineColors while disabled; onDraw swaps the shader on every frame.
     */
    private int[] mLineColorsDisable;

    //背景线条的宽度
    private float mLineWidth;

    //控件起点的X，Y坐标
    private float mLineStartX;
    private float mLineStartY;
    //控件终点的X，Y坐标
    private float mLineEndX;
    private float mLineEndY;

    //进度条总长度
    private float mLineLength;

    //进度条当前位置百分比
    private float mProgressPresent = 0;

    //滑块边框宽度、半径
    private float mThumbWidth;
    /**
     * In pixels. It also sets the tap zone in judgeCanDrag, which accepts touches up to 1.5 times
     * this radius from the thumb centre, and it is part of the margin reserved at the track ends.
     */
    private float mThumbRadius;
    private int mThumbColor;
    private int mThumbColorDisable;
    private int mThumbShadowColor;
    /**
     * Blur radius of the thumb shadow; zero, the default, keeps the thumb shadow off even while
     * touched.
     */
    private float mThumbShadowRadius;
    private int mThumbMode;

    //border宽度
    private int mBorderWidth;

    //滑块当前坐标
    private float mThumbX;
    /**
     * Written only by computeThumbPos; onDraw ends the coloured segment here and judgeCanDrag
     * measures finger distance from here.
     */
    private float mThumbY;

    /**
     * Draws the gradient progress segment; its shader is rebuilt from the track endpoints.
     */
    private Paint mLinePaint;
    /**
     * Draws the full track underneath in the plain fill colour.
     */
    private Paint mLinePaint2;
    private Paint mThumbPaint;
    private Paint mShadowPaint;

    /**
     * Filled outline of the stroked track, rebuilt in onSizeChanged and clipped to the view
     * bounds; onSingleTapUp ignores taps outside it.
     */
    private Region mLineRegion;

    private Matrix mInvertMatrix;

    private Path mSeekPath;

    /**
     * Receives the outline that getFillPath produces from mSeekPath with the track stroke width
     * and round caps.
     */
    private Path mSeekPathFill;

    /**
     * Line shadow size in pixels: twice its value widens the reserved end margin, it sets the
     * shadow paint's stroke width, and its double is the blur drawn while touched.
     */
    private int mShadowRadius;

    /**
     * When false, ACTION_DOWN is rejected so no drag or tap starts, and onDraw switches to the
     * disable colours.
     */
    private boolean bEnable;

    private GestureDetector mDetector;

    /**
     * Measures mSeekPath so computeThumbPos can turn a fraction into a point. It stays null until
     * initData, which runs after initAttrs.
     */
    private PathMeasure mSeekPathMeasure;

    /**
     * Reused output arrays for getPosTan; only the position is read and the tangent is discarded.
     */
    private float[] mTempPos;
    private float[] mTempTan;

    //最大值和最小值, 默认0~100
    private int mMinValue;
    private int mMaxValue;

    //背景线条填充要画的颜色
    private int mLineColorFill;
    private int mLineColorFillDisable;

    /**
     * Set on ACTION_DOWN only when the finger lands near the thumb; moves change the progress only
     * while it is true.
     */
    private boolean mCanDrag = false;

    //是否允许进度跳跃超过一半的滑动，默认为false
    private boolean mAllowTouchSkip = false;

    //需要外部类监听进度变化
    private OnProgressChangeListener mOnProgressChangeListener;

    private static final int DEFAULT_MAX_VALUE = 100;
    private static final int DEFAULT_MIN_VALUE = 0;

    //默认线条尺寸(dp)
    private static final int DEFAULT_LINE_WIDTH = 40;

    //进度条填充颜色（浅色）
    private static final int DEFAULT_LINE_COLOR_FILL = 0xFFCECECE;
    private static final int DEFAULT_LINE_COLOR_FILL_DISABLE = 0xFF424E6A;

    private static final int DEFAULT_SHADOW_RADIUS = 0;

    //默认滑块颜色、边框阴影颜色以及尺寸
    private static final int DEFAULT_THUMB_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_THUMB_COLOR_DISABLE = 0xFF0C1A39;
    private static final int DEFAULT_THUMB_SHADOW_COLOR = 0xFF000000;
    private static final int DEFAULT_THUMB_RADIUS = 15;
    private static final int DEFAULT_THUMB_WIDTH = 2;
    private static final int DEFAULT_THUMB_SHADOW_RADIUS = 0;

    //默认边框宽度
    private static final int DEFAULT_BORDER_WIDTH = 0;

    //默认可用
    private static final boolean DEFAULT_ENABLE = true;

    /**
     * Records whether an accepted move happened in this gesture, so onStopTrackingTouch on release
     * follows only real drags.
     */
    private boolean moved = false;
    /**
     * Last integer progress reported during drags, so onProgressChanged fires once per
     * whole-number step rather than on every move event; starts at -1.
     */
    private int lastProgress = -1;

    /**
     * True while a gesture that began on the thumb is active; onDraw shows the line and thumb
     * shadows only then.
     */
    private boolean touch = false;

    public LineSliderBar(Context context) {
        this(context, null);
    }

    public LineSliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: initAttrs reads the sizes and colours that initPaint copies into the paints.
     * Its setProgress call runs before initData creates the path measure, which computeThumbPos
     * tolerates by returning early.
     */
    public LineSliderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSaveEnabled(true);
        // The shadow layers set on the line and circle paints in onDraw need software drawing,
        // since hardware-accelerated canvases on older platforms apply shadow layers only to text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); //使用软件绘制层
        initAttrs(context, attrs);
        initData();
        initPaint();
    }

    //初始化属性
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineSliderBar);
        mLineColors = getLineColors(context, typedArray);
        mLineWidth = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_sk_lineWidth, dp2px(DEFAULT_LINE_WIDTH));
        mBorderWidth = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_sk_BorderWidth, dp2px(DEFAULT_BORDER_WIDTH));

        mMaxValue = typedArray.getInt(R.styleable.LineSliderBar_sk_maxValue, DEFAULT_MAX_VALUE);
        mMinValue = typedArray.getInt(R.styleable.LineSliderBar_sk_minValue, DEFAULT_MIN_VALUE);
        // An inverted or empty range from attributes resets both bounds to 0..100; for example min
        // 50 with max 50 becomes 0..100.
        if (mMaxValue <= mMinValue) {
            mMaxValue = DEFAULT_MAX_VALUE;
            mMinValue = DEFAULT_MIN_VALUE;
        }

        // Progress defaults to the minimum and is clamped into range by setProgress. The listener
        // is still null here, so nothing is notified.
        int progress = typedArray.getInt(R.styleable.LineSliderBar_sk_progress, mMinValue);
        setProgress(progress);

        mThumbColor = typedArray.getColor(R.styleable.LineSliderBar_sk_thumbColor, DEFAULT_THUMB_COLOR);
        mThumbColorDisable = typedArray.getColor(R.styleable.LineSliderBar_sk_thumbColorDisable, DEFAULT_THUMB_COLOR_DISABLE);
        mThumbRadius = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_sk_thumbRadius, dp2px(DEFAULT_THUMB_RADIUS));
        mThumbShadowRadius = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_sk_thumbShadowRadius, dp2px(DEFAULT_THUMB_SHADOW_RADIUS));
        mThumbShadowColor = typedArray.getColor(R.styleable.LineSliderBar_sk_thumbShadowColor, DEFAULT_THUMB_SHADOW_COLOR);
        mThumbWidth = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_sk_thumbBorder, dp2px(DEFAULT_THUMB_WIDTH));
        mThumbMode = typedArray.getInt(R.styleable.LineSliderBar_sk_thumbMode, THUMB_MODE_STROKE);
        bEnable = typedArray.getBoolean(R.styleable.LineSliderBar_enable, DEFAULT_ENABLE);

        mShadowRadius = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_sk_lineShadowRadius, dp2px(DEFAULT_SHADOW_RADIUS));
        mLineColorFill = typedArray.getColor(R.styleable.LineSliderBar_sk_fillColor, DEFAULT_LINE_COLOR_FILL);
        mLineColorFillDisable = typedArray.getColor(R.styleable.LineSliderBar_sk_fillColorDisable, DEFAULT_LINE_COLOR_FILL_DISABLE);

        //不可用时的渐变颜色
        mLineColorsDisable = getLineColorsDisable(context, typedArray);

        // Defaults to the vertical reading of touches; see getDiffPosition.
        mOrientation = typedArray.getInt(R.styleable.LineSliderBar_sk_orientation, ORIENTATION_PORTRAIT);

        typedArray.recycle();
    }

    private int mOrientation;

    /**
     * Falls back to the bundled default colour array when sk_lineColors is not set;
     * getLineColorsDisable does the same for the disabled array.
     */
    private int[] getLineColors(Context context, TypedArray typedArray) {
        int id = typedArray.getResourceId(R.styleable.LineSliderBar_sk_lineColors, 0);
        if (id == 0)
            id = R.array.arc_colors_default;

        return getColorsByArrayResId(context, id);
    }

    private int[] getLineColorsDisable(Context context, TypedArray typedArray) {
        int id = typedArray.getResourceId(R.styleable.LineSliderBar_sk_lineColorsDisable, 0);
        if (id == 0)
            id = R.array.arc_colors_disable;

        return getColorsByArrayResId(context, id);
    }

    /**
     * Reads every entry as a colour, with 0 (transparent) for entries that are not colours.
     * LinearGradient needs at least two colours, so the array must hold two or more.
     */
    private int[] getColorsByArrayResId(Context context, int resArrayId) {
        TypedArray typedArray = context.getResources().obtainTypedArray(resArrayId);
        int[] ret = new int[typedArray.length()];
        for (int i=0; i<typedArray.length(); i++) {
            ret[i] = typedArray.getColor(i, 0);
        }
        typedArray.recycle();
        return ret;
    }

    /**
     * mDetector routes completed taps to OnClickListener.onSingleTapUp; onTouchEvent feeds it the
     * events of each accepted gesture.
     */
    private void initData() {
        mSeekPath = new Path();
        mSeekPathFill = new Path();
        mSeekPathMeasure = new PathMeasure();

        mTempPos = new float[2];
        mTempTan = new float[2];

        mDetector = new GestureDetector(getContext(), new OnClickListener());
        mInvertMatrix = new Matrix();
        mLineRegion = new Region();
    }

    private void initPaint() {
        initLinePaint();
        initThumbPaint();
        initShadowPaint();
    }

    /**
     * Both line paints use the same width and round caps so the coloured segment lies exactly over
     * the plain track; mLinePaint's width also shapes the hit region.
     */
    private void initLinePaint() {
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(mLineWidth);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);

        mLinePaint2 = new Paint();
        mLinePaint2.setAntiAlias(true);
        mLinePaint2.setStrokeWidth(mLineWidth);
        mLinePaint2.setStyle(Paint.Style.STROKE);
        mLinePaint2.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint2.setColor(mLineColorFill);
    }

    private void initThumbPaint() {
        mThumbPaint = new Paint();
        mThumbPaint.setAntiAlias(true);
        mThumbPaint.setColor(mThumbColor);
        mThumbPaint.setStrokeWidth(mThumbWidth);
        mThumbPaint.setStrokeCap(Paint.Cap.ROUND);
        // Style comes from sk_thumbMode; values 1 and 2 fill and stroke the circle, and anything
        // else strokes only its outline.
        if (mThumbMode == THUMB_MODE_FILL)
            mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else if (mThumbMode == THUMB_MODE_FILL_STROKE)
            mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            mThumbPaint.setStyle(Paint.Style.STROKE);

        mThumbPaint.setTextSize(70f * 0.8f);
    }

    /**
     * Stroke width comes from the line shadow radius; the blur itself is added in onDraw only
     * while touched.
     */
    private void initShadowPaint(){
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setStrokeWidth(mShadowRadius);
        mShadowPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Wraps the superclass state in a Bundle together with the fraction, so a restore recovers
     * both.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putFloat(KEY_PROGRESS_PRESENT, mProgressPresent);
        return bundle;
    }

    /**
     * Restores the fraction before reporting getProgress to the listener with fromUser false.
     * Thumb coordinates are recomputed from it only by computeThumbPos callers such as
     * onSizeChanged. A state that is not a Bundle goes straight to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mProgressPresent = bundle.getFloat(KEY_PROGRESS_PRESENT);
            state = bundle.getParcelable("superState");
        }

        if (mOnProgressChangeListener != null) {
            mOnProgressChangeListener.onProgressChanged(LineSliderBar.this, getProgress(), false);
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //计算出来一个rect(edge_left, edge_top, edge_right, edge_bottom)，长边留出滑块等所需的余量
        float edge_left, edge_top, edge_right, edge_bottom;
        RectF rectF = null;
        int safe_w, safe_h;
        float w_edgeLength, h_edgeLength;

        // End margin kept free for the thumb and shadow. Example: thumb radius 30, border 0 and
        // line shadow 0 give 30.
        float minEdgeLen = mThumbRadius + mBorderWidth + mShadowRadius * 2;
        safe_w = w - getPaddingLeft() - getPaddingRight();
        safe_h = h - getPaddingTop() - getPaddingBottom();
        // The shorter padded side decides the layout: a view taller than wide gets a vertical
        // track.
        if (safe_w < safe_h) {
            //竖排
            w_edgeLength = safe_w;
            h_edgeLength = safe_h - minEdgeLen;
            edge_left = getPaddingLeft();
            edge_top = getPaddingTop();
            edge_right = edge_left + w_edgeLength;
            edge_bottom = edge_top + h_edgeLength;
        }
        else {
            //横排
            w_edgeLength = safe_w - minEdgeLen;
            h_edgeLength = safe_h;
            edge_left = getPaddingLeft();
            edge_top = getPaddingTop();
            edge_right = edge_left + w_edgeLength;
            edge_bottom = edge_top + h_edgeLength;
        }

        rectF = new RectF(edge_left, edge_top, edge_right, edge_bottom);

        // Vertical tracks start at the bottom and grow upward; horizontal ones start at the left.
        // Example for a 400x100 view with no padding and margin 30: the rect is 0..370 wide, the
        // track runs from (30,50) to (370,50), and mLineLength is 340.
        if (safe_w < safe_h) {
            //竖排
            mLineStartX = rectF.centerX();
            mLineStartY = rectF.bottom - minEdgeLen;

            mLineEndX = rectF.centerX();
            mLineEndY = rectF.top + minEdgeLen + 5;

            mLineLength = Math.abs(mLineEndY - mLineStartY);
        }
        else {
            //横排
            mLineStartX = rectF.left + minEdgeLen;
            mLineStartY = rectF.centerY();

            mLineEndX = rectF.right;
            mLineEndY = rectF.centerY();

            mLineLength = Math.abs(mLineEndX - mLineStartX);
        }

        //重新设置滑道
        mSeekPath.reset();
        mSeekPath.moveTo(mLineStartX, mLineStartY);  //声明起始点
        mSeekPath.lineTo(mLineEndX, mLineEndY); //声明直线结束点
        // forceClosed false keeps the path open, so getLength returns the track length rather than
        // the length of a closed loop.
        mSeekPathMeasure.setPath(mSeekPath, false); //设置测量的路径
        // Taps are tested against the stroked track, round caps included.
        mLinePaint.getFillPath(mSeekPath, mSeekPathFill);
        // Clipping to the view rectangle keeps the hit region inside the view bounds.
        mLineRegion.setPath(mSeekPathFill, new Region(0, 0, w, h));

        //计算滑块当前位置
        computeThumbPos(mProgressPresent);

        // The gradient depends on the new endpoints, so it is rebuilt after they change.
        resetShaderColor();
    }

    /**
     * Spreads the colours evenly over the whole track, so the coloured segment shows only the part
     * of the gradient up to the thumb. MIRROR matters only beyond the endpoints, where the round
     * caps reach.
     */
    private void resetShaderColor() {
        // 使用颜色数组创建线性渐变效果
        LinearGradient linearGradient = new LinearGradient(
                mLineStartX, mLineStartY,
                mLineEndX, mLineEndY,
                mLineColors,
                null,
                Shader.TileMode.MIRROR);
        mLinePaint.setShader(linearGradient);
    }

    /**
     * Same gradient geometry as resetShaderColor, with the disabled colours.
     */
    private void resetShaderColorDisable() {
        // 使用颜色数组创建线性渐变效果
        LinearGradient linearGradient = new LinearGradient(
                mLineStartX, mLineStartY,
                mLineEndX, mLineEndY,
                mLineColorsDisable,
                null,
                Shader.TileMode.MIRROR);
        mLinePaint.setShader(linearGradient);
    }

    /**
     * Paint colours and shader are reset from bEnable on every frame, which is why setEnable only
     * needs to invalidate. Layers go bottom to top: full track, line shadow while touched,
     * coloured segment from start to thumb, then the thumb.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        if (!bEnable) {
            mLinePaint2.setColor(mLineColorFillDisable);
            mThumbPaint.setColor(mThumbColorDisable);
            resetShaderColorDisable();
        } else {
            mLinePaint2.setColor(mLineColorFill);
            mThumbPaint.setColor(mThumbColor);
            resetShaderColor();
        }

        //绘制初始的进度条
        canvas.drawPath(mSeekPath, mLinePaint2);
        if(touch){
            //绘制进度条阴影
            mShadowPaint.setShadowLayer(mShadowRadius * 2, 0, 0, Color.WHITE);
            canvas.drawLine(mThumbX, mThumbY, mLineStartX, mLineStartY, mShadowPaint);
        }
        //绘制当前进度
        canvas.drawLine(mThumbX, mThumbY, mLineStartX, mLineStartY, mLinePaint);

        // The shadowed thumb is drawn first and the shadow layer is cleared afterwards, so the
        // later circle and later frames draw without it.
        if (mThumbShadowRadius > 0 && touch) {
            //绘制滑块阴影
            mThumbPaint.setShadowLayer(mThumbShadowRadius, 0, 0, mThumbShadowColor);
            //绘制滑块本体
            canvas.drawCircle(mThumbX, mThumbY, mThumbRadius, mThumbPaint);
            //清除阴影
            mThumbPaint.clearShadowLayer();
        }
        canvas.drawCircle(mThumbX, mThumbY, mThumbRadius, mThumbPaint);

        canvas.restore();
    }

    /**
     * A gesture runs in three steps: DOWN decides whether the thumb was grabbed, MOVE updates
     * progress only for a grabbed thumb, and UP or CANCEL ends it. Every event that is not
     * rejected on DOWN is also passed to mDetector, so taps still reach onSingleTapUp.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN while disabled means the rest of this gesture is not
                // delivered to the view.
                if(!bEnable){
                    return false;
                }
                moved = false;
                judgeCanDrag(event);
                // Start is reported for every accepted DOWN, whether or not it landed on the
                // thumb.
                if (mOnProgressChangeListener != null){
                    mOnProgressChangeListener.onStartTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                float tempProgressPresent;
                if (mCanDrag) {
                    tempProgressPresent = getCurrentProgress(event.getX(), event.getY());
                    // Unless skips are allowed, a move that would change the fraction by more than
                    // half is ignored. Example: at 0.2, a finger read at 0.8 differs by 0.6, so
                    // the thumb stays and the event falls through to the common tail.
                    if (mAllowTouchSkip || Math.abs(tempProgressPresent - mProgressPresent) <= 0.5f) {
                        mProgressPresent = tempProgressPresent;
                        computeThumbPos(mProgressPresent);
                        if (mOnProgressChangeListener != null) {
                            if (getProgress() != lastProgress){
                                mOnProgressChangeListener.onProgressChanged(LineSliderBar.this, getProgress(), true);
                                lastProgress = getProgress();
                            }
                        }
                        moved = true;
                        mDetector.onTouchEvent(event);
                        invalidate();
                        return true;
                    }
                } else {
                    mDetector.onTouchEvent(event);
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touch = false;
                break;

            default:
                mDetector.onTouchEvent(event);
                invalidate();
                return true;
        }
        // Stop is reported here only after a drag; a plain tap reports it from onSingleTapUp
        // instead, when mDetector sees the UP below.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touch = false;
            if (mOnProgressChangeListener != null){
                if (moved){
                    mOnProgressChangeListener.onStopTrackingTouch(this);
                }
            }
            moved = false;
        }

        mDetector.onTouchEvent(event);
        invalidate();
        return true;
    }

    /**
     * Example: with a thumb radius of 30, a DOWN within 45 pixels of the thumb centre grabs it and
     * turns on the shadows.
     */
    private void judgeCanDrag(MotionEvent event) {
        float[] pts = new float[2];
        pts[0] = event.getX();
        pts[1] = event.getY();
        mInvertMatrix.mapPoints(pts);
        //判断手指是否落在了小圆点上
        if(getDistance(pts[0], pts[1]) <= mThumbRadius * 1.5) {
            mCanDrag = true;
            touch = true;
        } else {
            mCanDrag = false;
            touch = false;
        }
    }

    /**
     * The int casts truncate the coordinates before the region test.
     */
    private boolean isInLineProgress(float px, float py) {
        float[] pos = new float[2];
        pos[0] = px;
        pos[1] = py;

        mInvertMatrix.mapPoints(pos);
        return mLineRegion.contains((int)pos[0], (int)pos[1]);
    }

    /**
     * Example: with the start at (30,50) and length 340, a finger at (200,50) is 170 away, giving
     * 0.5; results are clamped to 0..1.
     */
    private float getCurrentProgress(float px, float py) {
        float diffPoistion = getDiffPosition(px, py);
        float progress = (diffPoistion / mLineLength);

        if (progress < 0)
            progress = 0;
        if (progress > 1)
            progress = 1;

        return progress;
    }

    /**
     * Measures straight-line distance from the start, so an offset across the track adds to it: a
     * finger at (330,90) with the start at (30,50) reads 302.6 rather than 300. Depending on
     * mOrientation, only the side below or left of the start is cut to 0.
     */
    private float getDiffPosition(float px, float py) {
        if (mOrientation == ORIENTATION_PORTRAIT) {
            //竖排（手指touch的点在Y轴方向上超过StartY, 直接返回0）
            if (py >= mLineStartY)
                return 0;
        }

        if (mOrientation == ORIENTATION_LANDSCAPE) {
            //横排
            if (px <= mLineStartX) {
                // A touch left of the start maps to progress 0.
                return 0;
            }
        }

        //计算手指与进度条起点之间的距离
        return (float)Math.sqrt((px - mLineStartX) * (px - mLineStartX) + (py - mLineStartY) * (py - mLineStartY));
    }

    /**
     * Clamps the fraction, then walks that far along the measured path. Example: length 340 and
     * 0.5 give a distance of 170, which puts the thumb at (200,50) on the track above. While the
     * measure is null, nothing is computed.
     */
    private void computeThumbPos(float present) {
        if(present < 0)
            present = 0;
        if(present > 1)
            present = 1;
        if(mSeekPathMeasure == null) {
            return;
        }
        float distance = mSeekPathMeasure.getLength() * present; //按比例[0,1]计算当前位置在路径上的长度
        mSeekPathMeasure.getPosTan(distance, mTempPos, mTempTan);
        mThumbX = mTempPos[0];
        mThumbY = mTempPos[1];
    }

    private float getDistance(float px, float py) {
        //动点和定点的距离公式
        return (float) Math.sqrt((px - mThumbX) * (px - mThumbX) + (py - mThumbY) * (py - mThumbY));
    }

    /**
     * A completed tap on the track jumps the thumb there and reports the change and the end of
     * tracking together; taps outside mLineRegion are left unhandled.
     */
    private  class OnClickListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(!isInLineProgress(e.getX(), e.getY())) {
                return false;
            }

            mProgressPresent = getCurrentProgress(e.getX(), e.getY());
            computeThumbPos(mProgressPresent);
            if (mOnProgressChangeListener != null) {
                mOnProgressChangeListener.onProgressChanged(LineSliderBar.this, getProgress(), true);
                mOnProgressChangeListener.onStopTrackingTouch(LineSliderBar.this);
            }
            return true;
        }
    }

    /**
     * Truncates the result; for example at density 2.0, 15 dp gives 30 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getContext().getResources().getDisplayMetrics());
    }

    /*****************************************对外提供的方法*********************************************/
    public void setProgress(int progress) {
        // Clamps to min..max and stores the fraction; the listener gets the clamped value with
        // fromUser false. postInvalidate schedules the redraw and also works from a non-UI thread.
        System.out.println("setProgress = " + progress);
        if (progress > mMaxValue) {
            progress = mMaxValue;
        }
        if (progress < mMinValue) {
            progress = mMinValue;
        }

        // Stores the position as a fraction of the range. For example, 37 on 0..100 gives 0.37.
        // Equal bounds make a float division by zero, and BigDecimal rejects the NaN or infinity
        // with NumberFormatException.
        mProgressPresent = new BigDecimal((progress - mMinValue) * 1.0f / (mMaxValue - mMinValue)).floatValue();
        System.out.println("setProgress present = " + mProgressPresent);
        if (mOnProgressChangeListener != null) {
            mOnProgressChangeListener.onProgressChanged(LineSliderBar.this, progress, false);
        }
        computeThumbPos(mProgressPresent);
        postInvalidate();
    }

    /**
     * Rounds half up to an integer. Example: 0.375 on 0..100 gives 37.5, returned as 38; on 10..20
     * a fraction of 0.37 gives 13.7, returned as 14.
     */
    public int getProgress() {
        return new BigDecimal(mProgressPresent * (mMaxValue - mMinValue) + mMinValue).setScale(0, BigDecimal.ROUND_HALF_UP).intValue()  ;
    }

    /**
     * Only the bound changes. The stored fraction stays, so the thumb does not move and
     * getProgress maps it onto the new range. Example: 0.5 with max raised from 100 to 200 now
     * reads 100.
     */
    public void setMaxValue(int max) {
        mMaxValue = max;
    }

    /**
     * As in setMaxValue, the fraction is kept and reinterpreted against the new lower bound.
     */
    public void setMinValue(int min) {
        mMinValue = min;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener changeListener) {
        mOnProgressChangeListener = changeListener;
    }

    /**
     * Colours switch on the next draw; touches are refused from the next ACTION_DOWN on.
     */
    public void setEnable(boolean enable) {
        bEnable = enable;
        invalidate();
    }

    public int getMaxValue() {
        return mMaxValue;
    }
}
