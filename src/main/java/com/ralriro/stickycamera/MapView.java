/*
 * Lays out the activity's stickies, each a bitmap with a rectangle in the coordinate space of the
 * activity's current bitmap, on a white canvas that is scaled and centred to that bitmap's size.
 * Users can pan, pinch-zoom, drag, resize, rotate and delete stickies. Touches pass first through
 * a scale detector, then a gesture detector, then a raw action switch that edits the Sticky rects
 * directly in the activity's list. After each completed edit the list is passed to
 * HistorySticky.add, and the returned list is stored back as the activity's list. onDraw computes
 * the screen offset and scale that onTouchEvent later inverts, so a draw must run before touches
 * map correctly.
 */
package com.ralriro.stickycamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class MapView extends View {
    /**
     * Shared paint with bitmap filtering enabled, used for every sticky drawn on screen and in
     * captureStickies.
     */
    private Paint mPaint = new Paint();
    private MainActivity mActivity;
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleGestureDetector = null;
    /**
     * Offset in image units from the touch point to the grabbed rect's top-left corner or handle
     * centre, so the target keeps its position under the finger instead of jumping.
     */
    private double mOffsetX = 0;
    private double mOffsetY = 0;

    /**
     * True between onScaleBegin and onScaleEnd; while set, onTouchEvent drops any drag.
     */
    private boolean mIsScaling = false;
    /**
     * Zoom factor from image units to screen pixels, kept in [0.5, 4] by setScale.
     */
    private float mScale = 0;
    /**
     * Screen-pixel offset of the image origin, recomputed on each onDraw and reused by the touch
     * handlers to map screen points back to image coordinates.
     */
    private int mSlideX = 0;
    private int mSlideY = 0;
    /**
     * Pan distance in image units, accumulated by onScroll and multiplied by mScale in onDraw.
     */
    private int mScrollSlideX = 0;
    private int mScrollSlideY = 0;

    /**
     * Index of the sticky being dragged, set on ACTION_DOWN over a sticky and cleared on
     * ACTION_UP; -1 when none.
     */
    private int mRectIndex = -1;
    /**
     * Index of the sticky in resize mode, whose eight handles are shown; -1 when none.
     */
    public int mSelectIndex = -1;
    private HistorySticky mHistory = null;

    /**
     * Image coordinates of the last long press on empty space, stored just before openMapPhoto is
     * called.
     */
    public int mAddPointX;
    public int mAddPointY;
    /**
     * Index into mSelectPoint of the handle grabbed on ACTION_DOWN, matching one of the
     * SELECT_POINT constants; -1 when no handle is held.
     */
    private int mSelectContourNo = -1;
    /**
     * Handle indices: 0–3 are the corners clockwise from top-left, 4–7 the edge midpoints top,
     * right, bottom, left. Every list built for mSelectPoint uses this order.
     */
    private final int SELECT_POINT_TL = 0;
    private final int SELECT_POINT_TR = 1;
    private final int SELECT_POINT_BR = 2;
    private final int SELECT_POINT_BL = 3;
    private final int SELECT_POINT_T = 4;
    private final int SELECT_POINT_R = 5;
    private final int SELECT_POINT_B = 6;
    private final int SELECT_POINT_L = 7;
    /**
     * Handle centres of the selected sticky in image coordinates; empty when nothing is selected.
     */
    private List<Point> mSelectPoint = null;
    /**
     * Copy of the selected rect taken when a handle is grabbed. Resize ratios are measured against
     * this size, not the size from the previous move.
     */
    Rect mSelectBase = null;

    /**
     * One drop-in animator per sticky, indexed like the sticky list. mAnimatCount counts those
     * still running, and touch is ignored while it is above zero.
     */
    private List<ValueAnimator> mAnimat = new ArrayList<>();
    private int mAnimatCount = 0;
    /**
     * Set once a drag has actually moved a rect, so a long press after a drag does not select or
     * add anything.
     */
    boolean mTouchMove = false;

    public MapView(Context context) {
        super(context);

        mActivity = (MainActivity) context;
        mGestureDetector = new GestureDetector(mActivity, mSimpleOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, mSimpleOnScaleGestureListener);
        mHistory = new HistorySticky();

        mSelectPoint = new ArrayList<>();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mActivity = (MainActivity) context;
        mGestureDetector = new GestureDetector(mActivity, mSimpleOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, mSimpleOnScaleGestureListener);
        mHistory = new HistorySticky();

        mSelectPoint = new ArrayList<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Refits the zoom to the new size before it is reported.
        layoutReset(width, height);

        setMeasuredDimension(width, height);
    }

    /**
     * Clears every selection, refits the zoom, restarts the history from the current list, and
     * drops all stickies in with a bounce.
     */
    public void reset() {
        mRectIndex = -1;
        mSelectIndex = -1;
        mSelectContourNo = -1;
        mSelectPoint.clear();

        int width = getWidth();
        int height = getHeight();
        layoutReset(width, height);

        // The old list reference is kept for sizing the animators, because mHistory.add replaces
        // the activity's list.
        List<Sticky> list = mActivity.mListSticky;
        mHistory.clear();
        mActivity.mListSticky = mHistory.add(list);

        mAnimat.clear();
        mAnimatCount = 0;
        Random rnd = new Random();
        // Each animator runs 0 to 100 over 1000 ms after a random delay of 0–499 ms, so the
        // stickies land one after another; onDraw reads the value as a fraction of the drop.
        for (int i=0; i<list.size(); i++) {
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 100.0f);
            anim.setDuration(1000);
            anim.setStartDelay(rnd.nextInt(500));
            anim.setInterpolator(new BounceInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Touch handling resumes only when this count returns to zero.
                    mAnimatCount--;
                }
            });
            anim.start();
            mAnimat.add(anim);
            mAnimatCount++;
        }
    }

    /**
     * First press cancels any drag or selection and returns null. Only when nothing is selected
     * does it ask the history for the previous list, which the caller receives.
     */
    public List<Sticky> back() {
        List<Sticky> ret = null;

        if (mRectIndex >= 0 || mSelectIndex >= 0) {
            mRectIndex = -1;
            mSelectIndex = -1;
            mSelectContourNo = -1;
            mSelectPoint.clear();
        } else {
            ret = mHistory.back();
        }

        return ret;
    }

    /**
     * Fits the whole bitmap: the smaller of the two axis ratios, clamped by setScale, and the pan
     * is cleared. Example: a 1080x1920 view over a 2160x3000 bitmap gives 0.5 and 0.64, so 0.5.
     * Nothing changes while no bitmap is set.
     */
    protected void layoutReset(int width, int height) {

        Bitmap bmp = mActivity.mCurBitmap;
        if (bmp != null) {
            float width_scale = (float) width / (float) bmp.getWidth();
            float height_scale = (float) height / (float) bmp.getHeight();
            float min = width_scale <= height_scale ? width_scale : height_scale;

            setScale(min);

            mScrollSlideX = 0;
            mScrollSlideY = 0;
        }
    }

    /**
     * Clears the selection first so handles and highlights are left out of the rendered image.
     */
    public Bitmap capture() {

        mRectIndex = -1;
        mSelectIndex = -1;
        mSelectContourNo = -1;
        mSelectPoint.clear();
        invalidate();

        setDrawingCacheEnabled(true);
        // Destroying the cache makes getDrawingCache render the view again with the cleared state
        // instead of returning an older image.
        destroyDrawingCache();
        Bitmap bmp = getDrawingCache();

        return bmp;
    }

    /**
     * Renders every sticky at its image size onto a bitmap that wraps their bounding box, padded
     * by half the largest width and height on each side. Example: rects (10,10,100,50) and
     * (200,40,80,120) give min (10,10), max (280,160) and padding 100x120, so a 370x270 bitmap
     * with the first sticky at (50,60).
     */
    public Bitmap captureStickies() {

        mRectIndex = -1;
        mSelectIndex = -1;
        mSelectContourNo = -1;
        mSelectPoint.clear();

        List<Sticky> list = mActivity.mListSticky;
        int min_x;
        int min_y;
        int max_x;
        int max_y;
        int max_width;
        int max_height;
        Rect rect;
        if (list.size() > 0) {
            rect = list.get(0).rect;
        } else {
            // With no stickies, this 100x100 default yields a plain 200x200 white bitmap.
            rect = new Rect(0, 0, 100, 100);
        }
        min_x = rect.x;
        min_y = rect.y;
        max_x = rect.x + rect.width;
        max_y = rect.y + rect.height;
        max_width = rect.width;
        max_height = rect.height;
        for (int i=list.size()-1; i>=0; i--) {
            rect = list.get(i).rect;
            if (rect.x < min_x) min_x = rect.x;
            if (rect. y < min_y) min_y = rect.y;
            if (max_x < (rect.x + rect.width)) max_x = rect.x + rect.width;
            if (max_y < (rect.y + rect.height)) max_y = rect.y + rect.height;
            if (max_width < rect.width) max_width = rect.width;
            if (max_height < rect.height) max_height = rect.height;
        }

        Bitmap bmp = Bitmap.createBitmap((max_x - min_x) + max_width, (max_y - min_y) + max_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(getResources().getColor(R.color.app_white));

        mPaint.setFilterBitmap(true);

        for (int i=0; i<list.size(); i++) {
            Sticky sticky = list.get(i);
            Matrix matrix = new Matrix();

            // Scales the sticky bitmap to its rect size, then shifts it relative to the box's
            // top-left corner plus half the padding.
            matrix.postScale((float) sticky.rect.width / (float) sticky.bmp.getWidth(), (float) sticky.rect.height / (float) sticky.bmp.getHeight());
            matrix.postTranslate((sticky.rect.x - min_x) + (max_width / 2), (sticky.rect.y - min_y) + (max_height / 2));

            canvas.drawBitmap(sticky.bmp, matrix, mPaint);

        }

        return bmp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(getResources().getColor(R.color.app_white));

        // Fade-in plus bounce-drop from 50 px above, played on the rotate and delete buttons when
        // they appear.
        AlphaAnimation animation_alpha = new AlphaAnimation(0.0f, 1.0f);
        animation_alpha.setDuration(500);
        TranslateAnimation animation_translate = new TranslateAnimation(0.0f, 0.0f, -50.0f, 0.0f);
        animation_translate.setDuration(500);
        animation_translate.setInterpolator(new BounceInterpolator());
        AnimationSet ani = new AnimationSet(false);
        ani.addAnimation(animation_alpha);
        ani.addAnimation(animation_translate);

        Bitmap bmp = mActivity.mCurBitmap;
        List<Sticky> list = mActivity.mListSticky;

        // Centres the bitmap-sized area in the view, then adds the pan. Example: a 1080 px wide
        // view, a 2000 px wide bitmap, scale 0.5 and pan 0 give (1080-1000)/2 = 40. After the
        // translate and scale below, all drawing is in image units.
        mSlideX = (int) (mScrollSlideX * mScale + (getWidth() - (bmp.getWidth() * mScale)) / 2F);
        mSlideY = (int) (mScrollSlideY * mScale + (getHeight() - (bmp.getHeight() * mScale)) / 2F);
        canvas.translate(mSlideX, mSlideY);
        canvas.scale(mScale, mScale);

        mPaint.setFilterBitmap(true);

        for (int i=0; i<list.size(); i++) {
            Sticky sticky = list.get(i);
            Matrix matrix = new Matrix();

            matrix.postScale((float) sticky.rect.width / (float) sticky.bmp.getWidth(), (float) sticky.rect.height / (float) sticky.bmp.getHeight());
            float sx = sticky.rect.x;
            float sy = sticky.rect.y;
            // While the drop-in runs, y is interpolated from a start just above the view's top
            // edge to the rect's real y. With H = height + mSlideY/mScale: y=200, height=100,
            // mSlideY=50, mScale=0.5 give H=200, so r=0 draws at -200, r=0.5 at 0, and r=1 at 200.
            // The bounce interpolator pushes r past the end and back.
            if (mAnimatCount > 0) {
                float r = (Float) mAnimat.get(i).getAnimatedValue() / 100F;
                sy = ((sy + (sticky.rect.height + (mSlideY / mScale))) * r) - (sticky.rect.height + (mSlideY / mScale));
            }
            matrix.postTranslate(sx, sy);

            canvas.drawBitmap(sticky.bmp, matrix, mPaint);
        }

        // Stroke unit in image units, so lines keep the same screen width at any zoom. Integer
        // division applies first: 1080/100 = 10, /0.5 = 20, and a 2x stroke of 40 image units is
        // 20 px on screen.
        float weight = getWidth() / 100 / mScale;
        if (getHeight() < getWidth() ) {
            weight = getHeight() / 100 / mScale;
        }

        if (mRectIndex >= 0) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(128, 255, 0, 0));
            paint.setStrokeWidth(2F * weight);

            Rect rect = list.get(mRectIndex).rect;
            canvas.drawRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, paint);
        }

        // Only in selection mode are the handle dots drawn and the rotate and delete buttons
        // shown. Buttons start their animation only when they were not already visible, so redraws
        // do not restart it.
        if (mSelectIndex >= 0) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(128, 255, 0, 0));
            paint.setStrokeWidth(2F * weight);

            Rect rect = list.get(mSelectIndex).rect;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(128, 255, 0, 0));
            for (int i=0; i<mSelectPoint.size(); i++) {
                canvas.drawCircle((float)mSelectPoint.get(i).x, (float)mSelectPoint.get(i).y, 2F * weight, paint);
            }

            View fab = mActivity.findViewById(R.id.fab_sticky_rotate);
            if (fab.getVisibility() != VISIBLE) {
                fab.setVisibility(VISIBLE);
                fab.startAnimation(ani);
            }
            fab = mActivity.findViewById(R.id.fab_sticky_delete);
            if (fab.getVisibility() != VISIBLE) {
                fab.setVisibility(VISIBLE);
                fab.startAnimation(ani);
            }
        } else {
            View fab = mActivity.findViewById(R.id.fab_sticky_rotate);
            fab.setVisibility(GONE);
            fab = mActivity.findViewById(R.id.fab_sticky_delete);
            fab.setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, even during animation or a pinch, so mIsScaling
        // stays accurate.
        mScaleGestureDetector.onTouchEvent(event);

        // Returning false during the drop-in ignores the whole gesture.
        if (mAnimatCount > 0) {
            return false;

        } else if (mIsScaling) {
            // A pinch cancels any drag in progress.
            mRectIndex = -1;
            mOffsetX = 0;
            mOffsetY = 0;

        } else {
            mGestureDetector.onTouchEvent(event);

            Bitmap bmp = mActivity.mCurBitmap;
            List<Sticky> list = mActivity.mListSticky;
            // Inverts onDraw's translate and scale, using the offsets from the last draw, to get
            // image coordinates.
            double x = (event.getX() - mSlideX) / mScale;
            double y = (event.getY() - mSlideY) / mScale;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    mTouchMove = false;
                    List<Point> point = mSelectPoint;
                    // Handle hit box half-size: 3% of view width in screen pixels, converted to
                    // image units. Example: (1080*3/100 = 32) / 0.5 = 64.
                    int magine = (int) (getWidth() * 3 / 100 / mScale);
                    mSelectContourNo = -1;

                    // A touch on a handle of the selected sticky starts a resize and keeps the
                    // selection.
                    for (int i=0; i<point.size(); i++) {
                        if ((point.get(i).x - magine <= x && x <= point.get(i).x + magine)
                                && (point.get(i).y - magine <= y && y <= point.get(i).y + magine)) {
                            mSelectContourNo = i;
                            mOffsetX = x - point.get(i).x;
                            mOffsetY = y - point.get(i).y;
                            mSelectBase = list.get(mSelectIndex).rect.clone();
                            break;
                        }
                    }

                    // Otherwise the selection is dropped and the sticky under the finger is picked
                    // for dragging. The scan runs from the end because later stickies are drawn on
                    // top.
                    if (mSelectContourNo < 0) {
                        mSelectIndex = -1;
                        mSelectContourNo = -1;
                        mSelectPoint.clear();

                        for (int i=list.size()-1; i>=0; i--) {
                            Rect rect = list.get(i).rect;
                            if (x < rect.x) continue;
                            if (rect.x + rect.width < x) continue;
                            if (y < rect.y) continue;
                            if (rect.y + rect.height < y) continue;

                            mRectIndex = i;
                            mOffsetX = x - rect.x;
                            mOffsetY = y - rect.y;
                            break;
                        }

                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:

                    if (mRectIndex >= 0) {
                        // Works on a copy and only replaces the rect and sets mTouchMove when the
                        // position really changed, so jitter-free holds still count as long
                        // presses.
                        Rect rect = list.get(mRectIndex).rect.clone();
                        rect.x = (int) (x - mOffsetX);
                        rect.y = (int) (y - mOffsetY);

                        if (!rect.equals(list.get(mRectIndex).rect)) {
                            list.get(mRectIndex).rect = rect;
                            mTouchMove = true;
                            invalidate();
                        }
                    }

                    // Resizes relative to mSelectBase, with the touch shifted by the grab offset
                    // so the handle centre follows the finger. Corners scale both sides by the
                    // smaller ratio, keeping the aspect and anchoring the opposite corner; edges
                    // scale one side and anchor the opposite edge.
                    if (mSelectContourNo >= 0) {
                        Rect rect = mSelectBase.clone();
                        x -= mOffsetX;
                        y -= mOffsetY;
                        float per1 = 0;
                        float per2 = 0;
                        // Minimum side length in image units. If a ratio would make a side 50 or
                        // less, the current rect is reused unchanged, so the sticky stops
                        // shrinking.
                        float min = 50;

                        switch (mSelectContourNo) {
                            case SELECT_POINT_TL:
                                per1 = (float) (mSelectPoint.get(SELECT_POINT_BR).x - x) / rect.width;
                                per2 = (float) (mSelectPoint.get(SELECT_POINT_BR).y - y) / rect.height;
                                per1 = (per1 > per2) ? per2 : per1;

                                if (!(min < rect.width * per1 && min < rect.height * per1)) {
                                    rect = list.get(mSelectIndex).rect;
                                } else {
                                    rect.width *= per1;
                                    rect.height *= per1;
                                    rect.x = (int) mSelectPoint.get(SELECT_POINT_BR).x - rect.width;
                                    rect.y = (int) mSelectPoint.get(SELECT_POINT_BR).y - rect.height;
                                }
                                break;

                            case SELECT_POINT_TR:
                                per1 = (float) (x - mSelectPoint.get(SELECT_POINT_TL).x) / rect.width;
                                per2 = (float) (mSelectPoint.get(SELECT_POINT_BR).y - y) / rect.height;
                                per1 = (per1 > per2) ? per2 : per1;

                                if (!(min < rect.width * per1 && min < rect.height * per1)) {
                                    rect = list.get(mSelectIndex).rect;
                                } else {
                                    rect.width *= per1;
                                    rect.height *= per1;
                                    rect.y = (int) mSelectPoint.get(SELECT_POINT_BL).y - rect.height;
                                }
                                break;

                            // Example: base 200x100 with its top-left at (0,0), dragged to
                            // (300,120): ratios 1.5 and 1.2, the smaller 1.2 wins, giving 240x120.
                            case SELECT_POINT_BR:
                                per1 = (float) (x - mSelectPoint.get(SELECT_POINT_TL).x) / rect.width;
                                per2 = (float) (y - mSelectPoint.get(SELECT_POINT_TL).y) / rect.height;
                                per1 = (per1 > per2) ? per2 : per1;

                                if (!(min < rect.width * per1 && min < rect.height * per1)) {
                                    rect = list.get(mSelectIndex).rect;
                                } else {
                                    rect.width *= per1;
                                    rect.height *= per1;
                                }
                                break;

                            case SELECT_POINT_BL:
                                per1 = (float) (mSelectPoint.get(SELECT_POINT_BR).x - x) / rect.width;
                                per2 = (float) (y - mSelectPoint.get(SELECT_POINT_TL).y) / rect.height;
                                per1 = (per1 > per2) ? per2 : per1;

                                if (!(min < rect.width * per1 && min < rect.height * per1)) {
                                    rect = list.get(mSelectIndex).rect;
                                } else {
                                    rect.width *= per1;
                                    rect.height *= per1;
                                    rect.x = (int) mSelectPoint.get(SELECT_POINT_TR).x - rect.width;
                                }
                                break;

                            case SELECT_POINT_T:
                                per1 = (float) (mSelectPoint.get(SELECT_POINT_B).y - y) / rect.height;

                                if (!(min < rect.height * per1)) {
                                    rect = list.get(mSelectIndex).rect;
                                } else {
                                    rect.height *= per1;
                                    rect.y = (int) (mSelectPoint.get(SELECT_POINT_B).y) - rect.height;
                                }
                                break;

                            case SELECT_POINT_R:
                                per1 = (float) (x - mSelectPoint.get(SELECT_POINT_L).x) / rect.width;

                                if (!(min < rect.width * per1)) {
                                    rect = list.get(mSelectIndex).rect;
                                } else {
                                    rect.width *= per1;
                                }
                                break;

                            case SELECT_POINT_B:
                                per1 = (float) (y - mSelectPoint.get(SELECT_POINT_T).y) / rect.height;

                                if (!(min < rect.height * per1)) {
                                    rect = list.get(mSelectIndex).rect;
                                } else {
                                    rect.height *= per1;
                                }
                                break;

                            case SELECT_POINT_L:
                                per1 = (float) (mSelectPoint.get(SELECT_POINT_R).x - x) / rect.width;

                                if (!(min < rect.width * per1)) {
                                    rect = list.get(mSelectIndex).rect;
                                } else {
                                    rect.width *= per1;
                                    rect.x = (int) mSelectPoint.get(SELECT_POINT_R).x - rect.width;
                                }
                                break;
                        }

                        // Rebuilds all eight handles from the result in SELECT_POINT order; the
                        // following moves read their anchor corners from these.
                        mSelectPoint.set(0, new Point(rect.x, rect.y));
                        mSelectPoint.set(1, new Point(rect.x + rect.width, rect.y));
                        mSelectPoint.set(2, new Point(rect.x + rect.width, rect.y + rect.height));
                        mSelectPoint.set(3, new Point(rect.x, rect.y + rect.height));
                        mSelectPoint.set(4, new Point(rect.x + rect.width / 2, rect.y));
                        mSelectPoint.set(5, new Point(rect.x + rect.width, rect.y + rect.height / 2));
                        mSelectPoint.set(6, new Point(rect.x + rect.width / 2, rect.y + rect.height));
                        mSelectPoint.set(7, new Point(rect.x, rect.y + rect.height / 2));

                        list.get(mSelectIndex).rect = rect;
                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mTouchMove = false;

                    // A finished drag or handle resize is committed to the history, and its
                    // returned list becomes the activity's list.
                    if (mRectIndex >= 0) {
                        mActivity.mListSticky = mHistory.add(list);
                    }
                    if (mSelectContourNo >= 0) {
                        mActivity.mListSticky = mHistory.add(list);
                    }

                    // Only the drag is cleared; the selection stays so handles remain for the next
                    // touch.
                    mRectIndex = -1;
                    mOffsetX = 0;
                    mOffsetY = 0;

                    invalidate();
                    break;
            }
        }

        return true;
    }

    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Pans only when stickies exist and none is dragged or selected. Dividing by mScale
            // stores the pan in image units. Subtracting the scroll distance makes the content
            // follow the finger.
            if (mActivity.mListSticky.size() > 0 && mRectIndex < 0 && mSelectIndex < 0) {
                mScrollSlideX -= (int) (distanceX / mScale);
                mScrollSlideY -= (int) (distanceY / mScale);
                invalidate();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            double x = (e.getX() - mSlideX) / mScale;
            double y = (e.getY() - mSlideY) / mScale;

            // Does nothing after a real drag or while a sticky is selected.
            if (mTouchMove || mSelectIndex >= 0) {
                // Rect Move.
            }
            else if (mRectIndex >= 0) {
                Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                mSelectIndex = mRectIndex;
                mRectIndex = -1;
                List<Sticky> list = mActivity.mListSticky;
                Rect rect = list.get(mSelectIndex).rect;
                mSelectContourNo = -1;
                mSelectPoint.clear();
                mSelectPoint.add(new Point(rect.x, rect.y));
                mSelectPoint.add(new Point(rect.x + rect.width, rect.y));
                mSelectPoint.add(new Point(rect.x + rect.width, rect.y + rect.height));
                mSelectPoint.add(new Point(rect.x, rect.y + rect.height));
                mSelectPoint.add(new Point(rect.x + rect.width / 2, rect.y));
                mSelectPoint.add(new Point(rect.x + rect.width, rect.y + rect.height / 2));
                mSelectPoint.add(new Point(rect.x + rect.width / 2, rect.y + rect.height));
                mSelectPoint.add(new Point(rect.x, rect.y + rect.height / 2));
                invalidate();

            } else {
                Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                mAddPointX = (int) x;
                mAddPointY = (int) y;
                mActivity.openMapPhoto();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }
    };

    private ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScaling = true;

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScaling = false;

            super.onScaleEnd(detector);
        }

        // Multiplies the current zoom by the pinch factor, clamped by setScale.
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setScale(mScale * detector.getScaleFactor());
            invalidate();

            return true;
        }
    };

    /**
     * Clamps the zoom to [0.5, 4], so repeated pinches cannot shrink or grow the view without
     * limit.
     */
    private void setScale(float scale) {
        mScale = scale;
        if (4.0f <= mScale) mScale = 4.0f;
        if (mScale <= 0.5f) mScale = 0.5f;
    }

    /**
     * Appends the sticky, then commits the list to the history.
     */
    public void addSticky(Bitmap bmp, Rect rect) {
        mActivity.mListSticky.add(new Sticky(bmp, rect));
        mActivity.mListSticky = mHistory.add(mActivity.mListSticky);
    }

    /**
     * Rotates the sticky bitmap 90° and swaps the rect's sides around the same centre. Example:
     * (100,100,200,80) has centre (200,140) and becomes (160,40,80,200). Handles are rebuilt for
     * the new rect and the change is committed to the history; no redraw is requested here.
     */
    public void rotateSticky(int index) {
        Sticky sticky = mActivity.mListSticky.get(index);

        Matrix mat = new Matrix();
        mat.postRotate(90F);
        Bitmap bmp = sticky.bmp;
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
        sticky.bmp = bmp;

        int width = sticky.rect.width;
        int height = sticky.rect.height;
        int adjX = sticky.rect.x + (width / 2);
        int adjY = sticky.rect.y + (height / 2);

        sticky.rect.width = height;
        sticky.rect.height = width;
        sticky.rect.x = adjX - sticky.rect.width / 2;
        sticky.rect.y = adjY - sticky.rect.height / 2;

        Rect rect = sticky.rect;
        mSelectPoint.clear();
        mSelectPoint.add(new Point(rect.x, rect.y));
        mSelectPoint.add(new Point(rect.x + rect.width, rect.y));
        mSelectPoint.add(new Point(rect.x + rect.width, rect.y + rect.height));
        mSelectPoint.add(new Point(rect.x, rect.y + rect.height));
        mSelectPoint.add(new Point(rect.x + rect.width / 2, rect.y));
        mSelectPoint.add(new Point(rect.x + rect.width, rect.y + rect.height / 2));
        mSelectPoint.add(new Point(rect.x + rect.width / 2, rect.y + rect.height));
        mSelectPoint.add(new Point(rect.x, rect.y + rect.height / 2));

        mActivity.mListSticky = mHistory.add(mActivity.mListSticky);
    }

    /**
     * Removes the sticky at the index and commits the list to the history.
     */
    public void deleteSticky(int index) {
        mActivity.mListSticky.remove(index);
        mActivity.mListSticky = mHistory.add(mActivity.mListSticky);
    }

    public void clearChange() {
        mHistory.clearChange();
    }

    public boolean isChange() {
        return mHistory.isChange();
    }
}
