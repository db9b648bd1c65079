/*
 * Holds one sticker: its bitmap, its placement rectangle, and the animator used while it is
 * selected. The animator starts as null until setAnim is called.
 */
package com.ralriro.stickycamera;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;

import org.opencv.core.Rect;

// ステッカーの情報
public class Sticky {
	Bitmap bmp; // ステッカーの画像
	Rect rect; // ステッカーの位置とサイズ
	ValueAnimator anim; // 選択中のアニメーション

	public Sticky(Bitmap _bmp, Rect _rect) {
		bmp = _bmp;
		rect = _rect;
		anim = null;
	}

	public void setAnim(ValueAnimator _anim) {
		anim = _anim;
	}

	public ValueAnimator getAnim() {
		return anim;
	}
}
