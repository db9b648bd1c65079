package com.ralriro.stickycamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Pictures, frames, touches and waits shared by the tests. */
class TestSupport {
	static final int YELLOW = Color.rgb(250, 220, 40);
	static final int PINK = Color.rgb(240, 90, 160);

	/** A grey 640x480 picture with a yellow and a pink note, as a camera frame is laid out. */
	static Bitmap notes() {
		Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 200, 200));
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setColor(YELLOW);
		canvas.drawRect(80, 100, 280, 300, paint);
		paint.setColor(PINK);
		canvas.drawRect(380, 150, 560, 380, paint);
		return bmp;
	}

	/** A grey picture with one yellow note turned by about 18 degrees. */
	static Bitmap tilted() {
		Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 200, 200));
		Paint paint = new Paint();
		paint.setColor(YELLOW);
		Path path = new Path();
		path.moveTo(150, 80);
		path.lineTo(330, 140);
		path.lineTo(270, 320);
		path.lineTo(90, 260);
		path.close();
		new Canvas(bmp).drawPath(path, paint);
		return bmp;
	}

	/** The picture as the NV21 bytes of a camera preview frame. */
	static byte[] nv21(Bitmap bmp) {
		Mat rgba = new Mat();
		Utils.bitmapToMat(bmp, rgba, true);
		Mat i420 = new Mat();
		Imgproc.cvtColor(rgba, i420, Imgproc.COLOR_RGBA2YUV_I420);
		int w = bmp.getWidth(), h = bmp.getHeight();
		byte[] yuv = new byte[w * h * 3 / 2];
		i420.get(0, 0, yuv);
		byte[] out = yuv.clone();
		int quarter = w * h / 4;
		for (int i = 0; i < quarter; i++) {
			out[w * h + 2 * i] = yuv[w * h + quarter + i];
			out[w * h + 2 * i + 1] = yuv[w * h + i];
		}
		return out;
	}

	static MainActivity start(boolean cameraGranted) {
		Application app = RuntimeEnvironment.getApplication();
		if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the app and opens the picture of two notes on the trim screen. */
	static MainActivity trimScreen() throws IOException {
		MainActivity activity = start(true);
		click(activity, R.id.fab_photo_open);
		pick(activity, notes());
		return activity;
	}

	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static Camera camera(MainActivity activity) {
		return ReflectionHelpers.getField(activity.findViewById(R.id.CameraView), "mCamera");
	}

	/** Pushes one preview frame and waits for its detection worker. */
	static void frame(MainActivity activity, Bitmap bmp) throws InterruptedException {
		shadowOf(camera(activity)).invokePreviewCallback(nv21(bmp));
		Thread worker = activity.mThread;
		if (worker != null) worker.join(10000);
		idle();
	}

	/** Stands for a detection worker still running: after the delay it writes an empty result, as a worker does. */
	static Thread lateWorker(MainActivity activity, long millis) {
		Thread worker = new Thread(() -> {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				return;
			}
			activity.mListContour = new java.util.ArrayList<>();
			activity.mThread = null;
		});
		activity.mThread = worker;
		worker.start();
		return worker;
	}

	/** Colours that went through YUV or a warp come back within a few steps. */
	static void assertColor(int expected, int actual) {
		org.junit.Assert.assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while worker threads go on. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		org.junit.Assert.assertTrue(condition.getAsBoolean());
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Sends one touch event at view coordinates. */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void longPress(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		idleFor(1000);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Draws the view once, as the screen would, which also sets its pan offsets. */
	static Bitmap draw(View view) {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	/** Two fingers about (x, y) moving from the given spread to another. */
	static void pinch(View view, float x, float y, float from, float to) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		touch(view, MotionEvent.ACTION_DOWN, x - from, y);
		for (int step = 0; step <= 4; step++) {
			float spread = from + (to - from) * step / 4;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = i == 0 ? x - spread : x + spread;
				coords[i].y = y;
			}
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(now, now + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		touch(view, MotionEvent.ACTION_UP, x - to, y);
		idle();
	}

	static void drag(View view, float x1, float y1, float x2, float y2) {
		touch(view, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 4; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		touch(view, MotionEvent.ACTION_UP, x2, y2);
		idle();
	}

	/** Answers the dialog on screen with its positive button. */
	static void yes() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static Uri file(Bitmap bmp, String name) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	/** Answers the last gallery pick with a picture. */
	static void pick(MainActivity activity, Bitmap bmp) throws IOException {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file(bmp, "pick.png")));
		idle();
	}
}
