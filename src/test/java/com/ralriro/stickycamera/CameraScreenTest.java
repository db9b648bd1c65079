/*
 * Robolectric tests of MainActivity's camera screen: each starts the activity with or without the
 * camera permission, pushes preview frames through TestSupport.frame, feeds fake gravity and
 * magnetic readings, clicks buttons and answers dialogs, then checks view visibility, the quads in
 * mListContour and the captured mCurBitmap. Tests that depend on device roll must start through
 * startWithSensors, because tilt sends its events to the sensors that method registers. Detection
 * results are read only after frame has joined the activity's worker thread and idled the main
 * looper.
 */
package com.ralriro.stickycamera;

import static com.ralriro.stickycamera.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
	/**
	 * Set by startWithSensors and read by tilt, so tilt only works in a test that began with
	 * startWithSensors.
	 */
	private SensorManager sensors;
	private Sensor accelerometer;

	/**
	 * Both sensors are added to the shadow SensorManager before start(true), so they exist when
	 * the activity registers its listeners. One magnetic reading and two level gravity readings
	 * then give it a flat starting attitude, and the assertion confirms that these readings alone
	 * do not mark the device as moved.
	 */
	private MainActivity startWithSensors() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		MainActivity activity = start(true);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
				.setTimestamp(1).setValues(new float[] {0, 0, -40}).build());
		tilt(0);
		tilt(0);
		assertFalse(activity.mSensorChanged);
		return activity;
	}

	/** Gravity of a device turned by the given degrees about the screen's normal. */
	private void tilt(int degrees) {
		double t = Math.toRadians(degrees);
		// Gravity of 9.8 is split between x and y: 0 degrees gives (0, 9.8, 0), 30 gives about
		// (4.9, 8.49, 0), and -90 gives (-9.8, 0, 0); z is always 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(1).setValues(new float[] {(float) (9.8 * Math.sin(t)), (float) (9.8 * Math.cos(t)), 0}).build());
	}

	@Test
	public void startOpensCameraScreen() {
		MainActivity activity = start(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_camera_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.CameraView).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.TrimView).getVisibility());
		assertNotNull(camera(activity));
	}

	@Test
	public void startWithoutPermissionAsksForCamera() {
		MainActivity activity = start(false);
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab_camera).getVisibility());
	}

	@Test
	public void previewShowsFramesWithQuads() throws Exception {
		MainActivity activity = start(true);
		frame(activity, notes());
		assertEquals(2, activity.mListContour.size());
		// notes() has a yellow rectangle (80,100)-(280,300) and a pink one (380,150)-(560,380);
		// the preview bitmap keeps the frame's 640-wide layout, so frame point (450, 250) inside
		// the pink note is pink there too.
		Bitmap shown = ReflectionHelpers.getField(activity.findViewById(R.id.CameraPreView), "mBitmap");
		assertEquals(640, shown.getWidth());
		assertColor(PINK, shown.getPixel(450, 250));
	}

	@Test
	public void movingDevicePausesDetection() throws Exception {
		MainActivity activity = startWithSensors();
		frame(activity, notes());
		// One tilt to 20 degrees sets mSensorChanged, and the blank frame then leaves the two
		// earlier quads in place. Only after a second reading at the same 20 degrees does the
		// blank frame clear them to 0, so detection runs again once the readings stop changing.
		tilt(20);
		assertTrue(activity.mSensorChanged);
		Bitmap blank = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.GRAY);
		frame(activity, blank);
		assertEquals(2, activity.mListContour.size());
		tilt(20);
		frame(activity, blank);
		assertEquals(0, activity.mListContour.size());
	}

	@Test
	public void captureScansTurnedFrame() throws Exception {
		MainActivity activity = start(true);
		frame(activity, notes());
		click(activity, R.id.fab_camera);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_trim_layout).getVisibility());
		// The capture is the frame given a quarter turn clockwise, 480 wide, with new x = 479 -
		// old y and new y = old x: pixel (279, 180) comes from frame point (180, 200), inside the
		// yellow note. The camera field is null afterwards.
		assertEquals(480, activity.mCurBitmap.getWidth());
		assertColor(YELLOW, activity.mCurBitmap.getPixel(479 - 200, 180));
		assertEquals(2, activity.mListContour.size());
		assertNull(camera(activity));
	}

	@Test
	public void captureWaitsForRunningWorker() throws Exception {
		MainActivity activity = start(true);
		frame(activity, notes());
		Thread worker = lateWorker(activity, 1000);
		click(activity, R.id.fab_camera);
		worker.join();
		assertEquals(2, activity.mListContour.size());
	}

	@Test
	public void trimGesturesWithoutPictureAreIgnored() {
		MainActivity activity = start(true);
		View trim = activity.findViewById(R.id.TrimView);
		longPress(trim, 100, 100);
		drag(trim, 100, 100, 150, 150);
		pinch(trim, 160, 235, 40, 80);
		// With no picture captured, a long press, drag and pinch on the trim view add no quads and
		// throw nothing.
		assertTrue(activity.mListContour.isEmpty());
	}

	@Test
	public void captureFollowsDeviceRoll() throws Exception {
		MainActivity activity = startWithSensors();
		// tilt(-90) gives gravity (-9.8, 0, 0); the capture then stays 640 wide and is a half turn
		// of the frame, so pixel (459, 279) = (639 - 180, 479 - 200) comes from frame point (180,
		// 200).
		tilt(-90);
		frame(activity, notes());
		click(activity, R.id.fab_camera);
		assertEquals(640, activity.mCurBitmap.getWidth());
		assertColor(YELLOW, activity.mCurBitmap.getPixel(639 - 180, 479 - 200));
	}

	@Test
	public void photoOpensTrimScreen() throws Exception {
		MainActivity activity = trimScreen();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TrimView).getVisibility());
		assertEquals(640, activity.mCurBitmap.getWidth());
		assertEquals(2, activity.mListContour.size());
	}

	@Test
	public void sensorsTurnCameraButtons() {
		MainActivity activity = startWithSensors();
		tilt(30);
		// The capture button turns by exactly -mRotation; the other two buttons are only checked
		// to be turned 30 degrees within 1, in either direction.
		assertEquals(-activity.mRotation, activity.findViewById(R.id.fab_camera).getRotation(), 0);
		assertEquals(30, Math.abs(activity.findViewById(R.id.fab_doc_open).getRotation()), 1);
		assertEquals(30, Math.abs(activity.findViewById(R.id.fab_photo_open).getRotation()), 1);
	}

	@Test
	public void resolutionAndRotationReachCamera() throws Exception {
		MainActivity activity = start(true);
		CameraView view = activity.findViewById(R.id.CameraView);
		Camera.Size first = camera(activity).getParameters().getSupportedPreviewSizes().get(0);
		view.setResolution(0);
		Camera camera = camera(activity);
		assertEquals(first.width, camera.getParameters().getPreviewSize().width);
		// The frame is scaled to the first supported size because nv21 sizes its byte array from
		// the bitmap; setCameraRotation(90) must then reach the shadow camera's display
		// orientation.
		Bitmap small = Bitmap.createScaledBitmap(notes(), first.width, first.height, false);
		frame(activity, small);
		assertEquals(first.width, activity.mInputFrame.width());
		view.setCameraRotation(90);
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
	}

	@Test
	public void backOnCameraAsksToExit() {
		MainActivity activity = start(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(activity.getString(R.string.dialog_mes_exit), dialogMessage());
		yes();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuKeyRefreshesOptionsMenuOnce() {
		MainActivity activity = start(true);
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// The menu key is not consumed (onKeyDown returns false) and leaves the private
		// oneTimeFlag false.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		assertFalse(ReflectionHelpers.<Boolean>getField(activity, "oneTimeFlag"));
	}

	@Test
	public void cameraDenialOffersRetryThenSettings() {
		MainActivity activity = start(false);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		// A grant result of -1 is PackageManager.PERMISSION_DENIED: with a rationale to show, the
		// retry message appears; once the rationale flag is false, the message becomes
		// permission_check and yes starts the app details settings screen.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
		idle();
		assertEquals(activity.getString(R.string.permission_retry), dialogMessage());
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
		idle();
		assertEquals(activity.getString(R.string.permission_check), dialogMessage());
		yes();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
	}

	@Test
	public void cameraGrantResumesCamera() {
		MainActivity activity = start(false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The permission is granted in the shadow application as well as reported as 0,
		// PackageManager.PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {0});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_camera).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.CameraView).getVisibility());
	}

	@Test
	public void orientationHasHysteresis() {
		MainActivity activity = start(true);
		int vertical = 0, horizontal = 1;
		// From vertical (0), a roll of 59 keeps vertical and -60 turns horizontal (1); from
		// horizontal, 30 keeps it and 29 returns to vertical; a previous value of -1 with roll 10
		// stays -1.
		assertEquals(vertical, orientation(activity, vertical, 59));
		assertEquals(horizontal, orientation(activity, vertical, -60));
		assertEquals(horizontal, orientation(activity, horizontal, 30));
		assertEquals(vertical, orientation(activity, horizontal, 29));
		assertEquals(-1, orientation(activity, -1, 10));
	}

	private static int orientation(MainActivity activity, int previous, int roll) {
		// getOrientation is private, so it is called by reflection, with ClassParameter marking
		// both arguments as int so the lookup matches its signature.
		return ReflectionHelpers.callInstanceMethod(activity, "getOrientation",
				ReflectionHelpers.ClassParameter.from(int.class, previous), ReflectionHelpers.ClassParameter.from(int.class, roll));
	}
}
