/*
 * Draws two vertical sliders on the left and right of the view, a dashed line across the middle,
 * and a curve that joins the two thumbs through a short flat segment around the centre, with the
 * area under that curve filled by a vertical gradient. Each thumb's state is a 0..1 fraction that
 * getProgress and getProgress2 turn into an integer in min..max. onSizeChanged builds one path and
 * PathMeasure per line, and computeThumbPos and computeThumbPos2 use them to turn a fraction into
 * thumb coordinates. onDraw rebuilds the curve on every frame from those coordinates. Touch input
 * selects a thumb on ACTION_DOWN, moves it on ACTION_MOVE and reports the end on ACTION_UP or
 * ACTION_CANCEL.
 */
package com.welritro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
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
 * Both thumbs share one min..max range. Either thumb can be dragged, but only the left line
 * responds to single taps.
 */
public class LineSliderForFreqAdj extends View {

    /**
     * Content height, which is the view height minus vertical padding, set in onSizeChanged.
     * onDraw uses it as the bottom edge of the fill area and as the end point of the gradient.
     */
    float iHeightView;
    
    private static final int DEFAULT_LINE_WIDTH = 40;
    private static final int DEFAULT_LINE_COLOR_FILL = 0xFFCECECE;
    private static final int DEFAULT_THUMB_WIDTH = 2;

    private static final int DEFAULT_THUMB_RADIUS = 15;
    private static final int DEFAULT_THUMB_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_THUMB_SHADOW_RADIUS = 0;
    private static final int DEFAULT_THUMB_SHADOW_COLOR = 0xFF000000;

    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_MAX_VALUE = 100;
    private static final int DEFAULT_SHADOW_RADIUS = 0;

    /**
     * Values of the thumbMode attribute. initThumbPaint maps 1 and 2 to FILL_AND_STROKE and any
     * other value to STROKE.
     */
    private static final int THUMB_MODE_STROKE = 0;
    private static final int THUMB_MODE_FILL = 1;

    // 内圆 + 外阴影(描边圆环)
    private static final int THUMB_MODE_FILL_STROKE = 2;

    /**
     * Bundle keys under which the two thumb fractions are saved and restored.
     */
    private static final String KEY_PROGRESS_PRESENT = "PRESENT";
    private static final String KEY_PROGRESS_PRESENT2 = "PRESENT2";

    private float mLineWidth;
    private int mMinValue;
    private int mMaxValue;
    private int mShadowRadius;
    private int mLineColorFill;
    private float mThumbWidth;


    private float mThumbRadius;
    private int mThumbColor;
    private float mThumbShadowRadius;
    private int mThumbShadowColor;
    private int mThumbMode;

    /**
     * Centre of the flat middle segment of the curve. It is half the content width, and its y is
     * the dashed line's y.
     */
    private float mCenterX;
    private float mCenterY;

    /**
     * Left line geometry. The start is the bottom end and the end is the top end, so the seek path
     * runs upward.
     */
    private float mLineStartX;
    private float mLineStartY;
    private float mLineLength;
    private float mLineEndX;
    private float mLineEndY;

    private float mLine2StartX;
    private float mLine2StartY;
    private float mLine2Length;
    private float mLine2EndX;
    private float mLine2EndY;

    /**
     * Thumb centres, written only by computeThumbPos and computeThumbPos2 and read by onDraw and
     * the drag hit test.
     */
    private float mThumbX;
    private float mThumbY;
    private float mThumb2X;
    private float mThumb2Y;

    private float mDashLineStartX;
    private float mDashLineStartY;
    private float mDashLineEndX;
    private float mDashLineEndY;

    private Paint mLinePaint;
    private Paint mLinePaint2;
    private Paint mThumbPaint;
    private Paint mThumbPaint2;
    private Paint mDashLinePaint;
    private Paint mCurveLinePaint;

    private Paint mCurveFillPaint;
    /**
     * Bezier control points and segment ends of the connecting curve, recomputed in every onDraw
     * call.
     */
    float  fCurveControl1X,fCurveControl1Y, fCurveControl2X,fCurveControl2Y,fCurveControl3X,fCurveControl3Y,fCurveControl4X,fCurveControl4Y;
    float  fCurveEnd1X,fCurveEnd1Y,fCurveStart2X,fCurveStart2Y;

