/*
 * Shows the activity's current bitmap fitted to the view, lets the user pan and pinch-zoom it, and
 * draws and edits four-corner trim regions kept in the activity's mListContour. Each touch goes
 * first to the scale detector; when no pinch is active, the gesture detector handles panning and
 * long press, and onTouchEvent drags the corner under the finger. A long press inside an existing
 * region asks the activity to delete it, otherwise it adds a new square region. Committed edits go
 * through HistoryContour.add, whose returned list replaces mListContour, and back() hands an
 * earlier state to the caller. The screen offsets set in onDraw are what the touch handlers use to
 * turn finger positions into bitmap pixels, so that mapping follows the last drawn frame.
 */
package com.ralriro.stickycamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Keeps the view-to-bitmap transform (scale plus offsets) and the drag state; the bitmap and
 * regions themselves live in the activity.
 */
public class TrimView extends View{
    private Paint mPaint = new Paint(); //Canvasに描画する際に必要なパラメータを持つクラス

    /**
     * The context is cast directly, so building this view from a context that is not MainActivity
     * throws ClassCastException.
     */
    private MainActivity mActivity;

    private GestureDetector mGestureDetector = null;         //タップやスクロールを取得するクラス
    private ScaleGestureDetector mScaleGestureDetector = null;   //ピンチイン・ピンチアウトを取得するクラス
    /**
     * Gap between the touch point and the grabbed corner, in bitmap pixels, so a drag moves the
     * corner by the finger's motion instead of snapping it under the finger.
     */
    private double mOffsetX = 0;               //タッチした座標のX
    private double mOffsetY = 0;               //タッチした座標のY
    /**
     * Set by onScaleBegin and cleared by onScaleEnd; while true, onTouchEvent drops any corner
     * drag.
     */
    private boolean mIsScaling = false;     //ピンチイン・ピンチアウトの取得フラグ
    /**
     * Stays 0 until layoutReset runs, and setScale keeps it within 0.5 to 4 after that.
     */
    private float mScale = 0;               //scale
    /**
     * Screen-pixel position of the bitmap's top-left corner, written in onDraw and read by the
     * touch handlers.
     */
    private int mSlideX = 0;                //cavas中心Xまでのarrowの変位
    private int mSlideY = 0;                //cavas中心Yまでのarrowの変位
    /**
     * Measured in bitmap pixels, since onDraw multiplies it by mScale before using it as a screen
     * offset.
     */
    private int mScrollSlideX = 0;          //スクロールの変位X
    private int mScrollSlideY = 0;          //スクロールの変位Y
    /**
     * -1 means no corner is grabbed; a value of 0 or more also stops panning and long-press
     * actions.
     */
    private int mContourIndex = -1;         //タッチされたcontursのindex
    private int mContourNo = -1;            //タッチされたcontur pointのindex

    private HistoryContour mHistory = null;


    /**
     * コンストラクタ
     */
    public TrimView(Context context) {
        super(context);

        mActivity = (MainActivity)context;

        // The listener fields are set by their initializers before this constructor body runs, so
        // they are non-null here.
        mGestureDetector = new GestureDetector(mActivity, mSimpleOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, mSimpleOnScaleGestureListener);

        mHistory = new HistoryContour();
    }

    /**
     * コンストラクタ
     */
    public TrimView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mActivity = (MainActivity) context;

        mGestureDetector = new GestureDetector(mActivity, mSimpleOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, mSimpleOnScaleGestureListener);

