/*
 * Grows or shrinks a Rect in place about its centre; e.g. scale 2 on a 10x10 rect moves each edge
 * out by 5. New edges are truncated toward zero.
 */
package com.quaronia.blurphoto.utils;

import android.graphics.Rect;

/**
* 矩形工具类
 */
public class RectUtils {
	public static void scaleRect(Rect r, float scale) {
		float rWidth = r.width();
		float rHeight = r.height();
		float wInsert = (scale * rWidth - rWidth) / 2;
		float hInsert = (scale * rHeight - rHeight) / 2;
		
		r.left = (int)(r.left - wInsert);
		r.top = (int)(r.top - hInsert);
		r.right = (int)(r.right + wInsert);
		r.bottom = (int)(r.bottom + hInsert);
	}
}
