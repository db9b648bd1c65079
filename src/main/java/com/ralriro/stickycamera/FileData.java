/*
 * Plain holder for one listed entry: its title, update text, folder path and two bitmaps. The path
 * is built from the folder and the title.
 */
package com.ralriro.stickycamera;

import android.graphics.Bitmap;

public class FileData {
	private String title;
	private String update;
	private String uri;
	private Bitmap image;
	/**
	 * FileListAdapter shows this default image while the real thumbnail loads.
	 */
	private Bitmap image_def;

	FileData(String _title, String _update, String _folder) {
		title = _title;
		update = _update;
		// No separator is added, so the folder must end with one, e.g. "docs/" + "a" gives
		// "docs/a".
		uri = _folder + _title;
		image = null;
		image_def = null;
	}

	public void setTitle(String _title) {
		title = _title;
	}

	public String getTitle() {
		return title;
	}

	public void setUpdate(String _update) {
		update = _update;
	}

	public String getUpdate() {
		return update;
	}

	public void setUri(String _uri) {
		uri = _uri;
	}

	public String getUri() {
		return uri;
	}

	public void setImage(Bitmap _image) {
		image = _image;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImageDef(Bitmap _image_def) {
		image_def = _image_def;
	}

	public Bitmap getImageDef() {
		return image_def;
	}

}
