/*
 * Draws an arc-shaped slider and turns touches on it into a value between a minimum and a maximum.
 * The position is held as a fraction from 0 to 1 along the arc path (mProgressPresent).
 * setProgress, drags and taps write that fraction, computeThumbPos turns it into thumb
 * coordinates, and getProgress maps it back to a value, mirrored when the bar is reversed.
 * onSizeChanged builds the arc path, its hit region and the inverse rotation matrix, so thumb
 * placement, hit tests and drawing all depend on it having run. Layout happens in an unrotated
 * frame; onDraw rotates the canvas by mRotateAngle, and touch points are rotated back before they
 * are tested.
 */
package com.welritro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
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
 * Listeners hear of changes from setProgress and state restore with fromUser false, and from drags
 * and taps with fromUser true. bIsSync switches to a bind look with no thumb and no touch, and
 * bEnable switches to the disable colors.
 */
public class ArcSliderBar extends View {

    /**
     * 进度改变的监听接口
     */
    public interface OnProgressChangeListener {
        /**
         * 进度改变
         *
         * @param mArcSeekBar ArcSliderBar
         * @param progress    units of progress
         * @param fromUser    是否由用户触摸引起, true:用户触摸, false:代码设置
         */
        void onProgressChanged(ArcSliderBar mArcSeekBar, int progress, boolean fromUser);

        /**
         * 开始拖动
         *
         * @param mArcSeekBar ArcSliderBar
         */
        void onStartTrackingTouch(ArcSliderBar mArcSeekBar);

        /**
         * 停止拖动
         *
         * @param mArcSeekBar ArcSliderBar
         */
        void onStopTrackingTouch(ArcSliderBar mArcSeekBar);
    }

    /** 控件默认边长*/
    private static final int DEFAULT_EDGE_LENGTH = 260;
    /** 扇形开口的默认角度*/
    private static final float DEFAULT_OPEN_ANGLE = 120;
    /** 扇形线的默认宽度*/
    private static final int DEFAULT_ARC_WIDTH = 40;
    /** 扫描的默认角度*/
    private static final int DEFAULT_SWEEP_ANGLE = 260;
    /** Arc最大值*/
    private static final int DEFAULT_MAX_VALUE = 100;
    /** Arc最小值*/
    private static final int DEFAULT_MIN_VALUE = 0;
    /** 默认为逆向*/
    private static final boolean DEFAULT_REVERSE = true;
    /** 旋转角度*/
    private static final float DEFAULT_ROTATE_ANGLE = 90;
    /** 边框的默认宽度*/
    private static final int DEFAULT_BORDER_WIDTH = 0;
    /** 边框的默认颜色*/
    private static final int DEFAULT_BORDER_COLOR = Color.WHITE;
    /** 进度游标的默认颜色*/
    private static final int DEFAULT_THUMB_COLOR = Color.WHITE;
    /** 进度游标不可用时的默认颜色*/
    private static final int DEFAULT_THUMB_COLOR_DISABLE = 0xff0c1a39;
    /** 进度游标的默认半径*/
    private static final int DEFAULT_THUMB_RADIUS = 15;
    /** 进度游标的默认阴影半径*/
    private static final int DEFAULT_THUMB_SHADOW_RADIUS = 0;
    /** 进度游标阴影的默认颜色*/
    private static final int DEFAULT_THUMB_SHADOW_COLOR = 0xff000000;
    /** Arc阴影的默认半径*/
    private static final int DEFAULT_SHADOW_RADIUS = 0;
    /** 进度游标的画笔的默认宽度*/
    private static final int DEFAULT_THUMB_WIDTH = 2;
    /** 360°*/
    private static final float CIRCLE_ANGLE = 360;
    /** Arc默认使能*/
    private static final boolean DEFAULT_ENABLE = true;
    /** 是否高级同步显示*/
    private boolean bIsSync = false;
    /*** 进度游标的绘制模式, 空心, 填充, 填充+边框*/
    private static final int THUMB_MODE_STROKE = 0x00;
    /**
     * Values of the thumb_mode attribute. initThumbPaint maps both fill modes to FILL_AND_STROKE
     * and any other value to STROKE.
     */
    private static final int THUMB_MODE_FILL = 0x01;
    private static final int THUMB_MODE_FILL_STROKE = 0x02;

    /**
     * Bundle key for the saved progress fraction; the super state goes under its own key.
     */
    private static final String KEY_PROGRESS_PRESENT = "PRESENT";

    /** 旋转角度*/
    private float mRotateAngle;

    /** 扇形的开口角度*/
    private float mOpenAngle;

    /** 背景弧*/
    private Paint mArcPaint, mArcPaint2;
    /** 弧宽度*/
    private float mArcWidth;

    /** 外边框画笔*/
    private Paint mBorderPaint;
    /** 外边框宽度*/
    private int mBorderWidth;
    /** 外边框颜色*/
    private int mBorderColor;

    /** 进度游标画笔*/
    private Paint mThumbPaint;
    /** 渐变*/
    private int[] mArcColors;
    /** 渐变, 绑定状态*/
    private int[] mArcColorsBind;
    /** 渐变, 不可用范围*/
    private int[] mArcColorsDisable;
    /** 渐变*/
    private int[] mArcColorsFill;
    /** 渐变, 不可用范围*/
    private int[] mArcColorsDisableFill;
    /** 进度游标大小*/
    private float mThumbRadius;
    /** 进度游标宽度, 为空心的模式, 有效*/
    private float mThumbWidth;
    /** 进度游标阴影半径*/
    private float mThumbShadowRadius;
    /** 进度游标颜色*/
    private int mThumbColor;
    /** 进度游标不可用颜色*/
    private int mThumbColorDisable;
    /** 进度游标起始路径*/
    private Path mSeekPath;
    /** 进度游标阴影颜色*/
    private int mThumbShadowColor;
    /** 进度游标绘制模式*/
    private int mThumbMode;
    /**
     * Stroke width of mShadowPaint, the glow drawn under the fill arc while the thumb is held;
     * onDraw sets the glow's blur to twice this value.
     */
    private int mShadowRadius;

