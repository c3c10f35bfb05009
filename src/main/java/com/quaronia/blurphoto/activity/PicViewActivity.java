/*
 * Shows one image file full screen and animates it out of, and back into, the on-screen rectangle
 * it was opened from. The intent supplies the file path ("image_file"), the source Rect ("rect")
 * and the thumbnail's scale type ("scaleType"). After layout, the image moves and rescales from
 * that rectangle to the full view while the background fades in. A tap calls finish, which plays
 * the same motion in reverse and closes the activity only when the fade ends.
 */
package com.quaronia.blurphoto.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.view.PinchImageView;

public class PicViewActivity extends Activity {

	private PinchImageView pinchImage;
	private View background;
	private RectF sourceRect;
	private Matrix imageMatrix;
	private ObjectAnimator fadeAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final String imagePath = getIntent().getStringExtra("image_file");
		final Rect rect = getIntent().getParcelableExtra("rect");
		final ImageView.ScaleType scaleType = (ImageView.ScaleType) getIntent().getSerializableExtra("scaleType");
		setContentView(R.layout.picview);
		pinchImage = (PinchImageView) this.findViewById(R.id.pic_ivFullScreen);
		background = this.findViewById(R.id.pic_llbg);

		// A file that fails to decode leaves the view without an image, but the animations below
		// still run.
		Bitmap bm = BitmapFactory.decodeFile(imagePath);
		if (bm != null && !bm.isRecycled()) {
			pinchImage.setImageBitmap(bm);
		}

		// Posted so it runs after layout, once the view's width and height are known.
		pinchImage.post(new Runnable() {
			@Override
			public void run() {
				pinchImage.setAlpha(1f);
				fadeAnimator = ObjectAnimator.ofFloat(background, "alpha", 0f, 1f);
				fadeAnimator.setDuration(200L);
				fadeAnimator.start();

				sourceRect = new RectF(rect);
				RectF viewRect = new RectF(0, 0, pinchImage.getWidth(), pinchImage.getHeight());
				// A zero duration jumps straight to the source rectangle, so the 200 ms move that
				// follows starts from there.
				pinchImage.animateTo(sourceRect, 0L);
				pinchImage.animateTo(viewRect, 200L);

				final RectF thumbRect = new RectF(rect);
				RectF displayRect = new RectF();
				// Fits a 100 by 100 box into the thumbnail rectangle with the caller's scale type
				// and into the full view with FIT_CENTER; the matrix mapping one onto the other
				// lets the image start with the thumbnail's framing and ease to the identity.
				PinchImageView.Geometry.computeFitRect(thumbRect, 100, 100, scaleType, displayRect);
				final RectF drawableRect = new RectF();
				PinchImageView.Geometry.computeFitRect(new RectF(0, 0, pinchImage.getWidth(), pinchImage.getHeight()), 100, 100,
						ImageView.ScaleType.FIT_CENTER, drawableRect);
				imageMatrix = new Matrix();
				PinchImageView.Geometry.computeMatrix(drawableRect, displayRect, imageMatrix);

				pinchImage.animateTo(imageMatrix, 0L);
				pinchImage.animateTo(new Matrix(), 200L);
			}
		});
		pinchImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pinchImage.playSoundEffect(SoundEffectConstants.CLICK);
				finish();
			}
		});
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void finish() {
		// Returns while any fade is still running, so extra taps during the opening or closing
		// fade are ignored.
		if (fadeAnimator != null && fadeAnimator.isRunning()) {
			return;
		}
		fadeAnimator = ObjectAnimator.ofFloat(background, "alpha", background.getAlpha(), 0f);
		fadeAnimator.setDuration(200L);
		fadeAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The real finish happens only after the fade; the zero transitions keep a window
				// animation from playing on top of it.
				PicViewActivity.super.finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		fadeAnimator.start();
		// Plays the opening motion in reverse, back to the source rectangle and the thumbnail's
		// framing, over the same 200 ms as the fade.
		pinchImage.animateTo(sourceRect, 200L);
		pinchImage.animateTo(imageMatrix, 200L);
	}
}
