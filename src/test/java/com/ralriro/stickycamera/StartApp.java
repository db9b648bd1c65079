package com.ralriro.stickycamera;

import static com.ralriro.stickycamera.TestSupport.*;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric, shows the camera one frame and writes the screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void cameraScreen() throws Exception {
		MainActivity activity = start(true);
		frame(activity, notes());
		Bitmap screen = draw(activity.getWindow().getDecorView());
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
