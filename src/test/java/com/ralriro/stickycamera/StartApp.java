package com.ralriro.stickycamera;

import static com.ralriro.stickycamera.TestSupport.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
