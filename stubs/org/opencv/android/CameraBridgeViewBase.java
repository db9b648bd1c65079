// Stand-in for OpenCV's Android org.opencv.android.CameraBridgeViewBase, whose native code is
// built only for Android ABIs: the base view that connects a camera and hands its frames on.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {
	/** Largest preview size to choose; 0 means no limit. */
	protected int mMaxWidth;
	protected int mMaxHeight;
	protected CvCameraViewListener2 mListener;
	private boolean mEnabled;

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface CvCameraViewListener2 {
		void onCameraViewStarted(int width, int height);

		void onCameraViewStopped();

		Mat onCameraFrame(CvCameraViewFrame inputFrame);
	}

	public interface CvCameraViewFrame {
		Mat rgba();
	}

	public void setCvCameraViewListener(CvCameraViewListener2 listener) {
		mListener = listener;
	}

	/** Connects the camera; a second call while connected does nothing. */
	public synchronized void enableView() {
		if (!mEnabled) {
			mEnabled = connectCamera(getWidth(), getHeight());
		}
	}

	/** Disconnects the camera; a second call does nothing. */
	public synchronized void disableView() {
		if (mEnabled) {
			mEnabled = false;
			disconnectCamera();
		}
	}

	protected abstract boolean connectCamera(int width, int height);

	protected abstract void disconnectCamera();
}
