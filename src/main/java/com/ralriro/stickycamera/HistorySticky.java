/*
 * Keeps an undo history of sticker lists, in the same way as the outline history. Its copies build
 * a new Sticky and a new Rect for each entry but share the bitmap. The animator is not carried
 * over and starts as null. Moving a sticker in a copy therefore leaves the stored snapshot
 * unchanged.
 */
package com.ralriro.stickycamera;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class HistorySticky {
	public List<List<Sticky>> objects = new ArrayList<List<Sticky>>();
	private boolean mIsChange = true;

	public void clear() {
		objects.clear();
		mIsChange = true;
	}

	public List<Sticky> add(List<Sticky> object) {
		objects.add(object);
		mIsChange = true;
		return clone(object);
	}

	public List<Sticky> back() {
		// With 3 snapshots, a copy of index 1 is returned and index 2 is removed. Fewer than 2
		// snapshots give null.
		int position = objects.size() - 1 - 1;
		List<Sticky> result;

		if (position >= 0) {
			// 添字が有効
			if (objects.size() > position) {
				if (objects.get(position) != null) {
					result = clone(objects.get(position));
					objects.remove(position + 1);
					mIsChange = true;
					return result;
				}
			}
		}
		return null;
	}

	public List<Sticky> clone(List<Sticky> object) {
		List<Sticky> result = new ArrayList<Sticky>();
		Rect r;

		for (int i = 0; i < object.size(); i++) {
			r = new Rect(object.get(i).rect.x, object.get(i).rect.y, object.get(i).rect.width, object.get(i).rect.height);
			result.add(new Sticky(object.get(i).bmp, r));
		}

		return result;
	}

	public void clearChange() {
		mIsChange = false;
	}

	public boolean isChange() {
		return mIsChange;
	}
}