    // 存储设置的两个比例值
    private float mProgressPresent = 0.5f;
    /**
     * Both values stay within 0..1. A value of 0 puts the thumb at the bottom end of its line and
     * 1 puts it at the top.
     */
    private float mProgressPresent2 = 0.5f;

    /**
     * mCanDrag is decided on ACTION_DOWN. mAllowTouchSkip is only ever false here, so a move whose
     * fraction differs from the current one by more than 0.5 is ignored.
     */
    private boolean mCanDrag = false;
    private boolean mAllowTouchSkip = false;

    private Path mSeekPath;
    private Path mSeekPath2;

    private Path mCurvePath;
    private Path mCurveFillPath;
    // PathMeasure
    private PathMeasure mSeekPathMeasure;
    private PathMeasure mSeekPath2Measure;

    /**
     * Output buffers reused for every PathMeasure.getPosTan call, so no arrays are allocated
     * during drags.
     */
    private float[] mTempPos;
    private float[] mTempPos2;
    private float[] mTempTan;
    private float[] mTempTan2;

    private GestureDetector mDetector;
    /**
     * Stays the identity matrix, so mapPoints in judgeCanDrag and isInLineProgress leaves touch
     * coordinates as they are.
     */
    private Matrix mInvertMatrix;
    /**
     * Area covered by the stroked left line, built in onSizeChanged and used to decide whether a
     * single tap lands on it.
     */
    private Region mLineRegion;

    private OnProgressChangeListener mOnProgressChangeListener;
    private OnProgressChangeListener mOnProgressChangeListener2;

    private int[] mCurveColorsFill;

    /**
     * iThumb is 0 for no thumb, 1 for left and 2 for right. moved records whether a drag changed a
     * fraction. The last values start at -1, which lies outside the default 0..100 range, so the
     * first drag there is always reported.
     */
    private int iThumb = 0;
    private boolean moved = false;
    private int lastProgress = -1;
    private int lastProgress2 = -1;

    /**
     * The first listener receives events for the left thumb and the second for the right. fromUser
     * is true for touch input and false for setProgress, setProgress2 and state restore.
     */
    public interface OnProgressChangeListener {

        void onProgressChanged(LineSliderForFreqAdj slider, int newValue, boolean fromUser);

        void onStartTrackingTouch(LineSliderForFreqAdj slider);

        void onStopTrackingTouch(LineSliderForFreqAdj slider);
    }


    public LineSliderForFreqAdj(Context context) {
        this(context, null);
    }

