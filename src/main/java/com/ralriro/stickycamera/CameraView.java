/*
 * Extends the OpenCV Java camera view so the activity can change the preview resolution and
 * display rotation of the open camera. setResolution reads mCamera's parameters, so the camera
 * must already be connected when it is called.
 */
package com.ralriro.stickycamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import java.util.List;

import org.opencv.android.JavaCameraView;

public class CameraView extends JavaCameraView {
	@SuppressWarnings("unused")
	private MainActivity mActivity;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (MainActivity) context;
	}

	// カメラプレビューサイズを変更
	public void setResolution(int index) {
		// Parameters are read while the camera is still open, before it is disconnected below.
		Camera.Parameters parameter = mCamera.getParameters();

		disconnectCamera();

		List<Camera.Size> listSize = parameter.getSupportedPreviewSizes();

		// An out-of-range index keeps the current size limits, but the camera is still
		// reconnected.
		if (index >= 0 && index < listSize.size()) {
			mMaxHeight = listSize.get(index).height;
			mMaxWidth = listSize.get(index).width;
		}
		connectCamera(getWidth(), getHeight());
	}

	public void setCameraRotation(int rotation) {
		try {
			// Failures are only printed, and the orientation stays as it was.
			mCamera.setDisplayOrientation(rotation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
