package com.quaronia.blurphoto.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that draws its drawable fitted (FIT_CENTER) into the view, then transformed by an
 * "outer" matrix and clipped to a "mask" rectangle. Both can be animated.
 */
public class PinchImageView extends ImageView {

	/**
	 * Clip rectangle in view coordinates. Null until first set, so the image draws unclipped.
	 */
	private RectF mask;

	/**
	 * Applied after the fit matrix.
	 */
	private final Matrix outerMatrix = new Matrix();

	private ValueAnimator maskAnimator;
	private ValueAnimator matrixAnimator;

	// Reused by onDraw.
	private final RectF viewRect = new RectF();
	private final RectF drawableRect = new RectF();
	private final RectF fitRect = new RectF();
	private final Matrix drawMatrix = new Matrix();

	public PinchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public PinchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Animates the mask from its current value to the given one. A duration of 0 sets it at once.
	 * With no mask yet, an animation starts from the whole view.
	 */
	public void animateTo(RectF mask, long duration) {
		if (maskAnimator != null) {
			maskAnimator.cancel();
			maskAnimator = null;
		}
		final RectF target = new RectF(mask);
		if (duration <= 0) {
			this.mask = target;
			invalidate();
			return;
		}
		final RectF start = this.mask != null ? new RectF(this.mask) : new RectF(0, 0, getWidth(), getHeight());
		this.mask = new RectF(start);
		maskAnimator = ValueAnimator.ofFloat(0f, 1f);
		maskAnimator.setDuration(duration);
		maskAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				PinchImageView.this.mask.set(lerp(start.left, target.left, t), lerp(start.top, target.top, t),
						lerp(start.right, target.right, t), lerp(start.bottom, target.bottom, t));
				invalidate();
			}
		});
		maskAnimator.start();
	}

	/**
	 * Animates the outer matrix from its current value to the given one, value by value. A
	 * duration of 0 sets it at once.
	 */
	public void animateTo(Matrix outer, long duration) {
		if (matrixAnimator != null) {
			matrixAnimator.cancel();
			matrixAnimator = null;
		}
		final float[] start = new float[9];
		final float[] target = new float[9];
		outerMatrix.getValues(start);
		outer.getValues(target);
		if (duration <= 0) {
			outerMatrix.setValues(target);
			invalidate();
			return;
		}
		final float[] values = new float[9];
		matrixAnimator = ValueAnimator.ofFloat(0f, 1f);
		matrixAnimator.setDuration(duration);
		matrixAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				for (int i = 0; i < 9; i++) {
					values[i] = lerp(start[i], target[i], t);
				}
				outerMatrix.setValues(values);
				invalidate();
			}
		});
		matrixAnimator.start();
	}

	/**
	 * A copy of the current mask, or null when none has been set.
	 */
	public RectF getMask() {
		return mask == null ? null : new RectF(mask);
	}

	/**
	 * A copy of the current outer matrix.
	 */
	public Matrix getOuterMatrix() {
		return new Matrix(outerMatrix);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		drawable.setBounds(0, 0, width, height);
		viewRect.set(0, 0, getWidth(), getHeight());
		drawableRect.set(0, 0, width, height);
		Geometry.computeFitRect(viewRect, width, height, ScaleType.FIT_CENTER, fitRect);
		Geometry.computeMatrix(drawableRect, fitRect, drawMatrix);
		drawMatrix.postConcat(outerMatrix);

		int saveCount = canvas.save();
		if (mask != null) {
			canvas.clipRect(mask);
		}
		canvas.concat(drawMatrix);
		drawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	private static float lerp(float from, float to, float t) {
		return from + (to - from) * t;
	}

	/**
	 * Rectangle and matrix helpers for placing content the way ImageView scale types do.
	 */
	public static class Geometry {

		/**
		 * Writes into result where content of width×height lands inside container for the scale
		 * type. MATRIX or null places it unscaled at the top-left. Content with no size gives an
		 * empty rect at the container's top-left.
		 */
		public static void computeFitRect(RectF container, float width, float height, ImageView.ScaleType scaleType,
				RectF result) {
			if (width <= 0 || height <= 0) {
				result.set(container.left, container.top, container.left, container.top);
				return;
			}
			if (scaleType == null || scaleType == ScaleType.MATRIX) {
				result.set(container.left, container.top, container.left + width, container.top + height);
				return;
			}
			if (scaleType == ScaleType.FIT_XY) {
				result.set(container);
				return;
			}
			float scaleX = container.width() / width;
			float scaleY = container.height() / height;
			float scale;
			switch (scaleType) {
			case CENTER:
				scale = 1f;
				break;
			case CENTER_CROP:
				scale = Math.max(scaleX, scaleY);
				break;
			case CENTER_INSIDE:
				scale = Math.min(1f, Math.min(scaleX, scaleY));
				break;
			default:
				// FIT_START, FIT_CENTER and FIT_END
				scale = Math.min(scaleX, scaleY);
				break;
			}
			float scaledWidth = width * scale;
			float scaledHeight = height * scale;
			float left;
			float top;
			if (scaleType == ScaleType.FIT_START) {
				left = container.left;
				top = container.top;
			} else if (scaleType == ScaleType.FIT_END) {
				left = container.right - scaledWidth;
				top = container.bottom - scaledHeight;
			} else {
				left = container.left + (container.width() - scaledWidth) / 2f;
				top = container.top + (container.height() - scaledHeight) / 2f;
			}
			result.set(left, top, left + scaledWidth, top + scaledHeight);
		}

		/**
		 * Writes into result the matrix that maps from onto to: a scale per axis, then a
		 * translation. An empty from gives the identity.
		 */
		public static void computeMatrix(RectF from, RectF to, Matrix result) {
			if (from.width() == 0 || from.height() == 0) {
				result.reset();
				return;
			}
			float scaleX = to.width() / from.width();
			float scaleY = to.height() / from.height();
			result.setScale(scaleX, scaleY);
			result.postTranslate(to.left - from.left * scaleX, to.top - from.top * scaleY);
		}
	}
}