    /** 最大值*/
    private int mMaxValue;
    /** 最小值*/
    private int mMinValue;
    /** 圆弧中心坐标*/
    private float mCenterX;
    /**
     * Center of the arc bounds in view coordinates, set in onSizeChanged. It is the pivot for the
     * canvas rotation, the sweep gradients, the inverse matrix and getAngle.
     */
    private float mCenterY;

    /** 两个临时数据*/
    private float[] mTempPos;
    /** 两个临时数据*/
    private float[] mTempTan;

    /** 测量工具*/
    private PathMeasure mSeekPathMeasure;

    // 边框path
    private Path mBorderPath;

    /** 当前的进度游标所在位置*/
    private float mThumbX;
    /**
     * Thumb position in the unrotated frame, taken from the arc path by computeThumbPos, so it
     * only has meaning once onSizeChanged has built the path.
     */
    private float mThumbY;

    /** 手势识别*/
    private GestureDetector mDetector;
    /** 矩阵*/
    private Matrix mInvertMatrix;
    /** 圆弧区域*/
    private Region mArcRegion;
    /** 进度百分比*/
    private float mProgressPresent = 0;
    /** 进度监听*/
    private OnProgressChangeListener mOnProgressChangeListener;
    /** 是否能够拖动*/
    private boolean mCanDrag = false;
    /** 允许跳帧, 不顺滑, 如果是顺滑的拖动, 要一次性足够大*/
    private boolean mAllowTouchSkip = false;
    /** 是否是逆向*/
    private boolean mReverse = false;
    /** 使能控制*/
    private boolean bEnable = DEFAULT_ENABLE;

    /**
     * Bounds for the fill arc. It is the same RectF object that onSizeChanged positions, so it
     * ends up equal to the arc bounds.
     */
    private RectF seekFillRect;
    /**
     * Paint for the glow arc drawn under the fill while touch is set.
     */
    private Paint mShadowPaint;

    /**
     * True after at least one accepted drag step, and it gates onStopTrackingTouch on release. A
     * tap clears it, as the tap reports its own stop.
     */
    private boolean moved = false;
    /**
     * Last value reported during a drag; a move calls onProgressChanged only when getProgress
     * differs from it. It starts at -1 and is not reset between gestures.
     */
    private int lastProgress = -1;

    /**
     * Set when a press lands on the thumb and cleared on up or cancel; onDraw draws the glow arc
     * only while it is set.
     */
    private boolean touch = false;

    public ArcSliderBar(Context context) {
        this(context, null);
    }

