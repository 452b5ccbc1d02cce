/*
 * Draws a check mark that grows along its stroke over ANIMATOR_TIME milliseconds. The constructor
 * sets up the paints and the mark animator, then posts the path and gradient setup until the view
 * has a width. startAnimator shows the view and runs the animator; each frame stores the animated
 * fraction, and onDraw copies that share of the path into mDstPath and strokes it. initAnimator
 * hides the view, which startAnimator needs before it will replay.
 */
package com.bravotix.benben.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class MarkView extends View {

    private Path mCirclePath;
    private Paint mPaint;
    private float mPathLength;
    private PathMeasure mPathMeasure;
    private Path mDstPath;
    private ValueAnimator mRightMarkValueAnimator;
    private ValueAnimator mCircleValueAnimator;
    private float mAnimatorValue;
    private boolean mIsHasCircle = false;
    public static final int ANIMATOR_TIME = 500;
    private int mRealSize;
    private int mStartColor = Color.parseColor("#6D3EFC");
    private int mEndColor = Color.parseColor("#6D3EFC");
    private float mStrokeWidth=4;
    /**
     * 默认尺寸宽高
     */
    private static final int DEFAULT_SIZE = 15;
    private Paint hootPaint;

    public MarkView(Context context) {
        this(context, null);
    }

    public MarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        initMarkAnimator();
        // Posted because getWidth() is still 0 in the constructor; the tick path and shader are
        // sized from the laid-out width.
        post(new Runnable() {
            @Override
            public void run() {
                initRightMarkPath();
                initShader();
            }
        });
    }

    public void startAnimator() {
        // Only runs from a non-visible state, so a second call while shown does not restart the
        // stroke; call initAnimator first to replay.
        if (getVisibility() == VISIBLE) return;
        // If the posted setup has not run yet, another is queued; the animator still starts now
        // and onDraw draws nothing until mDstPath exists.
        if (mPathMeasure == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    initRightMarkPath();
                    initShader();
                }
            });
        }

        setVisibility(VISIBLE);
        // Applied at each start, so setStrokeWidth takes effect on the next run; a gradient set by
        // initShader paints the stroke instead of this color.
        hootPaint.setStrokeWidth(mStrokeWidth);
        hootPaint.setColor(mStartColor);
        mRightMarkValueAnimator.start();
    }

    public void initAnimator() {
        setVisibility(INVISIBLE);
    }

    /**
     * The gradient takes these colors only when initShader runs in the posted setup, so later
     * calls change just the plain color set at the next start.
     */
    public void setColor(int startColor, int endColor) {
        mStartColor = startColor;
        mEndColor = endColor;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Wrap-content (AT_MOST) on either side gives a fixed 15 px square; otherwise the square
        // takes the smaller side, never below 15. For example, exact 100 by 60 gives 60 by 60.
        boolean isNotSpecified = widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST;
        int circleSize = Math.min(widthSize, heightSize);

        if (isNotSpecified) {
            setMeasuredDimension(DEFAULT_SIZE, DEFAULT_SIZE);
        } else {
            int size = Math.max(circleSize, DEFAULT_SIZE);
            setMeasuredDimension(size, size);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDstPath == null) {
            return;
        }

        // The origin point comes first, but the segment starts with a move, so the visible stroke
        // still begins at the tick's first point.
        mDstPath.reset();
        mDstPath.lineTo(0, 0);

        // Stop distance is the path length times the animated fraction; a 61.8 px tick at fraction
        // 0.5 shows its first 30.9 px.
        float stop = mPathLength * mAnimatorValue;
        mPathMeasure.getSegment(0, stop, mDstPath, true);

        canvas.drawPath(mDstPath, hootPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels animators still running so they stop calling invalidate on a detached view.
        boolean isCAniRunning = mCircleValueAnimator != null && mCircleValueAnimator.isRunning();
        if (isCAniRunning) {
            mCircleValueAnimator.cancel();
        }

        boolean isMAniRunning = mRightMarkValueAnimator != null && mRightMarkValueAnimator.isRunning();
        if (isMAniRunning) {
            mRightMarkValueAnimator.cancel();
        }
    }

    private void initShader() {
        // The gradient runs diagonally from the top-left to the bottom-right corner and repeats
        // beyond it; with both default colors equal it looks solid.
        LinearGradient mLinearGradient = new LinearGradient(0, 0, mRealSize, mRealSize, mStartColor, mEndColor, Shader.TileMode.REPEAT);
        hootPaint.setShader(mLinearGradient);
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#00000000"));
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // hootPaint用来画前景(对勾)
        hootPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hootPaint.setStyle(Paint.Style.STROKE);
        hootPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void initCirclePath() {
        mRealSize = getWidth();
        mCirclePath = new Path();
        // Radius is two thirds of half the width, so a 30 px view gets a 10 px circle around its
        // center.
        float mCircleRadius = mRealSize / 2f / 3 * 2;
        mCirclePath.addCircle(mRealSize / 2f, mRealSize / 2f, mCircleRadius, Path.Direction.CW);
        mPathMeasure = new PathMeasure();
        mPathMeasure.setPath(mCirclePath, false);
        mPathLength = mPathMeasure.getLength();
        mDstPath = new Path();
    }

    private void initCircleAnimator() {
        mCircleValueAnimator = ValueAnimator.ofFloat(0, 1);
        mCircleValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        // With zero duration the circle step ends at once; its end listener then rebuilds the mark
        // animator and path and starts the mark.
        mCircleValueAnimator.setDuration(0);
        mCircleValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mCircleValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mIsHasCircle = true;
                initMarkAnimator();
                initRightMarkPath();
                mRightMarkValueAnimator.start();
            }
        });
    }

    private void initMarkAnimator() {
        mRightMarkValueAnimator = ValueAnimator.ofFloat(0, 1);
        mRightMarkValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatorValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mRightMarkValueAnimator.setDuration(ANIMATOR_TIME);
        mRightMarkValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mRightMarkValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        mRightMarkValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    private void initRightMarkPath() {
        mRealSize = getWidth();
        if (mPathMeasure == null) {
            mPathMeasure = new PathMeasure();
        }
        Path path = new Path();
        // The points are fractions of the width, used for both axes because onMeasure keeps the
        // view square. At width 100 they are (30,50), (43,66) and (75,40), giving legs of about
        // 20.6 and 41.2 px, near 61.8 in all.
        path.moveTo((float) (mRealSize * 0.3), (float) (mRealSize * 0.5));
        path.lineTo((float) (mRealSize * 0.43), (float) (mRealSize * 0.66));
        path.lineTo((float) (mRealSize * 0.75), (float) (mRealSize * 0.40));
        //是否闭合
        mPathMeasure.setPath(path, false);
        mPathLength = mPathMeasure.getLength();
        mDstPath = new Path();
    }
}
