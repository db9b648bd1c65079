/*
 * Loads the file cap.png from the folder named by the first argument and shows it in an ImageView.
 * ImageCache is checked first, and a decoded image is stored there. Loading is synchronized on the
 * context, so tasks sharing one context load one at a time. The result is applied only if the
 * view's tag still equals the tag seen at construction, so a recycled row never gets another
 * entry's image.
 */
package com.ralriro.stickycamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

// 画像読み込み
class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView_;
	private Context context_;

	private String tag;

	public DownloadImageTask(ImageView _imageView, Context _context) {
		imageView_ = _imageView;
		context_ = _context;
		// The view must already carry a tag; it is captured as text here for the check in
		// onPostExecute.
		tag = _imageView.getTag().toString();
	}

	@Override
	protected Bitmap doInBackground(String... url) {
		synchronized (context_) {
			Bitmap bmp = ImageCache.getImage(url[0]);
			String fname = "cap.png";
			if (bmp == null) {
				File dir = new File(url[0]);
				if (dir.exists()) {
					File file = new File(dir.getAbsolutePath() + "/" + fname);
					if (file.exists()) {
						bmp = BitmapFactory.decodeFile(file.getPath());
					}
				}
				// setImage ignores null, so a folder without cap.png is searched again next time.
				ImageCache.setImage(url[0], bmp);
			}
			return bmp;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (tag.equals(imageView_.getTag())) {
			if (bmp != null) {
				imageView_.setImageBitmap(bmp);
			}
		}
	}

}