    /**
     * Used when inflating from XML; the default style attribute is 0.
     */
    public ArcSliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The steps must run in this order. initPaint builds its paints from the sizes and colors that
     * initAttrs reads, and the setProgress call inside initAttrs runs before initData creates the
     * PathMeasure, which computeThumbPos guards against.
     */
    public ArcSliderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Saving only takes effect when the view has an id, and the saved state holds just the
        // progress fraction.
        setSaveEnabled(true);
        // A software layer lets the setShadowLayer glow and thumb shadow in onDraw draw on shapes;
        // hardware rendering supports shadow layers on shapes only on newer API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initAttrs(context, attrs);
        initData();
        initPaint();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // With null attrs (the one-argument constructor), every attribute falls back to its
        // default.
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.ArcSliderBar);
        mArcColors = getArcColors(context, t);
        mArcColorsFill = getArcColorsFill(context, t);
        mArcColorsBind = getArcColorsBind(context, t);
        mArcWidth = t.getDimensionPixelSize(R.styleable.ArcSliderBar_arc_width, dp2px
                (DEFAULT_ARC_WIDTH));
        mOpenAngle = t.getFloat(R.styleable.ArcSliderBar_open_angle, DEFAULT_OPEN_ANGLE);
        mRotateAngle = t.getFloat(R.styleable.ArcSliderBar_rotate_angle, DEFAULT_ROTATE_ANGLE);
        mMaxValue = t.getInt(R.styleable.ArcSliderBar_max_value, DEFAULT_MAX_VALUE);

        mMinValue = t.getInt(R.styleable.ArcSliderBar_min_value, DEFAULT_MIN_VALUE);
        // An empty or inverted range, for example max 10 with min 20, is replaced by 0..100 as a
        // whole rather than one end at a time.
        if (mMaxValue <= mMinValue) {
            mMaxValue = DEFAULT_MAX_VALUE;
            mMinValue = DEFAULT_MIN_VALUE;
        }

        // This must be read before the setProgress call below, because the stored fraction is
        // mirrored for reverse bars.
        mReverse = t.getBoolean(R.styleable.ArcSliderBar_reverse, DEFAULT_REVERSE);
        // The value defaults to the minimum. The listener is still null here, and the thumb is
        // placed later in onSizeChanged.
        setProgress(t.getInt(R.styleable.ArcSliderBar_progress, mMinValue));

        mBorderWidth = t.getDimensionPixelSize(R.styleable.ArcSliderBar_border_width, dp2px
                (DEFAULT_BORDER_WIDTH));
        mBorderColor = t.getColor(R.styleable.ArcSliderBar_border_color, DEFAULT_BORDER_COLOR);
        mThumbColor = t.getColor(R.styleable.ArcSliderBar_thumb_color, DEFAULT_THUMB_COLOR);
        mThumbColorDisable = t.getColor(R.styleable.ArcSliderBar_thumb_color_disable,
                DEFAULT_THUMB_COLOR_DISABLE);
        mThumbRadius = t.getDimensionPixelSize(R.styleable.ArcSliderBar_thumb_radius, dp2px
                (DEFAULT_THUMB_RADIUS));
        mThumbShadowRadius = t.getDimensionPixelSize(R.styleable.ArcSliderBar_thumb_shadow_radius,
                dp2px(DEFAULT_THUMB_SHADOW_RADIUS));
        mThumbShadowColor = t.getColor(R.styleable.ArcSliderBar_thumb_shadow_color,
                DEFAULT_THUMB_SHADOW_COLOR);
        mThumbWidth = t.getDimensionPixelSize(R.styleable.ArcSliderBar_thumb_width, dp2px
                (DEFAULT_THUMB_WIDTH));
        mThumbMode = t.getInt(R.styleable.ArcSliderBar_thumb_mode, THUMB_MODE_STROKE);
        mShadowRadius = t.getDimensionPixelSize(R.styleable.ArcSliderBar_shadow_radius, dp2px
                (DEFAULT_SHADOW_RADIUS));

        bEnable = t.getBoolean(R.styleable.ArcSliderBar_enable, DEFAULT_ENABLE);
        mArcColorsDisableFill = getArcColorsDisableFill(context, t);
        mArcColorsDisable = getArcColorsDisable(context, t);
        // The TypedArray is recycled last, so no attribute may be read after this.
        t.recycle();
    }

    private int[] getArcColors(Context context, TypedArray t) {
        // A resource id of 0 means the attribute was not given, so the default array is used; the
        // four getters below follow the same pattern.
        int arrayId = t.getResourceId(R.styleable.ArcSliderBar_arc_colors, 0);
        if (arrayId == 0) {
            arrayId = R.array.arc_colors_default;
        }
        return getColorsByArrayResId(context, arrayId);
    }

    private int[] getArcColorsFill(Context context, TypedArray t) {
        int arrayId = t.getResourceId(R.styleable.ArcSliderBar_arc_colors_fill, 0);
        if (arrayId == 0) {
            arrayId = R.array.arc_colors_default;
        }
        return getColorsByArrayResId(context, arrayId);
    }

    private int[] getArcColorsBind(Context context, TypedArray t) {
        int arrayId = t.getResourceId(R.styleable.ArcSliderBar_arc_colors_bind, 0);
        if (arrayId == 0) {
            arrayId = R.array.arc_colors_volume_bind;
        }
        return getColorsByArrayResId(context, arrayId);
    }

    private int[] getArcColorsDisable(Context context, TypedArray t) {
        int arrayId = t.getResourceId(R.styleable.ArcSliderBar_arc_colors_disable, 0);
        if (arrayId == 0) {
            arrayId = R.array.arc_colors_disable;
        }
        return getColorsByArrayResId(context, arrayId);
    }

    private int[] getArcColorsDisableFill(Context context, TypedArray t) {
        int arrayId = t.getResourceId(R.styleable.ArcSliderBar_arc_colors_disable_fill, 0);
        if (arrayId == 0) {
            arrayId = R.array.arc_colors_disable_fill;
        }
        return getColorsByArrayResId(context, arrayId);
    }

    /**
     * Reads each item of an array resource as a color, and an undefined item reads as 0. The
     * result has the array's length, and the gradient methods need at least two colors.
     */
    private int[] getColorsByArrayResId(Context context, int arrayResId) {
        TypedArray typedArray = context.getResources().obtainTypedArray(arrayResId);
        int[] colors = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            colors[i] = typedArray.getColor(i, 0);
        }
        typedArray.recycle();
        return colors;
    }

    /**
     * Creates the path, measure, matrix and region objects that onSizeChanged fills in. Taps go
     * through a GestureDetector that onTouchEvent feeds.
     */
    private void initData() {
        mSeekPath = new Path();
        mBorderPath = new Path();
        mSeekPathMeasure = new PathMeasure();
        mTempPos = new float[2];
        mTempTan = new float[2];

        mDetector = new GestureDetector(getContext(), new OnClickListener());

        mInvertMatrix = new Matrix();

        mArcRegion = new Region();
    }

    private void initPaint() {
        initArcPaint();
        initThumbPaint();
        initBorderPaint();
        initShadowPaint();
    }

    /**
     * Both arc paints stroke at the arc width with round caps, so the outline that getFillPath
     * produces in onSizeChanged includes the rounded ends. The gray color of mArcPaint2 is
     * replaced by the shader that onDraw sets on every draw.
     */
    private void initArcPaint() {
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStrokeWidth(mArcWidth);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);

        mArcPaint2 = new Paint();
        mArcPaint2.setAntiAlias(true);
        mArcPaint2.setStrokeWidth(mArcWidth);
        mArcPaint2.setStyle(Paint.Style.STROKE);
        mArcPaint2.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint2.setColor(Color.argb(0xff, 0xce, 0xce, 0xce));
    }

    /**
     * A ring of width mThumbWidth is drawn for the STROKE mode and for any unknown mode value.
     */
    private void initThumbPaint() {
        mThumbPaint = new Paint();
        mThumbPaint.setAntiAlias(true);
        mThumbPaint.setColor(mThumbColor);
        mThumbPaint.setStrokeWidth(mThumbWidth);
        mThumbPaint.setStrokeCap(Paint.Cap.ROUND);
        if (mThumbMode == THUMB_MODE_FILL) {
            mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else if (mThumbMode == THUMB_MODE_FILL_STROKE) {
            mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            mThumbPaint.setStyle(Paint.Style.STROKE);
        }
        mThumbPaint.setTextSize(56);
    }

    private void initBorderPaint() {
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The stroke width comes from the shadow_radius attribute; onDraw adds the white shadow layer.
     */
    private void initShadowPaint() {
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setStrokeWidth(mShadowRadius);
        mShadowPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the fraction is saved. Range and direction come from the attributes again, so a
        // restored fraction means the same value only while those attributes are unchanged.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putFloat(KEY_PROGRESS_PRESENT, mProgressPresent);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // A missing key reads as 0.
            mProgressPresent = bundle.getFloat(KEY_PROGRESS_PRESENT);
            state = bundle.getParcelable("superState");
        }

        // Reports the value getProgress reads, with fromUser false. The thumb is not moved here;
        // onSizeChanged places it from mProgressPresent.
        if (mOnProgressChangeListener != null) {
            mOnProgressChangeListener.onProgressChanged(this, getProgress(), false);
        }

        // The super state is handed on last, after the fraction is set and reported.
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED) { //  0, 什么都没写。
            widthMode = MeasureSpec.EXACTLY;
            widthSize = dp2px(DEFAULT_EDGE_LENGTH);
        } else if (widthMode == MeasureSpec.AT_MOST) { // 负数, -2 ^ 31, wrap-content.
            widthMode = MeasureSpec.EXACTLY; // 通知系统使用该宽度
            // Example: wrap_content with 300dp available gives 260dp, and with 200dp available
            // gives 200dp. EXACTLY sizes pass through unchanged.
            widthSize = Math.min(dp2px(DEFAULT_EDGE_LENGTH), widthSize);
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightMode = MeasureSpec.EXACTLY;
            heightSize = dp2px(DEFAULT_EDGE_LENGTH);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightMode = MeasureSpec.EXACTLY;
            heightSize = Math.min(dp2px(DEFAULT_EDGE_LENGTH), heightSize);
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, heightMode));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // realWidth is read only by the bind-status layout below; the arc's side length comes from
        // the height.
        int xPadding = getPaddingLeft() + getPaddingRight();
        int yPadding = getPaddingTop() + getPaddingBottom();

        int realWidth = w - xPadding;
        int realHeight = h - yPadding;

        float halfArcWidth = mArcWidth / 2;

        // 以可用高度作为边长
        float circleWidth = realHeight;

        // The inset from the square on each side. With default sizes at density 1 (arc width 40,
        // thumb width 2, thumb radius 15) it is 80 + 4 + 7.5 = 91.5 px.
        float roundSize = mArcWidth * 2 + mThumbWidth * 2;

        roundSize += mThumbRadius / 2;

        float rectLeft = getPaddingLeft();
        float rectTop = getPaddingTop();

        // The rect starts as a square of the available height at the padding corner. Only its
        // width is read below, and each set call evaluates all of its arguments before it changes
        // the rect.
        RectF rectF = new RectF(rectLeft, rectTop, rectLeft + circleWidth, rectTop +
                circleWidth);

        // 填充弧与底弧共用同一个矩形
        seekFillRect = rectF;

        // 之后的水平位置以视图左边为基准
        rectLeft = 0;

        // Normal layout: an inset square shifted sideways. For a 260 px square view with no
        // padding and roundSize 91.5, the non-reversed bounds are 181.5..258.5 across and
        // 91.5..168.5 down, centered at (220, 130). The reversed bounds are 1.5..78.5 across,
        // centered at (40, 130).
        if (bIsSync == false) {
            if (mReverse == false) {
                rectF.set(rectLeft + roundSize + (w - rectF.width() / 2) - halfArcWidth * 2, rectTop + roundSize,
                        rectLeft + circleWidth - roundSize + (w - rectF.width() / 2) - halfArcWidth * 2,
                        rectTop + circleWidth - roundSize);
            } else {
                rectF.set(rectLeft + roundSize - rectF.width() / 2 + halfArcWidth * 2, rectTop + roundSize,
                        rectLeft + circleWidth - roundSize - rectF.width() / 2 + halfArcWidth * 2,
                        rectTop + circleWidth - roundSize);
            }
        } else {
            // Bind layout: the inset side shrinks by rectSizeMove on each edge. In the same
            // example innerLength is 77, 85% of it truncates to 65, so rectSizeMove is 12 and the
            // arc side becomes 53 px.
            float innerLength = rectLeft + circleWidth - roundSize - (rectLeft + roundSize);
            // 同步显示时缩小到 85%
            int rectSizeMove = (int) innerLength - (int) (0.85f * innerLength);

            if (mReverse == false) {
                float innerWidth = rectLeft + circleWidth - roundSize - rectSizeMove - rectSizeMove / 2 - roundSize
                        - (rectLeft + roundSize + rectSizeMove - rectSizeMove / 2 - roundSize);
                // innerWidth is the shrunken side (53 in the example). When the width exceeds it,
                // the left edge moves to half the width, so in the example the bounds become
                // 136..189 across and 103.5..156.5 down.
                if (realWidth > innerWidth) {
                    rectLeft = realWidth / 2;
                }
                rectF.set(rectLeft + roundSize + rectSizeMove - rectSizeMove / 2 - roundSize, rectTop + roundSize + rectSizeMove, rectLeft + circleWidth - roundSize - rectSizeMove - rectSizeMove / 2 - roundSize, rectTop +
                        circleWidth - roundSize - rectSizeMove);
            } else {
                // The reversed bind layout shifts left by half the inset side; the example gives
                // 59..112 across.
                rectF.set(rectLeft + roundSize + rectSizeMove - rectSizeMove / 2 - innerLength / 2, rectTop + roundSize + rectSizeMove, rectLeft + circleWidth - roundSize - rectSizeMove - rectSizeMove / 2 - innerLength / 2, rectTop +
                        circleWidth - roundSize - rectSizeMove);
            }
        }

        mCenterX = rectF.centerX();
        mCenterY = rectF.centerY();

        mSeekPath.reset();
        // The arc runs clockwise from half the opening to 360 minus half, leaving the gap around
        // 0°. With the default 120° opening that is 60° to 300°, and the default 90° rotation in
        // onDraw turns the gap to the bottom.
        mSeekPath.addArc(rectF, mOpenAngle / 2, CIRCLE_ANGLE - mOpenAngle);
        // The path is not force-closed, so getLength is the arc length alone and fraction 1 lands
        // on the arc end.
        mSeekPathMeasure.setPath(mSeekPath, false);

        // The thumb has to be placed after the path is set, since computeThumbPos reads the
        // measure.
        computeThumbPos(mProgressPresent); //根据进度算出游标的位置
        resetShaderColor();

        mInvertMatrix.reset();
        // Maps touch points back into the unrotated frame that the path, region and thumb use;
        // onDraw applies the opposite rotation.
        mInvertMatrix.preRotate(-mRotateAngle, mCenterX, mCenterY);

        // The stroke outline of the arc, round caps included, becomes the border path. Clipped to
        // the view bounds, it also becomes the tap region that isInArcProgress tests.
        mArcPaint.getFillPath(mSeekPath, mBorderPath);
        mBorderPath.close();
        mArcRegion.setPath(mBorderPath, new Region(0, 0, w, h));
    }

    /**
     * 计算彩虹的颜色。
     */
    private void resetShaderColor() {
        // Spreads the colors evenly over the drawn part of the sweep. With a 120° opening, startP
        // is 60/360 ≈ 0.167 and endP is 300/360 ≈ 0.833, so three colors sit at about 0.167, 0.5
        // and 0.833. Gradient angles follow the unrotated frame, so the canvas rotation turns them
        // along with the arc.
        float startP = (mOpenAngle / 2) / CIRCLE_ANGLE;
        float endP = (CIRCLE_ANGLE - mOpenAngle / 2) / CIRCLE_ANGLE;

        int size = mArcColors.length - 1;
        float perD = (endP - startP) / size;
        float[] position = new float[mArcColors.length];
        for (int i = 0; i < mArcColors.length; i++) {
            position[i] = startP + i * perD;
        }
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, mArcColors, position);
        mArcPaint.setShader(sweepGradient);
    }

    /**
     * Same spacing as resetShaderColor, placing mArcColors on the fill paint; onDraw uses it when
     * the bar is enabled and not bound.
     */
    private void resetShaderColorForArcPaint2() {
        float startP = (mOpenAngle / 2) / CIRCLE_ANGLE;
        float endP = (CIRCLE_ANGLE - mOpenAngle / 2) / CIRCLE_ANGLE;

        int size = mArcColors.length - 1;
        float perD = (endP - startP) / size;
        float[] position = new float[mArcColors.length];
        for (int i = 0; i < mArcColors.length; i++) {
            position[i] = startP + i * perD;
        }
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, mArcColors, position);
        mArcPaint2.setShader(sweepGradient);
    }

    /**
     * Places mArcColorsFill on the background-arc paint; onDraw uses it whenever the bar is
     * enabled.
     */
    private void resetShaderColorFill() {
        float startP = (mOpenAngle / 2) / CIRCLE_ANGLE;
        float endP = (CIRCLE_ANGLE - mOpenAngle / 2) / CIRCLE_ANGLE;

        int size = mArcColorsFill.length - 1;
        float perD = (endP - startP) / size;
        float[] position = new float[mArcColorsFill.length];
        for (int i = 0; i < mArcColorsFill.length; i++) {
            position[i] = startP + i * perD;
        }
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, mArcColorsFill, position);
        mArcPaint.setShader(sweepGradient);
    }

    private void resetShaderColorForBind() {
        float startP = (mOpenAngle / 2) / CIRCLE_ANGLE;
        float endP = (CIRCLE_ANGLE - mOpenAngle / 2) / CIRCLE_ANGLE;

        int size = mArcColorsBind.length - 1;
        float perD = (endP - startP) / size;
        float[] position = new float[mArcColorsBind.length];
        for (int i = 0; i < mArcColorsBind.length; i++) {
            position[i] = startP + i * perD;
        }
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, mArcColorsBind, position);
        mArcPaint.setShader(sweepGradient);
    }

    /**
     * Places the bind colors on the fill paint, used by onDraw while bind status is on.
     */
    private void resetShaderColorForBind2() {
        float startP = (mOpenAngle / 2) / CIRCLE_ANGLE;
        float endP = (CIRCLE_ANGLE - mOpenAngle / 2) / CIRCLE_ANGLE;

        int size = mArcColorsBind.length - 1;
        float perD = (endP - startP) / size;
        float[] position = new float[mArcColorsBind.length];
        for (int i = 0; i < mArcColorsBind.length; i++) {
            position[i] = startP + i * perD;
        }
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, mArcColorsBind, position);
        mArcPaint2.setShader(sweepGradient);
    }

    /**
     * Places the disable colors on the fill paint, used while the bar is disabled.
     */
    private void resetShaderColorForDisable() {
        float startP = (mOpenAngle / 2) / CIRCLE_ANGLE;
        float endP = (CIRCLE_ANGLE - mOpenAngle / 2) / CIRCLE_ANGLE;

        int size = mArcColorsDisable.length - 1;
        float perD = (endP - startP) / size;
        float[] position = new float[mArcColorsDisable.length];
        for (int i = 0; i < mArcColorsDisable.length; i++) {
            position[i] = startP + i * perD;
        }
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, mArcColorsDisable, position);
        mArcPaint2.setShader(sweepGradient);
    }

    /**
     * Places the disable-fill colors on the background-arc paint, used while the bar is disabled.
     */
    private void resetShaderColorForDisableFill() {
        float startP = (mOpenAngle / 2) / CIRCLE_ANGLE;
        float endP = (CIRCLE_ANGLE - mOpenAngle / 2) / CIRCLE_ANGLE;

        int size = mArcColorsDisableFill.length - 1;
        float perD = (endP - startP) / size;
        float[] position = new float[mArcColorsDisableFill.length];
        for (int i = 0; i < mArcColorsDisableFill.length; i++) {
            position[i] = startP + i * perD;
        }
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, mArcColorsDisableFill, position);
        mArcPaint.setShader(sweepGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Everything drawn below is laid out in the unrotated frame and turned by mRotateAngle
        // about the arc center.
        canvas.rotate(mRotateAngle, mCenterX, mCenterY);

        // The thumb sits in the unrotated frame, so its angle compares directly with the arc's
        // start and end angles.
        float thumbAngle = getAngle(mThumbX, mThumbY); // 0~360

        // Each branch replaces both arc shaders, so the state setters only need to request a
        // redraw.
        if (!bEnable) {
            resetShaderColorForDisable();
            resetShaderColorForDisableFill();
        } else if (bIsSync == true) {
            resetShaderColorFill();
            resetShaderColorForBind2();
        } else {
            resetShaderColorFill();
            resetShaderColorForArcPaint2();
        }

        canvas.drawPath(mSeekPath, mArcPaint);

        // The non-reversed fill runs from the arc start to the thumb. With a 120° opening and the
        // thumb at 180°, it sweeps 120° starting from 60°.
        if (mReverse == false) {
            if (touch) {
                // The glow arc spans the same range under the fill, only while a press that
                // started on the thumb is held.
                mShadowPaint.setShadowLayer(mShadowRadius * 2, 0, 0, Color.WHITE);
                canvas.drawArc(seekFillRect, mOpenAngle / 2, thumbAngle - mOpenAngle / 2, false, mShadowPaint);
            }
            canvas.drawArc(seekFillRect, mOpenAngle / 2, thumbAngle - mOpenAngle / 2, false, mArcPaint2);
        } else {
            if (touch) {
                mShadowPaint.setShadowLayer(mShadowRadius * 2, 0, 0, Color.WHITE);
                canvas.drawArc(seekFillRect, thumbAngle, (CIRCLE_ANGLE - mOpenAngle / 2) - thumbAngle, false, mShadowPaint);
            }
            // The fill runs from the thumb to the arc end. With the default 120° opening and the
            // thumb at 180°, the sweep is 300 − 180 = 120, so the fill covers 180° to 300°.
            canvas.drawArc(seekFillRect, thumbAngle, (CIRCLE_ANGLE - mOpenAngle / 2) - thumbAngle, false, mArcPaint2);
        }

        // The border is the arc outline from onSizeChanged, stroked only when its width is
        // positive.
        if (mBorderWidth > 0)
            canvas.drawPath(mBorderPath, mBorderPaint);

        // The thumb color is set on each draw because the enable state can change between draws.
        if (!bEnable) {
            mThumbPaint.setColor(mThumbColorDisable);
        } else {
            mThumbPaint.setColor(mThumbColor);
        }

        // No thumb is drawn in bind status. Its shadow is drawn only when the bar is enabled and
        // has a shadow radius, and it is cleared right away so later frames without a shadow carry
        // none.
        if (mThumbShadowRadius > 0 && !bIsSync && bEnable) {
            mThumbPaint.setShadowLayer(mThumbShadowRadius, 0, 0, mThumbShadowColor);
            canvas.drawCircle(mThumbX, mThumbY, mThumbRadius, mThumbPaint);
            mThumbPaint.clearShadowLayer();
        } else if (!bIsSync){
            canvas.drawCircle(mThumbX, mThumbY, mThumbRadius, mThumbPaint);
        }

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call's result is ignored; this method returns true except when it refuses a
        // press.
        super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //判断是否可以拖动
                if(!bEnable)
                    return false;

                // Disabled or bound bars refuse the press, so the rest of that gesture is not
                // delivered here. Flag changes made later do not end a gesture that was already
                // accepted.
                if(bIsSync == true)
                    return false;

                // Cleared for each gesture, so a stop is reported on release only for a drag that
                // moved the thumb.
                moved = false;
                // Dragging is allowed only when the press is near the thumb, but
                // onStartTrackingTouch below fires for any accepted press, on the thumb or not.
                judgeCanDrag(event);

                // 开始
                if (mOnProgressChangeListener != null) {
                    mOnProgressChangeListener.onStartTrackingTouch(this);
                }
                // The detector sees the down event so it can recognise a tap on release.
                mDetector.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE: {
                if (mCanDrag) {
                    float tempProgressPresent = getCurrentProgress(event.getX(), event.getY());
                    // Steps that jump more than half the arc are dropped unless skipping is
                    // allowed. This keeps a finger crossing the gap from flipping the thumb from
                    // one end to the other, for example from 0.05 to 1.0.
                    if (mAllowTouchSkip || Math.abs(tempProgressPresent - mProgressPresent) <= 0.5f) {
                        mProgressPresent = tempProgressPresent;
                        computeThumbPos(mProgressPresent);//计算游标的位置

                        // 正在拖动
                        if (mOnProgressChangeListener != null && (getProgress() != lastProgress)) {
                            mOnProgressChangeListener.onProgressChanged(this, getProgress(), true);
                            lastProgress = getProgress();
                        }

                        moved = true;
                        mDetector.onTouchEvent(event);
                        invalidate();
                        break;
                    } else {
                        // A rejected step leaves the fraction and the thumb unchanged.
                        mDetector.onTouchEvent(event);
                        invalidate();
                        break;
                    }
                } else {
                    mDetector.onTouchEvent(event);
                    invalidate();
                    break;
                }
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the glow.
                touch = false;
                // The detector is fed before the check below, so a tap is recognised here and runs
                // onSingleTapUp, which reports its own stop and clears moved.
                mDetector.onTouchEvent(event);
                if (mOnProgressChangeListener != null && moved) {
                    mOnProgressChangeListener.onStopTrackingTouch(this);
                }
                break;
            default:
                // Other actions, such as extra pointers, only go to the detector.
                mDetector.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    /**
     * 判断是否能够拖动, 仅仅判断游标范围
     *
     * @param event
     */
    private void judgeCanDrag(MotionEvent event) {
        // The thumb position is in the unrotated frame, so the touch point is rotated back before
        // the distance is measured.
        float[] point = new float[]{event.getX(), event.getY()};   //  计算旋转后原来坐标的位置。
        mInvertMatrix.mapPoints(point);// 逆旋转回未旋转的坐标系

        // The hit radius is 1.5 thumb radii, so with a 15 px thumb a press within 22.5 px counts.
        if (getDistance(point[0], point[1]) <= mThumbRadius * 1.5) {
            touch = true;
            mCanDrag = true;
        } else {
            touch = false;
            mCanDrag = false;
        }
    }

    private boolean isInArcProgress(float x, float y) {
        float[] point = new float[]{x, y};   //  计算旋转后原来坐标的位置。
        mInvertMatrix.mapPoints(point);// 逆旋转回未旋转的坐标系
        // Region coordinates are integers, so the mapped point is truncated.
        return mArcRegion.contains((int) point[0], (int) point[1]);
    }

    /**
     * 根据坐标, 计算游标的进度百分比
     *
     * @param x
     * @param y
     * @return
     */
    private float getCurrentProgress(float x, float y) {
        // Returns the fraction of the open arc measured from its start. With rotation 90 and
        // opening 120, a point left of center is at about 180° on screen, which is 90° unrotated
        // and 30° past the arc start, giving 30 / 240 = 0.125. Points in the gap fall below 0 or
        // above 1 and are clamped: the half of the gap after the arc end gives 1, and the half
        // before the start gives 0.
        float diffAngle = getDiffAngle(x, y);

        // 圆弧所占比例
        float progress = diffAngle / (CIRCLE_ANGLE - mOpenAngle);

        if (progress < 0) {
            progress = 0;
        }

        if (progress > 1) {
            progress = 1;
        }

        return progress;
    }

    /**
     * 获得旋转后, 相对弧起点的角度
     *
     * @param x
     * @param y
     * @return
     */
    private float getDiffAngle(float x, float y) {
        float circleAngle = getAngle(x, y);

        float diffAngle = circleAngle - mRotateAngle;  // 减去旋转的角度量
        if (diffAngle < 0) {
            // Negative angles wrap into 0..360; for example, screen 45° with rotation 90 gives
            // -45, which becomes 315.
            diffAngle = (CIRCLE_ANGLE + diffAngle) % CIRCLE_ANGLE;
        }

        // The result is measured from the arc start and may be negative or run past the sweep;
        // getCurrentProgress clamps it.
        return diffAngle - mOpenAngle / 2;// 减去开口角度的一半
    }

    /**
     * 计算点相对圆心的角度
     *  右 0, 下 90, 左 180, 上 270
     * @param x
     * @param y
     * @return
     */
    private float getAngle(float x, float y) {
        // 计算圆心到此点的角度
        float circleAngle = (float) (Math.atan2(y - mCenterY, x - mCenterX) * 180 / 3.14f);//得到当前的角度。

        // atan2 gives -180..180 in y-down view coordinates, so negative results are shifted by 360
        // into 0..360, with angles increasing clockwise on screen.
        if (circleAngle < 0) {
            circleAngle = CIRCLE_ANGLE + circleAngle;
        }

        return circleAngle;
    }

    /**
     * 两点距离
     *
     * @param toX
     * @param toY
     * @return
     */
    private float getDistance(float toX, float toY) {
        // Distance from the given point to the thumb, both in the unrotated frame.
        return (float) Math.sqrt((toX - mThumbX) * (toX - mThumbX) + (toY - mThumbY) * (toY -
                mThumbY));
    }

    private int dp2px(int dp) {
        // The density conversion truncates; at density 1.5, 15 dp gives 22 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext()
                .getResources().getDisplayMetrics());
    }

    /**
     * 根据当前的进度, 计算游标的位置
     */
    private void computeThumbPos(float progressPresent) {
        // The fraction is clamped to 0..1 before use, so a stored value outside that range still
        // places the thumb at an end.
        float present = progressPresent;

        if (progressPresent < 0) {
            present = 0;
        }

        if (present > 1) {
            present = 1;
        }

        // Guards the call that setProgress makes during construction, before initData has created
        // the measure.
        if (mSeekPathMeasure == null) {
            return;
        }

        // Distance along the arc path. On a 240° arc of radius 100, fraction 0.5 is about 209 px
        // from the start, at the 180° point.
        float distance = mSeekPathMeasure.getLength() * present;
        mSeekPathMeasure.getPosTan(distance, mTempPos, mTempTan);
        mThumbX = mTempPos[0];
        mThumbY = mTempPos[1];
    }

    /**
     * Uses the stored fraction, which is mirrored for reverse bars, so it picks the color at the
     * thumb's place along the arc rather than by value.
     */
    public int getColor() {
        return getColor(mProgressPresent);
    }

    /**
     * 根据比例获得颜色
     *
     * @param radio between 0 and 1
     * @return
     */
    private int getColor(float radio) {
        // Colors are spread evenly over 0..1, and the two neighbours of the fraction are blended.
        // With three colors the spacing is 0.5; for 0.75 the test first passes at i = 2, so colors
        // 1 and 2 are mixed at (0.75 − 0.5) / 0.5 = 0.5.
        float diatance = 1.0f / (mArcColors.length - 1);

        // Fractions at or past 1 return the last color, and fractions at or below 0 return the
        // first color from the loop.
        if (radio >= 1) {
            return mArcColors[mArcColors.length - 1];
        }

        for (int i = 0; i < mArcColors.length; i++) {
            if (radio <= i * diatance) {
                if (i == 0) {
                    return mArcColors[0];
                }

                int startColor = mArcColors[i - 1];
                int endColor = mArcColors[i];
                float areaRatio = getAreaRadio(radio, (i - 1) * diatance, i * diatance);
                return getColorFrom(startColor, endColor, areaRatio);
            }
        }

        return Color.WHITE;
    }

    /**
     * 计算在区域内的比例
     *
     * @param radio
     * @param startPosition
     * @param endPosition
     * @return
     */
    private float getAreaRadio(float radio, float startPosition, float endPosition) {
        // Position of radio between the two stops, 0 at the start and 1 at the end.
        return (radio - startPosition) / (endPosition - startPosition);
    }

    /**
     * 在一个颜色分布区域内, 根据比例获取渐变色
     *
     * @param startColor
     * @param endColor
     * @param ratio
     * @return
     */
    private int getColorFrom(int startColor, int endColor, float ratio) {
        // Channels are blended separately and rounded by adding 0.5 before truncating: red from 0
        // to 255 at ratio 0.5 gives 127.5 + 0.5, so 128. The result is opaque whatever alpha the
        // inputs carry.
        int redStart = Color.red(startColor);
        int blueStart = Color.blue(startColor);
        int greenStart = Color.green(startColor);
        int redEnd = Color.red(endColor);
        int blueEnd = Color.blue(endColor);
        int greenEnd = Color.green(endColor);

        int red = (int) (redStart + ((redEnd - redStart) * ratio + 0.5));
        int greed = (int) (greenStart + ((greenEnd - greenStart) * ratio + 0.5));
        int blue = (int) (blueStart + ((blueEnd - blueStart) * ratio + 0.5));

        return Color.argb(0xff, red, greed, blue);
    }

    /**
     * 设置进度
     *
     * @param progress units of seek
     */
    public void setProgress(int progress) {
        // Out-of-range values are clamped first, and the listener receives the clamped value; 150
        // on a 0..100 bar becomes 100.
        if (progress > mMaxValue)
            progress = mMaxValue;
        if (progress < mMinValue)
            progress = mMinValue;

        System.out.println("setProgress = " + progress);
        // Reverse bars store the mirrored fraction, so the thumb starts from the far end of the
        // arc. max must stay above min, or the division yields NaN or Infinity and the BigDecimal
        // constructor throws NumberFormatException.
        if (mReverse) {
            BigDecimal bg = new BigDecimal(1.0f - (float)(progress - mMinValue) / (mMaxValue - mMinValue));
            mProgressPresent = bg.floatValue();
        } else {
            BigDecimal bg2 = new BigDecimal((float)(progress - mMinValue) / (mMaxValue - mMinValue));
            mProgressPresent = bg2.floatValue();
        }

        System.out.println("setProgress present = " + mProgressPresent);
        // The listener is called before the thumb is recomputed and redrawn.
        if (mOnProgressChangeListener != null)
            mOnProgressChangeListener.onProgressChanged(this, progress, false);

        computeThumbPos(mProgressPresent);
        // postInvalidate lets the redraw request come from any thread.
        postInvalidate();
    }

    // 不考虑逆向, 直接按百分比换算成数值
    public int getmProgress() {
        // The fraction is mapped straight to a value without undoing the reverse mirror. With a
        // reversed 0..100 bar, setProgress(30) stores 0.70, so this returns 70 while getProgress
        // returns 30. The callbacks report getProgress instead.
        BigDecimal bg = new BigDecimal(mProgressPresent * (mMaxValue - mMinValue) + mMinValue);
        // Rounds half up, so fraction 0.125 on 0..100 gives 12.5, which becomes 13.
        return bg.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    public int getProgress() {
        if (mReverse == false) {
            // Forward bars: fraction times range plus min, rounded half up, so 0.125 on 0..100
            // gives 13.
            BigDecimal bg = new BigDecimal(mProgressPresent * (mMaxValue - mMinValue) + mMinValue);
            return bg.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            // The mirrored fraction maps back to the value, so a stored 0.70 reads 30 in a 0..100
            // range.
            float ftmp = 1.0f - mProgressPresent;
            BigDecimal bg = new BigDecimal(ftmp);
            ftmp = bg.floatValue();

            // Example: a stored 0.125 on 0..100 gives 0.875 × 100 = 87.5, rounded to 88.
            BigDecimal bg2 = new BigDecimal(ftmp * (mMaxValue - mMinValue) + mMinValue);
            return bg2.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }
    }

    /**
     * Handles taps. A tap inside the arc stroke jumps the thumb there with no half-arc limit,
     * reports the value as user-made and also reports a stop.
     */
    private class OnClickListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(final MotionEvent event) {
            // Taps outside the stroke region, including taps in the gap, are ignored.
            if (!isInArcProgress(event.getX(), event.getY())) {
                return false;
            }
            mProgressPresent = getCurrentProgress(event.getX(), event.getY());
            // There is no invalidate here; onTouchEvent redraws after feeding the detector.
            computeThumbPos(mProgressPresent);
            if (mOnProgressChangeListener != null) {
                mOnProgressChangeListener.onProgressChanged(ArcSliderBar.this, getProgress(), true);
                mOnProgressChangeListener.onStopTrackingTouch(ArcSliderBar.this);
            }
            moved = false;
            return true;
        }
    }

    /**
     * onDraw puts these colors on the fill arc when the bar is enabled and not bound, and getColor
     * reads them; the gradient needs at least two.
     */
    public void setArcColors(int[] colors) {
        mArcColors = colors;
        resetShaderColor();
        postInvalidate();
    }

    /**
     * Changes the range without touching the fraction, so the thumb stays put and getProgress
     * changes. Fraction 0.5 on 0..100 reads 50, and after setMaxValue(200) it reads 100. No redraw
     * is requested.
     */
    public void setMaxValue(int v) {
        mMaxValue = v;
    }
    /**
     * Shifts the range in the same way; with fraction 0.5 and max 100, setting min to 20 makes the
     * value read 60.
     */
    public void setMinValue(int v) {
        mMinValue = v;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    /**
     * Loads the colors from an array resource and applies them as above.
     */
    public void setArcColors(int arrayRes) {
        int[] colors = getColorsByArrayResId(getContext(), arrayRes);
        setArcColors(colors);
    }

    /**
     * Replaces any previous listener; passing null stops the callbacks.
     */
    public void setOnProgressChangeListener(OnProgressChangeListener onProgressChangeListener) {
        mOnProgressChangeListener = onProgressChangeListener;
    }

    /**
     * Bind status hides the thumb, refuses new presses and switches the fill arc to the bind
     * colors. The smaller bind layout in onSizeChanged takes effect only at the next size change;
     * this call only redraws.
     */
    public void setBindStatus(boolean b) {
        bIsSync = b;
        invalidate();
    }

    /**
     * Disabled bars use the disable colors and refuse new presses, but a gesture already in
     * progress is still handled.
     */
    public void setEnable(boolean b) {
        bEnable = b;
        invalidate();
    }
}