        mHistory = new HistoryContour();
    }


    /**
     * ViewのreSize
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode, and every measure pass refits the scale and
        // clears panning, so any relayout undoes zoom and pan.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //reset Layout
        layoutReset(widthSize, heightSize);

        //サイズを設定する
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Refits to the current laid-out size; with isPic, the history is restarted from the current
     * regions and the list it returns becomes mListContour.
     */
    public void reset(boolean isPic) {
        int widthSize = getWidth();
        int heightSize = getHeight();

        //reset Layout
        layoutReset(widthSize, heightSize);

        if(isPic) {
            List<MatOfPoint> contours = mActivity.mListContour;
            mHistory.clear();
            mActivity.mListContour = mHistory.add(contours);
        }
    }

    /**
     * Only returns the earlier state from the history; the caller has to store it in the activity
     * to show it.
     */
    public List<MatOfPoint> back() {
        List<MatOfPoint> contours = mHistory.back();
        return contours;
    }

    /**
     * Turns the bitmap 90 degrees clockwise and moves every region in the history and the live
     * list to match, changing each MatOfPoint in place. It reads indices 0 to 3, so each region
     * needs at least four points.
     */
    public void rotate() {
        //get matrix
        Matrix mat = new Matrix();
        mat.postRotate(90);

        //rotate bitmap
        Bitmap bmp = mActivity.mCurBitmap;
        mActivity.mCurBitmap = Bitmap.createBitmap(
                bmp,
                0, 0,
                bmp.getWidth(),	bmp.getHeight(),
                mat,
                true);
        // Refetched because the new width (the old height) is what the point formula needs.
        bmp = mActivity.mCurBitmap;

        //rotate history
        List<List<MatOfPoint>> objects = mHistory.objects;
        for(int objectIndex=0; objectIndex<objects.size(); objectIndex++) {
            List<MatOfPoint> contours = objects.get(objectIndex);
            for(int i=0; i<contours.size(); i++) {
                //四角形四点をまわす
                MatOfPoint quad = contours.get(i);
                List<Point> point_src = quad.toList();
                List<Point> point_dst = new ArrayList<>();
                // A point (x, y) moves to (newWidth-1-y, x), and indices shift by one so that
                // index 0 stays top-left. Example: a 400x300 bitmap becomes 300x400; old
                // bottom-left (0, 299) goes to (0, 0), and old top-left (0, 0) goes to (299, 0),
                // the new top-right.
                point_dst.add(new Point(bmp.getWidth()-1 - point_src.get(3).y, point_src.get(3).x));
                point_dst.add(new Point(bmp.getWidth()-1 - point_src.get(0).y, point_src.get(0).x));
                point_dst.add(new Point(bmp.getWidth()-1 - point_src.get(1).y, point_src.get(1).x));
                point_dst.add(new Point(bmp.getWidth()-1 - point_src.get(2).y, point_src.get(2).x));
                quad.fromList(point_dst);
                contours.set(i, quad);
            }
        }

        //rotate contours
        List<MatOfPoint> contours = mActivity.mListContour;
        for(int i=0; i<contours.size(); i++) {
            //四角形四点をまわす
            MatOfPoint quad = contours.get(i);
            List<Point> point_src = quad.toList();
            List<Point> point_dst = new ArrayList<>();
            point_dst.add(new Point(bmp.getWidth()-1 - point_src.get(3).y, point_src.get(3).x));
            point_dst.add(new Point(bmp.getWidth()-1 - point_src.get(0).y, point_src.get(0).x));
            point_dst.add(new Point(bmp.getWidth()-1 - point_src.get(1).y, point_src.get(1).x));
            point_dst.add(new Point(bmp.getWidth()-1 - point_src.get(2).y, point_src.get(2).x));
            quad.fromList(point_dst);
            contours.set(i, quad);
        }
        mActivity.mListContour = contours;
    }

    /*
        LayoutResetアクション
        画像をView内に収まるscaleにし、スクロール情報をクリアする
     */
    protected void layoutReset(int widthSize, int heightSize) {
        //画像が取れていなければreturn
        Bitmap bmp = mActivity.mCurBitmap;
        if (bmp == null) return;

        //(scale)fit to Vertical or Horizontal
        float scale_x = (float) widthSize/bmp.getWidth();
        float scale_y = (float) heightSize/bmp.getHeight();
        float scale = (scale_x > scale_y ? scale_y : scale_x );
        setScale(scale);

        //clear scroll slide
        mScrollSlideX = 0;
        mScrollSlideY = 0;
    }

    /**
     * 描画ロジック
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(getResources().getColor(R.color.app_white));

        //画像が取れていなければreturn
        Bitmap bmp = mActivity.mCurBitmap;
        if (bmp == null) return;

        //get contours
        List<MatOfPoint> contour = mActivity.mListContour;

        //draw image
        mSlideX = (int)(mScrollSlideX * mScale + (getWidth() - bmp.getWidth() * mScale) / 2);
        mSlideY = (int)(mScrollSlideY * mScale + (getHeight() - bmp.getHeight() * mScale) / 2);

        // Translate first, then scale, so the bitmap and the region points after this are all
        // drawn in bitmap pixel coordinates.
        canvas.translate(mSlideX, mSlideY);
        canvas.scale(mScale, mScale);
        canvas.drawBitmap(bmp, 0, 0, mPaint);

        //draw trim
        float weight = getWidth()/100/mScale;
        if(getHeight() < getWidth()) {
            weight = getHeight()/100/mScale;
        }
        Paint paint = new Paint();
        paint.setStrokeWidth(weight);

        // Drawn from the last index down, so index 0 ends up on top; ACTION_DOWN also searches
        // from index 0, so the top region is hit first.
        for (int i=contour.size()-1; 0<=i; i--) {
            //四角形四点を取得する
            MatOfPoint quad = contour.get(i);
            List<Point> point = quad.toList();

            //四角形の枠線を書く
            Path path = new Path();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // A translucent red outline; corners are marked with filled dots of radius 2*weight
            // further on.
            paint.setColor(Color.argb(64, 255, 0, 0));
            path.moveTo((float) point.get(0).x, (float) point.get(0).y);
            path.lineTo((float) point.get(1).x, (float) point.get(1).y);
            path.lineTo((float) point.get(2).x, (float) point.get(2).y);
            path.lineTo((float) point.get(3).x, (float) point.get(3).y);
            path.lineTo((float) point.get(0).x, (float) point.get(0).y);
            canvas.drawPath(path, paint);
            path.moveTo((float) point.get(1).x, (float) point.get(1).y);
            path.lineTo((float) point.get(2).x, (float) point.get(2).y);
            path.lineTo((float) point.get(3).x, (float) point.get(3).y);
            path.lineTo((float) point.get(0).x, (float) point.get(0).y);
            path.lineTo((float) point.get(1).x, (float) point.get(1).y);
            canvas.drawPath(path, paint);

            //四点に印をつける
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(128, 255, 0, 0));
            canvas.drawCircle((float) point.get(0).x, (float) point.get(0).y, 2*weight, paint);
            canvas.drawCircle((float) point.get(1).x, (float) point.get(1).y, 2*weight, paint);
            canvas.drawCircle((float) point.get(2).x, (float) point.get(2).y, 2*weight, paint);
            canvas.drawCircle((float) point.get(3).x, (float) point.get(3).y, 2*weight, paint);
        }
    }


    /**
     * タッチ時のあれこれ
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        //scaleActionの取得
        mScaleGestureDetector.onTouchEvent(event);
        // A pinch clears any drag. Points already moved stay moved, but because mContourIndex is
        // then -1, the following ACTION_UP adds no history entry.
        if (mIsScaling){
            mContourIndex = -1;
            mContourNo = -1;
            mOffsetX = 0;
            mOffsetY = 0;
            //何もしない
        } else {
            //gestureActionの取得
            mGestureDetector.onTouchEvent(event);

            //bitmap get
            Bitmap bmp = mActivity.mCurBitmap;
            //contours get
            List<MatOfPoint> contours = mActivity.mListContour;

            //get arrow pos
            double x = (event.getX() - mSlideX) / mScale;
            // Reverses the onDraw transform to get bitmap-pixel coordinates, using the offsets
            // from the last draw.
            double y = (event.getY() - mSlideY) / mScale;

            // Compares the full action value, so secondary-pointer down and up actions match no
            // case here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The first corner in list order that falls inside the hit box is grabbed, and
                    // both loops stop.
                    for(int i=0; i<contours.size(); i++) {
                        MatOfPoint quad = contours.get(i);
                        List<Point> point = quad.toList();
                        // Half-size of the square hit box, 3% of the view width turned into bitmap
                        // pixels using integer steps. Example: 1080*3/100 = 32, then 32/0.54 gives
                        // 59.
                        int magine = (int)(getWidth() * 3 / 100 / mScale);
                        for (int point_i = 0; point_i < point.size(); point_i++) {
                            if (point.get(point_i).x - magine <= x && x <= point.get(point_i).x + magine
                                    && point.get(point_i).y - magine <= y && y <= point.get(point_i).y + magine) {
                                mContourIndex = i;
                                mContourNo = point_i;
                                mOffsetX = x - point.get(point_i).x;
                                mOffsetY = y - point.get(point_i).y;
                                invalidate();
                                break;
                            }
                        }
                        // Ends the outer loop after the inner loop has found a hit.
                        if(0 <= mContourIndex) break;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if(0 <= mContourIndex) {
                        // A history entry is added only when a corner was being dragged; the list
                        // it returns becomes the live one.
                        mActivity.mListContour = mHistory.add(contours);
                    }
                    mContourIndex = -1;
                    mContourNo = -1;
                    mOffsetX = 0;
                    mOffsetY = 0;
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    //選択した輪郭のポイントを更新する
                    if (0 <= mContourIndex) {
                        MatOfPoint quad = contours.get(mContourIndex);
                        List<Point> point = quad.toList();

                        // The grab offset is applied and the corner is then clamped to 0..width-1
                        // and 0..height-1 so it cannot leave the bitmap.
                        double point_x = x - mOffsetX;
                        double point_y = y - mOffsetY;
                        if(point_x < 0) point_x = 0;
                        if(bmp.getWidth()-1 < point_x) point_x = bmp.getWidth()-1;
                        if(point_y < 0) point_y = 0;
                        if(bmp.getHeight()-1 < point_y) point_y = bmp.getHeight()-1;

                        point.set(mContourNo, new Point(point_x, point_y));
                        // Writes the changed points back into the same MatOfPoint that the list
                        // holds.
                        quad.fromList(point);
                        contours.set(mContourIndex, quad);

                        invalidate();
                    }
                    break;
            }
        }
        // Always consumes the event so that the move and up events of the same gesture are
        // delivered too.
        return true;
    }

    /**
     *  タップ・スクロール・ロングタップされた場合の動作
     */
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        //タッチした場合
        @Override
        public boolean onDown(MotionEvent event) {
            //何もしない
            return super.onDown(event);
        }

        //スクロールを開始した場合
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

            // Pans only when no corner is grabbed. distanceX is the old position minus the new one
            // in screen pixels, so it is turned into bitmap pixels and subtracted. The int cast
            // drops small steps: at scale 2, a 1.5-pixel move gives 0.
            if(mContourIndex < 0) {
                mScrollSlideX = mScrollSlideX - (int) (distanceX / mScale);
                mScrollSlideY = mScrollSlideY - (int) (distanceY / mScale);
                // Clamps the pan and writes it back into the fields.
                setScrollSlide(mScrollSlideX, mScrollSlideY);
                invalidate();
            }
            return super.onScroll(event1, event2, distanceX, distanceY);
        }

        //ダブルタップした場合
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            //何もしない
            return super.onDoubleTap(event);
        }

        //ロングタップした場合
        @Override
        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);

            //bitmap get
            Bitmap bmp = mActivity.mCurBitmap;
            if (bmp == null) return;

            //get arrow pos
            double x = (event.getX() - mSlideX) / mScale;
            double y = (event.getY() - mSlideY) / mScale;

            //check outside
            if( x<0 || y<0 || bmp.getWidth()-1<x || bmp.getHeight()-1<y) return;
            // Long press does nothing while a corner drag is active.
            if( 0<=mContourIndex ) return;

            //vibrate
            Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            // A 100 ms vibration confirms the long press before the region is deleted or added.
            vibrator.vibrate(100);

            //check add new contours or delete contours
            List<MatOfPoint> contours = new ArrayList<>(mActivity.mListContour);
            // Draws each region filled into a zero single-channel mask the size of the bitmap and
            // checks the mask pixel under the press; the first hit, checked from the last index
            // down, is handed to deleteTrim and nothing is added.
            for(int i=contours.size()-1; 0<=i; i--) {
                //一枚ずつトリミング処理をして、その結果がタップした場所と一致するか確認
                Mat mat = Mat.zeros(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC1);
                MatOfPoint contour = contours.get(i);
                List<MatOfPoint> list = new ArrayList<>();
                list.add(contour);
                Imgproc.drawContours(mat, list, -1, new Scalar(255, 255, 255), -1);

                // Mat.get takes row then column, so y comes before x.
                if (mat.get((int) y, (int) x)[0] != 0) {
                    mActivity.deleteTrim(i);
                    return;
                }
            }

            //タップ位置を中心に画像内に収まる100x100の範囲を決める
            x = x - 50;
            y = y - 50;
            if( x<0 ) x = 0;
            if( y<0 ) y = 0;
            double x2 = x + 100;
            double y2 = y + 100;
            if(bmp.getWidth()-1 < x2 ) {
                x2 = bmp.getWidth()-1;
                x = x2 - 100;
            }
            if(bmp.getHeight()-1 < y2 ) {
                y2 = bmp.getHeight()-1;
                y = y2 - 100;
            }

            //append trimming contours
            List<Point> point_src = new ArrayList<>(4);
            MatOfPoint quad = new MatOfPoint();
            // Corners go top-left, top-right, bottom-right, bottom-left, the order that rotate
            // relies on.
            point_src.add(new Point(x, y));
            point_src.add(new Point(x2, y));
            point_src.add(new Point(x2, y2));
            point_src.add(new Point(x, y2));
            quad.fromList(point_src);
            // contours is a new ArrayList copy, so the list the activity held before is not
            // changed until the history returns the new one.
            contours.add(quad);

            //add contours
            mActivity.mListContour = mHistory.add(contours);
            invalidate();
        }

        //シングルタップした場合
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            //何もしない
            return super.onSingleTapConfirmed(event);
        }
    };

    /**
     *  ピンチイン・ピンチアウトされた場合の動作
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleOnScaleGestureListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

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

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale factor is applied to the current scale and clamped; the pan is then
            // clamped again because the allowed range depends on scale. The pinch focus is not
            // used, so zoom stays centred on the view.
            setScale(mScale * detector.getScaleFactor());
            setScrollSlide(mScrollSlideX, mScrollSlideY);
            invalidate();
            return true;
        }
    };

    /*
    Setter
     */
    private void setScale(float scale) {
        mScale = scale;

        //最大4倍、最小0.5倍にリミットを付ける
        if(4 <= mScale) mScale = 4;
        // Both limits are inclusive, so any value at or past a limit is set to that limit.
        if(mScale <= 0.5f) mScale = 0.5f;
    }
    /**
     * When the scaled bitmap is smaller than the view, it can slide until an edge meets the view
     * edge, so it stays fully visible; when larger, the view cannot move past the bitmap edge.
     * Example: view 1080, bitmap 1000 at scale 0.5 gives a gap of 580, x in -580..581, and
     * x = -580 puts the left edge at 0.
     */
    private void setScrollSlide(int x, int y) {
        Bitmap bmp = mActivity.mCurBitmap;
        if (bmp == null) return;

        if(bmp.getWidth() * mScale < getWidth()) {
            int minX = (int)((0 - (getWidth()-(bmp.getWidth())*mScale)/2) / mScale);
            if(x < minX) x = minX;
            int maxX = (int)((getWidth()-(bmp.getWidth())*mScale-(getWidth()-(bmp.getWidth())*mScale)/2) / mScale) + 1;
            if(maxX < x) x = maxX;
        } else {
            // When the scaled bitmap is wider than the view, gap g is negative and x runs from
            // (g/2)/scale to (-g/2)/scale. Example: view 1080, bitmap 2000 at scale 1 gives g =
            // -920 and a range of -460..460; x = 460 puts the left edge at screen 0.
            int minX = (int)((getWidth()-(bmp.getWidth())*mScale-(getWidth()-(bmp.getWidth())*mScale)/2) / mScale);
            if(x < minX) x = minX;
            int maxX = (int)((0 - (getWidth()-(bmp.getWidth())*mScale)/2) / mScale);
            if(maxX < x) x = maxX;
        }
        // The vertical range follows the same two cases as the horizontal one, using heights.
        if(bmp.getHeight() * mScale < getHeight()) {
            int minY = (int)((0 - (getHeight()-(bmp.getHeight())*mScale)/2) / mScale);
            if(y < minY) y = minY;
            int maxY = (int)((getHeight()-(bmp.getHeight())*mScale-(getHeight()-(bmp.getHeight())*mScale)/2) / mScale) + 1;
            if(maxY < y) y = maxY;
        } else {
            int minY = (int)((getHeight()-(bmp.getHeight())*mScale-(getHeight()-(bmp.getHeight())*mScale)/2) / mScale);
            if(y < minY) y = minY;
            int maxY = (int)((0 - (getHeight()-(bmp.getHeight())*mScale)/2) / mScale);
            if(maxY < y) y = maxY;
        }

        mScrollSlideX = x;
        mScrollSlideY = y;
    }



    /**
     * Hands off to the history; callers should keep the list it returns as the live regions.
     */
    public List<MatOfPoint> addHistory(List<MatOfPoint> contours) {
        return mHistory.add(contours);
    }


    /**
     * The change flag is kept by HistoryContour; this view only passes the call on.
     */
    public void clearChange() {
        mHistory.clearChange();
    }

    public boolean isChange() {
        return mHistory.isChange();
    }

}
