/*
 * Draws the latest camera frame, turned a quarter turn and scaled to fill the view's width, on a
 * black background. It then overlays each four-corner outline from the activity's mListContour as
 * translucent red lines with a dot on every corner. setBitmap turns an OpenCV Mat into the bitmap
 * that later draws show, and clearBitmap drops it so only the background and outlines remain. Both
 * constructors cast the context to MainActivity, so the view must live in that activity.
 */
package com.ralriro.stickycamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

public class CameraPreView extends View {
	private MainActivity mActivity;
	private Paint mPaint = new Paint();
	private Bitmap mBitmap = null;

	public CameraPreView(Context context) {
		super(context);
		mActivity = (MainActivity) context;
	}

	public CameraPreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (MainActivity) context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		if (mBitmap != null) {
			// Rotating 90 degrees about the origin would swing the image off the left edge, so the
			// canvas is first shifted right by the view's width.
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);

			final int margin_width = getWidth();
			// After rotation the bitmap's height lies along the view's width. scale_y assumes a
			// 4:3 frame: with a 1080-wide view and a 640x480 frame, both scales are 2.25.
			float scale_x = (float) margin_width / mBitmap.getHeight();
			float scale_y = (float) margin_width * 4 / 3 / mBitmap.getWidth();
			// Centres the image along the view's height. With height 1920, (1920 - 640 * 2.25) / 2
			// = 240.
			canvas.translate((getHeight() - (float) mBitmap.getWidth() * scale_y) / 2, 0);
			canvas.scale(scale_y, scale_x);
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		}

		// The canvas transform is never restored. With a bitmap present, outline coordinates and
		// stroke widths are in the frame's pixel space; without one, they are in plain view
		// pixels.
		List<MatOfPoint> contour = mActivity.mListContour;

		// Integer division happens before the float conversion, so a width of 1080 gives 10. The
		// smaller side of the view is used.
		float weight = getWidth() / 100;
		if (getHeight() < getWidth()) {
			weight = getHeight() / 100;
		}

		Paint paint = new Paint();
		paint.setStrokeWidth(weight);

		// Each outline must hold at least four points, since corners 0 to 3 are read directly.
		for (int i = contour.size() - 1; i >= 0; i--) {
			MatOfPoint cont = contour.get(i);
			List<Point> p = cont.toList();
			Path path = new Path();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.argb(64, 255, 0, 0));
			path.moveTo((float) p.get(0).x, (float) p.get(0).y);
			path.lineTo((float) p.get(1).x, (float) p.get(1).y);
			path.lineTo((float) p.get(2).x, (float) p.get(2).y);
			path.lineTo((float) p.get(3).x, (float) p.get(3).y);
			path.lineTo((float) p.get(0).x, (float) p.get(0).y);
			canvas.drawPath(path, paint);
			// The path is not reset, so the second draw strokes the first loop again plus a new
			// loop starting at corner 1.
			path.moveTo((float) p.get(1).x, (float) p.get(1).y);
			path.lineTo((float) p.get(2).x, (float) p.get(2).y);
			path.lineTo((float) p.get(3).x, (float) p.get(3).y);
			path.lineTo((float) p.get(0).x, (float) p.get(0).y);
			path.lineTo((float) p.get(1).x, (float) p.get(1).y);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(128, 255, 0, 0));
			// Corner dots are twice the stroke width in radius and more opaque than the lines.
			canvas.drawCircle((float) p.get(0).x, (float) p.get(0).y, weight * 2.0f, paint);
			canvas.drawCircle((float) p.get(1).x, (float) p.get(1).y, weight * 2.0f, paint);
			canvas.drawCircle((float) p.get(2).x, (float) p.get(2).y, weight * 2.0f, paint);
			canvas.drawCircle((float) p.get(3).x, (float) p.get(3).y, weight * 2.0f, paint);
		}
	}

	public void setBitmap(Mat mat) {
		// An empty Mat leaves the previous bitmap in place.
		if (mat.width() == 0 || mat.height() == 0)
			return;

		// A new bitmap sized to the Mat is allocated on each call before the pixels are copied in.
		mBitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(mat, mBitmap);
	}

	public void clearBitmap() {
		mBitmap = null;
	}

}
