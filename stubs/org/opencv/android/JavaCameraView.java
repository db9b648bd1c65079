// Stand-in for OpenCV's Android org.opencv.android.JavaCameraView, whose native code is built
// only for Android ABIs: drives android.hardware.Camera and turns its NV21 preview frames into
// RGBA Mats for the listener.
package org.opencv.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
	protected Camera mCamera;
	private Camera.Size mFrameSize;

	public JavaCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Opens the camera with the largest preview size within mMaxWidth x mMaxHeight, starts the
	 * preview and tells the listener. Returns false when no camera opens.
	 */
	@Override
	protected boolean connectCamera(int width, int height) {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (mCamera == null) return false;

		Camera.Parameters params = mCamera.getParameters();
		Camera.Size best = null;
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if ((mMaxWidth > 0 && size.width > mMaxWidth) || (mMaxHeight > 0 && size.height > mMaxHeight)) continue;
			if (best == null || size.width * size.height > best.width * best.height) best = size;
		}
		if (best != null) params.setPreviewSize(best.width, best.height);
		params.setPreviewFormat(ImageFormat.NV21);
		mCamera.setParameters(params);
		mFrameSize = mCamera.getParameters().getPreviewSize();
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();

		if (mListener != null) mListener.onCameraViewStarted(mFrameSize.width, mFrameSize.height);
		return true;
	}

	@Override
	protected void disconnectCamera() {
		if (mCamera == null) return;
		mCamera.stopPreview();
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
		if (mListener != null) mListener.onCameraViewStopped();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Mat yuv = new Mat(mFrameSize.height + mFrameSize.height / 2, mFrameSize.width, CvType.CV_8UC1);
		yuv.put(0, 0, data);
		final Mat rgba = new Mat();
		Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
		if (mListener != null) {
			mListener.onCameraFrame(new CvCameraViewFrame() {
				public Mat rgba() {
					return rgba;
				}
			});
		}
	}
}