    public LineSliderForFreqAdj(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initAttrs must run before initPaint because the paints take their widths and colours from
     * the attributes. setSaveEnabled lets onSaveInstanceState take part in state saving.
     */
    public LineSliderForFreqAdj(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSaveEnabled(true);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initAttrs(context, attrs);
        initData();
        initPaint();
    }


    private void initAttrs(Context context, AttributeSet attrs) {
        // Reads the sizes, colours, range and thumb mode from the styled attributes. Sizes fall
        // back to dp-based defaults.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineSliderBar);
        mLineWidth = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_lineWidth2, dp2px(DEFAULT_LINE_WIDTH));
        mMaxValue = typedArray.getInt(R.styleable.LineSliderBar_maxValue2, DEFAULT_MAX_VALUE);
        mMinValue = typedArray.getInt(R.styleable.LineSliderBar_minValue2, DEFAULT_MIN_VALUE);
        // An empty or inverted range resets both ends. For example, min 50 and max 50 become
        // 0..100, which keeps the divisor max - min positive in setProgress.
        if (mMaxValue <= mMinValue) {
            mMaxValue = DEFAULT_MAX_VALUE;
            mMinValue = DEFAULT_MIN_VALUE;
        }

        mThumbColor = typedArray.getColor(R.styleable.LineSliderBar_thumbColor2, DEFAULT_THUMB_COLOR);
        mThumbRadius = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_thumbRadius2, dp2px(DEFAULT_THUMB_RADIUS)); // 圆点 半径
        mThumbShadowRadius = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_thumbShadowRadius2, dp2px(DEFAULT_THUMB_SHADOW_RADIUS)); // 圆点的阴影 半径
        mThumbShadowColor = typedArray.getColor(R.styleable.LineSliderBar_thumbShadowColor2, DEFAULT_THUMB_SHADOW_COLOR); //圆点的阴影颜色
        mThumbWidth = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_thumbWidth2, dp2px(DEFAULT_THUMB_WIDTH));
        mThumbMode = typedArray.getInt(R.styleable.LineSliderBar_thumbMode2, THUMB_MODE_STROKE);

        mShadowRadius = typedArray.getDimensionPixelSize(R.styleable.LineSliderBar_shadowRadius2, dp2px(DEFAULT_SHADOW_RADIUS));
        mLineColorFill = typedArray.getColor(R.styleable.LineSliderBar_lineColorFill2, DEFAULT_LINE_COLOR_FILL);
        // Gradient colours for the curve fill, consumed by setShaderColor.
        mCurveColorsFill = getColorsByArrayResId(context, R.array.curve_colors_fill);

        typedArray.recycle();
    }

    /**
     * Reads each array entry as a colour. An entry that has no colour value becomes 0.
     */
    private int[] getColorsByArrayResId(Context context, int colorsArrayResId) {
        int[] colors = null;
        TypedArray array = context.getResources().obtainTypedArray(colorsArrayResId);
        colors = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            colors[i] = array.getColor(i, 0);
        }
        array.recycle();
        return colors;
    }

    /**
     * Allocates the paths, measures and buffers once. Layout and drawing later reset and refill
     * them instead of reallocating.
     */
    private void initData() {
        mSeekPath = new Path();
        mSeekPath2 = new Path();

        mCurvePath = new Path();
        mCurveFillPath =  new Path();

        mSeekPathMeasure = new PathMeasure();
        mSeekPath2Measure = new PathMeasure();

        mTempPos = new float[2];
        mTempPos2 = new float[2];
        mTempTan = new float[2];
        mTempTan2 = new float[2];

        // Fed every touch event at the end of onTouchEvent. Only single taps are handled.
        mDetector = new GestureDetector(getContext(), new OnClickListener());

        mInvertMatrix = new Matrix();
        mLineRegion = new Region();
    }

    private void initPaint() {
        initLinePaint();
        initThumbPaint();
    }

    /**
     * The line paints start white, and onDraw sets them to mLineColorFill before drawing. Round
     * caps extend each line by half the stroke width past its end points.
     */
    private void initLinePaint() {
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(mLineWidth);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);

        mLinePaint2 = new Paint();
        mLinePaint2.setColor(Color.WHITE);
        mLinePaint2.setAntiAlias(true);
        mLinePaint2.setStrokeWidth(mLineWidth);
        mLinePaint2.setStyle(Paint.Style.STROKE);
        mLinePaint2.setStrokeCap(Paint.Cap.ROUND);

        mDashLinePaint = new Paint();
        mDashLinePaint.setColor(Color.WHITE);
        mDashLinePaint.setAntiAlias(true);
        mDashLinePaint.setStrokeWidth(mLineWidth);
        mDashLinePaint.setStrokeCap(Paint.Cap.ROUND);
        // Dashes are 20 px long with 20 px gaps, drawn at full line width.
        mDashLinePaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));  //画长度为20 的线   ， 隔 20 像素  重复

        mCurveLinePaint = new Paint();
        mCurveLinePaint.setColor(Color.WHITE);
        mCurveLinePaint.setAntiAlias(true);
        mCurveLinePaint.setStrokeWidth(mLineWidth);
        mCurveLinePaint.setStyle(Paint.Style.STROKE);

        // Keeps the default FILL style. That matters at getFillPath in onDraw, where the curve
        // path is copied rather than stroked.
        mCurveFillPaint = new Paint();
        mCurveLinePaint.setAntiAlias(true);

    }


    /**
     * The two thumb paints are configured identically. Only the style depends on mThumbMode.
     */
    private void initThumbPaint() {
        mThumbPaint = new Paint();
        mThumbPaint.setAntiAlias(true); //抗锯齿
        mThumbPaint.setColor(mThumbColor);
        mThumbPaint.setStrokeWidth(mThumbWidth);
        mThumbPaint.setStrokeCap(Paint.Cap.ROUND);

        if (mThumbMode == THUMB_MODE_FILL) {
            mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE); //合并描边和填充
        } else if(mThumbMode == THUMB_MODE_FILL_STROKE) {
            mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            mThumbPaint.setStyle(Paint.Style.STROKE); //only 描边
        }

        mThumbPaint.setTextSize(56);

        mThumbPaint2 = new Paint();
        mThumbPaint2.setAntiAlias(true); //抗锯齿
        mThumbPaint2.setColor(mThumbColor);
        mThumbPaint2.setStrokeWidth(mThumbWidth);
        mThumbPaint2.setStrokeCap(Paint.Cap.ROUND);
        if (mThumbMode == THUMB_MODE_FILL) {
            mThumbPaint2.setStyle(Paint.Style.FILL_AND_STROKE); //合并描边和填充
        } else if(mThumbMode == THUMB_MODE_FILL_STROKE) {
            mThumbPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            mThumbPaint2.setStyle(Paint.Style.STROKE); //only 描边
        }

        mThumbPaint2.setTextSize(56);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stores the parent state next to the two fractions, so onRestoreInstanceState can unwrap
        // it from the Bundle.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // 保存2个比例值
        bundle.putFloat(KEY_PROGRESS_PRESENT, mProgressPresent);
        bundle.putFloat(KEY_PROGRESS_PRESENT2, mProgressPresent2);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // A missing key reads as 0, which puts that thumb at min.
            mProgressPresent = bundle.getFloat(KEY_PROGRESS_PRESENT);
            mProgressPresent2 = bundle.getFloat(KEY_PROGRESS_PRESENT2);
            state = bundle.getParcelable("superState");
        }

        // Listeners learn the restored values with fromUser false. Thumb coordinates are not
        // recomputed here; they follow from the fractions the next time computeThumbPos or
        // computeThumbPos2 runs, as in onSizeChanged.
        if (null != mOnProgressChangeListener) {
            mOnProgressChangeListener.onProgressChanged(this, getProgress(), false);
        }

        if (null != mOnProgressChangeListener2) {
            mOnProgressChangeListener2.onProgressChanged(this, getProgress2(), false);
        }
        super.onRestoreInstanceState(state);
    }

    // 单view用不到确定宽高
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // SeekPath初始化
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //去除padding后的宽高
        w = w - getPaddingLeft() - getPaddingRight();
        h = h - getPaddingTop() - getPaddingBottom();

        // Example at density 1 with a 15 px thumb, padding 0 and a 400 × 300 content area:
        // startOffset is 20. The left line runs at x 20 + 32 = 52 from y 280 up to y 20, with
        // length 260. The right line runs at x 400 - 20 - 32 = 348. The dashed line sits at y 150
        // and mCenterX is 200.
        float startOffset = mThumbRadius + 5;
        float w_edgeLength = w;
        float h_edgeLength = h;
        float startX = getPaddingLeft();
        float startY = getPaddingTop();

        // Kept for onDraw, which closes the fill path at this y.
        iHeightView = h_edgeLength;

        RectF mOval = new RectF(startX, startY, startX + w_edgeLength, startY + h_edgeLength);
        // 左侧竖线  起点(x,y)
        mLineStartX = mOval.left + startOffset + dp2px(32);
        mLineStartY = mOval.bottom  - startOffset;
        // 左侧竖线  终点(x,y)
        mLineEndX = mOval.left + startOffset + dp2px(32);
        mLineEndY = mOval.top + startOffset;
        // 左侧竖线 .. 线长
        mLineLength = Math.abs(mLineEndY - mLineStartY);

        // 右侧竖线  起点(x, y)
        mLine2StartX = mOval.right  - startOffset - dp2px(32);
        mLine2StartY = mOval.bottom  - startOffset;
        // 右侧竖线  终点(x, y)
        mLine2EndX = mOval.right  - startOffset - dp2px(32);
        mLine2EndY = mOval.top + startOffset;
        // 右侧竖线 .. 线长
        mLine2Length = Math.abs(mLine2EndY - mLine2StartY);

        // The dashed line spans the content rectangle horizontally at half the content height.
        mDashLineStartX = mOval.left;
        mDashLineStartY = h_edgeLength / 2;
        mDashLineEndX =  mOval.right;
        mDashLineEndY = h_edgeLength / 2;

        mCenterX = w_edgeLength / 2;
        mCenterY = mDashLineStartY; // 与虚线的 y 相同

        mSeekPath.reset();
        mSeekPath.moveTo(mLineStartX, mLineStartY); //左侧竖线 起点(下)
		mSeekPath.lineTo(mLineEndX, mLineEndY); //左侧竖线 终点(上)

        // Path的测量类PathMeasure
        mSeekPathMeasure.setPath(mSeekPath, false);
        // Must follow setPath. Otherwise the measure still holds the previous line, and the thumb
        // would land on the old geometry.
        computeThumbPos(mProgressPresent);
        // Taps are tested against the stroked left line, round caps included.
        Path linePath = new Path();
        mLinePaint.getFillPath(mSeekPath, linePath);
        // The clip region limits the tap area to the view's bounds.
        mLineRegion.setPath(linePath, new Region(0, 0, getWidth(), getHeight()));

        mSeekPath2.reset();
        mSeekPath2.moveTo(mLine2StartX, mLine2StartY);
        mSeekPath2.lineTo(mLine2EndX, mLine2EndY);
        mSeekPath2Measure.setPath(mSeekPath2, false);
        // Same order for the right line: the path is rebuilt, then measured, then the thumb is
        // placed from the stored fraction.
        computeThumbPos2(mProgressPresent2);
    }



    /**
     * Builds a vertical gradient from top down to iHeightView, with colours spread evenly because
     * the positions array is null. MIRROR repeats the gradient in reverse outside that span. A new
     * shader is made on every call.
     */
    private void setShaderColor(float top)
    {
       LinearGradient shader = new LinearGradient(
                0,
                top,
                0,
                iHeightView,
                mCurveColorsFill,
                null,
                Shader.TileMode.MIRROR);

        mCurveFillPaint.setShader(shader);

    }

    @Override
    protected void onDraw(Canvas canvas){
        // Drawing order sets the layering: dashed line, then clipped gradient fill, then both
        // lines, then thumbs, and last the curve stroke, so each later item covers earlier ones.
        super.onDraw(canvas);

        canvas.save();
        //恢复原始
        mLinePaint.setColor(mLineColorFill);
        mLinePaint2.setColor(mLineColorFill);
        mThumbPaint.setColor(mThumbColor);
        mThumbPaint.setColor(mThumbColor);

        canvas.drawLine(  mDashLineStartX, mDashLineStartY, mDashLineEndX, mDashLineEndY, mDashLinePaint);

        mCurvePath.reset();
        mCurvePath.moveTo(mThumbX, mThumbY);
        // The flat segment runs from 0.85 to 1.15 of mCenterX. With mCenterX 200 it spans x 170 to
        // 230.
        fCurveEnd1X = (float) (mCenterX-mCenterX*0.15);
        fCurveEnd1Y = mCenterY;
        fCurveStart2X = (float)(mCenterX+mCenterX*0.15);
        fCurveStart2Y = mCenterY ;

        // 进度相对中点的差值
        int iSaType1= ( mMaxValue -  mMinValue)/2 - (mMaxValue - getProgress());
        int iSaType2=( mMaxValue -  mMinValue)/2 - (mMaxValue- getProgress2()) ;

        // Control offsets are in pixels and scale with these raw value differences, not with the
        // view size. For example, 30 moves control 1 by 60 px right and 30 px up and control 2 by
        // 450 px left of the flat segment. At 0 each control point sits on a segment end, so that
        // piece is a straight line.
        fCurveControl1X = mThumbX+  Math.abs(iSaType1)*2;
        fCurveControl1Y = mThumbY- iSaType1;
        fCurveControl2X = fCurveEnd1X- Math.abs(iSaType1)*15;
        fCurveControl2Y = fCurveEnd1Y;
        fCurveControl3X = fCurveStart2X+ Math.abs(iSaType2)*15;
        fCurveControl3Y = fCurveStart2Y ;
        // Mirror of control 1 for the right thumb. Here x is pulled left and y uses the opposite
        // sign.
        fCurveControl4X = mThumb2X-Math.abs(iSaType2*2);
        fCurveControl4Y = mThumb2Y+ iSaType2;

        // Path order: left thumb, cubic to the flat segment start, straight line across, cubic to
        // the right thumb.
        mCurvePath.cubicTo( fCurveControl1X, fCurveControl1Y ,
                fCurveControl2X, fCurveControl2Y,
                fCurveEnd1X, fCurveEnd1Y);
        mCurvePath.lineTo(fCurveStart2X, fCurveStart2Y);
        mCurvePath.cubicTo(fCurveControl3X, fCurveControl3Y ,
                fCurveControl4X, fCurveControl4Y ,
                mThumb2X, mThumb2Y  );

        // Every branch below yields mThumbX, so the fill rectangle starts at the left thumb's x.
        float fillStartX=0;
        if(mThumbY>fCurveEnd1Y && mThumb2Y> fCurveEnd1Y)
        {
            fillStartX=mThumbX;
        } else{
            if(mThumbY<= mThumb2Y)
            {
                fillStartX=mThumbX;
            } else if(mThumbY> mThumb2Y)
            {
                fillStartX=mThumbX;
            }
        }

        // With the FILL style this copies mCurvePath into mCurveFillPath, leaving the curve itself
        // unchanged for the final stroke.
        mCurveFillPaint.getFillPath(mCurvePath, mCurveFillPath);

        // Drops to the bottom under the right thumb and then returns under the left thumb.
        // Clipping closes the contour, so the region lies between the curve and the bottom edge.
        mCurveFillPath.lineTo(mThumb2X, iHeightView);
        mCurveFillPath.lineTo(mThumbX, iHeightView);

        // 相交， 只画 mCurveFillPath 里的部分
        canvas.save();
        // The save and restore around this clip keep it from affecting the lines and thumbs drawn
        // afterwards.
        canvas.clipPath(mCurveFillPath, Region.Op.INTERSECT);
        setShaderColor(0);
        // The rectangle covers the full height between the thumbs. Only the part inside the clip
        // shows the gradient.
        canvas.drawRect(fillStartX,  0, mThumb2X, iHeightView, mCurveFillPaint);

        canvas.restore();

        //画线（开起+结束2点）
        canvas.drawLine(mLineStartX, mLineStartY, mLineEndX, mLineEndY, mLinePaint);
        canvas.drawLine(mLine2StartX, mLine2StartY, mLine2EndX, mLine2EndY, mLinePaint2);

        // 圆点
        canvas.drawCircle(mThumbX, mThumbY, mThumbRadius, mThumbPaint);
        canvas.drawCircle(mThumb2X, mThumb2Y, mThumbRadius, mThumbPaint2);

        canvas.drawPath(mCurvePath, mCurveLinePaint);

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps MOVE and UP events coming after DOWN. Every event
        // also triggers a redraw.
        super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both listeners get onStartTrackingTouch on every press, whichever thumb, if any,
                // was hit.
                moved = false;
                judgeCanDrag(event);
                if (mOnProgressChangeListener != null) {
                    mOnProgressChangeListener.onStartTrackingTouch(this);
                }
                if (mOnProgressChangeListener2 != null) {
                    mOnProgressChangeListener2.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mCanDrag) {
                    break;
                }

                if (iThumb == 1) {
                    float tempProgressPresent = getCurrentProgress(event.getX(), event.getY());
                    // Guards against jumps. With the current fraction at 0.2, a finger at 0.8
                    // differs by 0.6, so the move is ignored until the finger comes within 0.5.
                    if (mAllowTouchSkip || Math.abs(tempProgressPresent - mProgressPresent) <= 0.5f) {
                        mProgressPresent = tempProgressPresent;

                        computeThumbPos(mProgressPresent);
                        if (mOnProgressChangeListener != null) {
                            // Reports only when the rounded integer value changes, not for every
                            // pixel of movement.
                            if (getProgress() != lastProgress) {
                                mOnProgressChangeListener.onProgressChanged(this, getProgress(), true);
                                lastProgress = getProgress();
                            }
                        }

                        moved = true;
                    }
                } else if (iThumb == 2) {
                    float tempProgressPresent = getCurrentProgress2(event.getX(), event.getY());
                    if (mAllowTouchSkip || Math.abs(tempProgressPresent - mProgressPresent2) <= 0.5f) {
                        mProgressPresent2 = tempProgressPresent;

                        computeThumbPos2(mProgressPresent2);
                        if (mOnProgressChangeListener2 != null) {
                            if (getProgress2() != lastProgress2) {
                                mOnProgressChangeListener2.onProgressChanged(this, getProgress2(), true);
                                lastProgress2 = getProgress2();
                            }
                        }

                        moved = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // At most one stop callback is sent, and only after a drag actually moved a thumb.
                // A plain tap is reported by the gesture handler instead.
                if (mOnProgressChangeListener != null && moved && iThumb == 1) {
                    mOnProgressChangeListener.onStopTrackingTouch(this);
                } else if (mOnProgressChangeListener2 != null && moved && iThumb == 2) {
                    mOnProgressChangeListener2.onStopTrackingTouch(this);
                }
                moved = false;
                iThumb = 0;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            default:
        }

        // Runs after the switch, so onSingleTapUp sees the progress state already updated by this
        // event.
        mDetector.onTouchEvent(event);

        invalidate();
        return true;
    }

    /**
     * The left thumb is tested first, so when both thumbs are within range the left one wins. With
     * a 15 px radius the hit distance is 22.5 px from a thumb centre.
     */
    private void judgeCanDrag(MotionEvent event){
        float[] pos = new float[2];

        pos[0] = event.getX();
        pos[1] = event.getY();

        mInvertMatrix.mapPoints(pos);
        float distance = getDistance(pos[0], pos[1]);
        if (distance <= (mThumbRadius * 1.5)) {
            mCanDrag = true;
            iThumb = 1;
        } else {
            float distance2 = getDistance2(pos[0], pos[1]);
            if (distance2 <= (mThumbRadius * 1.5)) {
                mCanDrag = true;
                iThumb = 2;
            } else {
                mCanDrag = false;
                iThumb = 0;
            }
        }
    }

    /**
     * Converts a touch into a fraction of the left line, clamped to 0..1. With the line starting
     * at (52, 280) and length 260, a touch at (52, 150) gives 130 / 260 = 0.5, while (82, 150)
     * gives about 133.4 / 260 ≈ 0.51.
     */
    private float getCurrentProgress(float x, float y) {
        float currentPositon = getDiffPosition(x, y);
        float present = currentPositon / mLineLength;

        if (present < 0) {
            present = 0;
        }

        if (present > 1) {
            present = 1;
        }

        return present;
    }

    /**
     * Same conversion for the right line, using its own start point and length.
     */
    private float getCurrentProgress2(float x, float y) {
        float currentPositon = getDiffPosition2(x, y);
        float present = currentPositon / mLine2Length;

        if (present < 0) {
            present = 0;
        }

        if (present > 1) {
            present = 1;
        }

        return present;
    }

    /**
     * Returns the straight-line distance from the bottom end, so horizontal offset also adds to
     * it. Touches at or below the bottom end count as 0, and points above the top end exceed the
     * length, which the caller clamps to 1.
     */
    private float getDiffPosition(float x, float y) {
        float currentPositon;
        //这地方取巧了
        if (y >= mLineStartY) {
            currentPositon = 0;
        } else {
            currentPositon = (float) Math.sqrt((x - mLineStartX) * (x - mLineStartX) + ((y - mLineStartY) * (y - mLineStartY)));
        }

        return currentPositon;
    }

    private float getDiffPosition2(float x, float y) {
        float currentPositon;
        //这地方取巧了
        if (y >= mLine2StartY) {
            currentPositon = 0;
        } else {
            currentPositon = (float) Math.sqrt((x - mLine2StartX) * (x - mLine2StartX) + ((y - mLine2StartY) * (y - mLine2StartY)));
        }

        return currentPositon;
    }


    /**
     * Coordinates are truncated to int before the region test.
     */
    private boolean isInLineProgress(float x, float y) {
        float[] pos = new float[2];
        pos[0] = x;
        pos[1] = y;
        mInvertMatrix.mapPoints(pos);
        return mLineRegion.contains((int) pos[0], (int) pos[1]);
    }

    // 根据比例计算圆点位置
    private void computeThumbPos(float present) {
        if (present < 0) {
            present = 0;
        }

        if (present > 1) {
            present = 1;
        }

        if (mSeekPathMeasure == null) {
            return;
        }

        // mSeekPath的长 × 比例
        float distance = mSeekPathMeasure.getLength() * present;
        // 距离 -> 圓点 xy 坐标
        mSeekPathMeasure.getPosTan(distance, mTempPos, mTempTan);
        mThumbX = mTempPos[0];
        mThumbY = mTempPos[1];
    }

    /**
     * Same placement along the right line's measure, written to the second thumb's coordinates.
     */
    private void computeThumbPos2(float present) {
        if (present < 0) {
            present = 0;
        }

        if (present > 1) {
            present = 1;
        }

        if (mSeekPath2Measure == null) {
            return;
        }

        // mSeekPath2的长 × 比例
        float distance = mSeekPath2Measure.getLength() * present;
        mSeekPath2Measure.getPosTan(distance, mTempPos2, mTempTan2);
        mThumb2X = mTempPos2[0];
        mThumb2Y = mTempPos2[1];
    }

    /**
     * Euclidean distance from a point to the left thumb centre. getDistance2 does the same for the
     * right thumb.
     */
    private float getDistance(float x, float y) {
        return (float) Math.sqrt((x - mThumbX) * (x - mThumbX) + ((y - mThumbY) * (y - mThumbY)));
    }

    private float getDistance2(float x, float y) {
        return (float) Math.sqrt((x - mThumb2X) * (x - mThumb2X) + ((y - mThumb2Y) * (y - mThumb2Y)));
    }


    /**
     * The result is truncated to int. At density 2.0, dp2px(32) gives 64 px.
     */
    private int dp2px(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    /**
     * The value is clamped to min..max and stored as a ratio of the range. The listener gets the
     * clamped value. postInvalidate lets this be called off the UI thread.
     */
    public void setProgress(int newValue) {
        // Example with min 20 and max 120: a newValue of 70 stores 50 / 100 = 0.5. The listener
        // fires even when the value is unchanged, and lastProgress is left as it is.
        System.out.println("setProgress = " +newValue);
        if (newValue > mMaxValue) {
            newValue = mMaxValue;
        }

        if (newValue < mMinValue) {
            newValue = mMinValue;
        }

        // 算出设置值的比例
        mProgressPresent = new BigDecimal((newValue - mMinValue) * 1.0f / (mMaxValue - mMinValue)).floatValue();
        System.out.println("setProgress present = " +mProgressPresent);
        if (null != mOnProgressChangeListener) {
            mOnProgressChangeListener.onProgressChanged(this, newValue, false);
        }

        // 更新圆点位置
        computeThumbPos(mProgressPresent);
        postInvalidate();
    }

    /**
     * Same as setProgress but for the right thumb and the second listener.
     */
    public void setProgress2(int newValue) {
        System.out.println("setProgress2 = " +newValue);
        if (newValue > mMaxValue) {
            newValue = mMaxValue;
        }

        if (newValue < mMinValue) {
            newValue = mMinValue;
        }

        // 算出设置值的比例
        mProgressPresent2 = new BigDecimal((newValue - mMinValue) * 1.0f / (mMaxValue - mMinValue)).floatValue();
        System.out.println("setProgress2 present = " +mProgressPresent2);
        if (null != mOnProgressChangeListener2) {
            mOnProgressChangeListener2.onProgressChanged(this, newValue, false);
        }
        computeThumbPos2(mProgressPresent2);
        postInvalidate();
    }

    /**
     * Maps the fraction back to min..max and rounds half up. With 0..100 a fraction of 0.125 gives
     * 12.5, which rounds to 13.
     */
    public int getProgress() {
        //四捨五入
        return new BigDecimal(mProgressPresent * (mMaxValue - mMinValue) + mMinValue).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    public int getProgress2() {
        //四捨五入
        return new BigDecimal(mProgressPresent2 * (mMaxValue - mMinValue) + mMinValue).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    /**
     * Replaces any earlier listener. Passing null stops the callbacks.
     */
    public void setOnProgressChangeListener(OnProgressChangeListener l) {
        mOnProgressChangeListener = l;
    }

    public void setOnProgressChangeListener2(OnProgressChangeListener l) {
        mOnProgressChangeListener2 = l;
    }

    /**
     * Returns the effective maximum, after the fallback applied in initAttrs.
     */
    public int getMaxValue() {
        return mMaxValue;
    }

    /**
     * Handles single taps on the left line only. A tap moves the left thumb straight to the tapped
     * fraction, without the 0.5 jump limit that applies to drags.
     */
    private class OnClickListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returning false for taps outside the stroked line leaves the progress untouched.
            if (!isInLineProgress(e.getX(), e.getY())) {
                return false;
            }

            mProgressPresent = getCurrentProgress(e.getX(), e.getY());
            computeThumbPos(mProgressPresent);
            if (mOnProgressChangeListener != null) {
                mOnProgressChangeListener.onProgressChanged(LineSliderForFreqAdj.this, getProgress(), true);
                // The tap counts as a finished interaction, so the stop callback follows the
                // change right away.
                mOnProgressChangeListener.onStopTrackingTouch(LineSliderForFreqAdj.this);
            }
            return true;
        }
    }
}
