/*
 * Shows a rating prompt with a looping hint animation and opens the app's store listing.
 * showRateDialog inflates the dialog and starts a Runnable that reposts itself to step a highlight
 * across the layout's children and animate two hand images. Dismissing the dialog removes that
 * Runnable. The remind and rate buttons record the choice in public static fields before
 * dismissing. openStoreListing tries the Play Store app first, then the web listing, and shows a
 * toast if neither opens.
 */
package com.quaronia.blurphoto.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaronia.blurphoto.R;

public class RateDialog {

	public static long rateClickTime = 0;
	public static long lastShownTime = 0;
	public static int clickCount = 0;
	public static boolean openedStore = false;
	public static boolean rateDismissed = false;

	public static void showRateDialog(final Context context) {
			
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The cast requires context to be an Activity.
        final LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        final View dialog_layout = inflater.inflate(R.layout.dialog_rate, null);
		final LinearLayout layout = (LinearLayout)dialog_layout.findViewById(R.id.layout);
		final ImageView hand1 = (ImageView)dialog_layout.findViewById(R.id.hand1);
		final ImageView hand2 = (ImageView)dialog_layout.findViewById(R.id.hand2);
		final int childCount = layout.getChildCount();
		
		final Animation pushAnimation = AnimationUtils.loadAnimation(context, R.anim.simple_push);

		final Animation handStart = AnimationUtils.loadAnimation(context, R.anim.hand_start);
		handStart.setFillEnabled(true);
		handStart.setFillAfter(true);

		final Animation handOn = AnimationUtils.loadAnimation(context, R.anim.hand_on);
		handOn.setFillEnabled(true);
		handOn.setFillAfter(true);
		
		final Handler transHandler = new Handler();
		final Runnable transRunnable = new Runnable() {
			// Cycle position: -1 starts the hand, 0 to childCount-1 highlight children one by one,
			// childCount pauses, then the counter wraps to -3 to clear the highlights and -2 to
			// play the push. With 5 children a full cycle takes 600+200+200+5*100+1000 = 2500 ms.
			private int step = -1;
			
			@Override
			public void run() {
				int delay = 200;
				if (step == -3) {
					for (int i = 0; i < childCount; ++i) {
						layout.getChildAt(i).setSelected(false);
					}
					delay = 600;
				} else if (step == -2) {
					hand2.startAnimation(pushAnimation);
				} else if (step == -1) {
					hand1.startAnimation(handStart);
				} else if (step == childCount){
					delay = 1000;
				} else {
					layout.getChildAt(step).setSelected(true);
					// The hand-on animation plays at the fifth child, so a layout with fewer than
					// five children never shows it.
					if (step == 4) {
						hand1.startAnimation(handOn);
					}
					delay = 100;
				}
				
				step++;
				if (step > childCount) {
					step = -3;
				}
				
				// Reposts itself with no end of its own; only the removeCallbacks in the dismiss
				// listener stops the loop.
				transHandler.postDelayed(this, delay);
			}
		};
		
		
		builder.setView(dialog_layout);
		final Dialog dialog = builder.create();
		// Removes the window's own background so only the inflated layout draws.
		dialog.getWindow().setBackgroundDrawable(null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				transHandler.removeCallbacks(transRunnable);
			}
		});
		
		View rateButton = dialog_layout
				.findViewById(R.id.rate_button);
		View remindButton = dialog_layout
				.findViewById(R.id.remind_button);

		// Either button may be absent from the layout, in which case it simply gets no listener.
		if (remindButton != null) {
			remindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remind records the click time, resets clickCount and sets rateDismissed.
					rateClickTime = System.currentTimeMillis();
					clickCount = 0;
					rateDismissed = true;
					dialog.dismiss();
				}
			});
		}

		if (rateButton != null) {
			rateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// openedStore is set even if neither the store nor a browser could open the
					// listing.
					openStoreListing(context, context.getPackageName());
					openedStore = true;
					dialog.dismiss();
				}
			});
		}
		
		// Posting before show() makes the first step run on a later pass of the main looper, after
		// the dialog is shown.
		transHandler.post(transRunnable);
		dialog.show();
		
		// On tablets the shown dialog window takes the logo's layout width.
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			final ImageView logo= (ImageView)dialog_layout.findViewById(R.id.logo);
			ViewGroup.LayoutParams lp = logo.getLayoutParams();
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.width = lp.width;
			dialog.getWindow().setAttributes(params);
		}
	}

	/**
	 * Returns false only when no activity handles the intent; other exceptions propagate.
	 */
	private static boolean tryStartActivity(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void openStoreListing(Context context, String packageName) {
		// Try to open directly, then try to open through browser
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=" + packageName));
		// Pinning the Play Store app's package stops other apps from handling the market link.
		i.setPackage("com.android.vending");
		if (!tryStartActivity(context, i)) {
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id="
					+ packageName));
			// Clearing the package lets any app that handles https, such as a browser, open the
			// web listing.
			i.setPackage(null);
			if (!tryStartActivity(context, i)) {
				Toast.makeText(context,
						context.getString(R.string.playstore_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
