/*
 * Keeps an undo history of outline sets, each a list of four-corner outlines. add stores the given
 * list and returns a deep copy for the caller to edit, so those edits leave the stored snapshot as
 * it was. back drops the newest snapshot and returns a copy of the one before it. Each change sets
 * mIsChange, which stays set until clearChange, so the caller can poll isChange to see whether
 * anything happened.
 */
package com.ralriro.stickycamera;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

public class HistoryContour {
	public List<List<MatOfPoint>> objects = new ArrayList<List<MatOfPoint>>();
	private boolean mIsChange = true;

	public void clear() {
		objects.clear();
		mIsChange = true;
	}

	public List<MatOfPoint> add(List<MatOfPoint> object) {
		objects.add(object);
		mIsChange = true;
		return clone(object);
	}

	public List<MatOfPoint> back() {
		// Targets the second-newest snapshot. With 3 snapshots, position is 1: a copy of index 1
		// is returned and index 2 is removed. With fewer than 2, null is returned and nothing is
		// removed, so the first snapshot always stays.
		int position = objects.size() - 1 - 1;
		List<MatOfPoint> result;

		if (position >= 0) {
			// 添字が有効
			if (objects.size() > position) {
				// A null snapshot stops the undo; null is returned and the list is untouched.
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

	/**
	 * Only the first four points of each outline are copied, so each outline must hold at least
	 * four.
	 */
	public List<MatOfPoint> clone(List<MatOfPoint> object) {
		List<MatOfPoint> result = new ArrayList<MatOfPoint>();

		for (int i = 0; i < object.size(); i++) {
			MatOfPoint m = new MatOfPoint();
			List<Point> pList = new ArrayList<Point>(4);
			pList.add(new Point(object.get(i).toList().get(0).x, object.get(i).toList().get(0).y));
			pList.add(new Point(object.get(i).toList().get(1).x, object.get(i).toList().get(1).y));
			pList.add(new Point(object.get(i).toList().get(2).x, object.get(i).toList().get(2).y));
			pList.add(new Point(object.get(i).toList().get(3).x, object.get(i).toList().get(3).y));
			m.fromList(pList);
			result.add(m);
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
