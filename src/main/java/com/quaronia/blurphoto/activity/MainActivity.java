/*
 * Hosts a full-screen photo editor built around a MosaicView. It reads the source picture path
 * from the launching intent's "select_result" list, hands it to the view, and wires toolbar
 * buttons and three seek bars to the view's brush, blur, erase, magnifier, move and undo settings.
 * Every click goes through one shared listener that branches on which view was tapped. A saved
 * flag is cleared by any touch on the view and set again only when a SaveTask finishes writing,
 * and the back key checks it before leaving. Saving captures the view into a bitmap on the UI
 * thread, writes it in the background, adds it to the gallery and opens ShareActivity.
 */
package com.quaronia.blurphoto.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.BitmapSaver;
import com.quaronia.blurphoto.utils.EffectMenu;
import com.quaronia.blurphoto.utils.FilterAppService;
import com.quaronia.blurphoto.utils.MediaUtils;
import com.quaronia.blurphoto.utils.StorageUtils;
import com.quaronia.blurphoto.view.MosaicView;

import java.io.File;
import java.util.ArrayList;

import unnamed.ActivityTracker;
import unnamed.ImagePicker;

public class MainActivity extends Activity {
	
	/*** FIELDS ***/
	public MosaicView mosaicView;

	public ImageView replaceButton;

	/** The mosaic container. */
	public FrameLayout mosaicContainer;

	/* ALL STRING FIELDS */
	String srcPath, outputPath;

	/* ===== POPUPS & DIALOGS ===== */
	/** The progress dialog. */
	private ProgressDialog progressDialog;

	private EffectMenu filterPopup;

	/* Zoom Dialog */
	AlertDialog.Builder dialogBuilder;

	AlertDialog zoomTipDialog;

	/** The zoom tip dialog content. */
	private View popupView;

	/** The tip ok button. */
	private Button tipOkButton;

	/** The tip not again check box. */
	private CheckBox tipNotAgainCheckBox;

	// Preference
	private SharedPreferences preferences;

	/**
	 * Starts true, turns false on any touch of the mosaic view, and returns to true only after a
	 * SaveTask reports success; while it is false the back key asks before exiting.
	 */
	private boolean saved = true;

	private ImageView resetButton;

	private ImageView saveButton;

	private ImageView filterIcon;

	private ImageView eraseIcon;

	private ImageView moveIcon;

	/** The brush size seek bar. */
	private SeekBar brushSizeSeekBar;

	/** The blur seek bar. */
	private SeekBar blurSeekBar;

	/** The mosaic size seek bar. */
	private SeekBar mosaicSizeSeekBar;

	/** The erase modes. */
	private LinearLayout eraseOptionsLayout;

	/** The paint modes. */
	private LinearLayout paintOptionsLayout;

	/** The size row. */
	private LinearLayout sizeRow;

	private LinearLayout undoButton, redoButton, bottomBar;

	private LinearLayout eraseButton;

	private LinearLayout paintButton;

	private LinearLayout filterButton;

	private LinearLayout magnifierButton;

	private ImageView magnifierIcon;

	private TextView magnifierText, eraseModeText, paintModeText, moveModeText;

	private TextView brushSizeText;

	private TextView blurText;

	private TextView mosaicSizeText;

	private final int defaultMode = 0;

	/**
	 * Closes the activity when a "receiver_finish" broadcast arrives; it is registered in onCreate
	 * and unregistered in onDestroy.
	 */
	private BroadcastReceiver finishReceiver;

	/**
	 * Doubles as the "still registered" marker: onDestroy unregisters only while it is non-null
	 * and then clears it, so the receiver is unregistered at most once.
	 */
	private IntentFilter filter;

	/*** CONSTRUCTORS ***/
	public MainActivity() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Views must be bound before setSrcPath below, because that call goes through the
		// mosaicView field that bindViews fills in.
		bindViews();
		progressDialog = new ProgressDialog(this);
		// Requires the launching intent to carry a non-empty "select_result" string list; srcPath
		// and outputPath are both set from it before the view is given the path.
		readIntentPaths(getIntent());
		mosaicView.setSrcPath(srcPath);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		showZoomTipDialog();
		startService(new Intent(this, FilterAppService.class));
		filter = new IntentFilter("receiver_finish");
		finishReceiver = new FinishReceiver();
		registerReceiver(finishReceiver, filter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Each time the activity comes back from being stopped, for example on return from
		// ShareActivity, the current srcPath is loaded into the view again.
		mosaicView.loadPathWithCover(srcPath);
	}

	/**
	 * The tip content and its OK listener are set up on every call, but the dialog is built and
	 * shown only while the "showZoomTip" preference still holds 0; the OK handler stores 1 when
	 * the box is checked, which keeps the tip hidden on later launches.
	 */
	private void showZoomTipDialog() {
		popupView = LayoutInflater.from(this).inflate(R.layout.zoom_dialog, null);
		tipOkButton = (Button) popupView.findViewById(R.id.tip_ok_button);
		tipOkButton.setOnClickListener(clickListener);
		tipNotAgainCheckBox = (CheckBox) popupView.findViewById(R.id.tip_not_show_checkbox);

		preferences = getSharedPreferences("showZoomTip", Context.MODE_PRIVATE);
		int showTip = preferences.getInt("showZoomTip", 0);
		if (showTip == 0) {
			dialogBuilder = new AlertDialog.Builder(MainActivity.this);
			dialogBuilder.setView(popupView);
			zoomTipDialog = dialogBuilder.create();
			zoomTipDialog.show();
		}
	}

	/**
	 * Looks up every control and attaches the shared click listener. The seek bars receive their
	 * starting values before their listeners are attached, so those first values are not pushed
	 * into the view here.
	 */
	private void bindViews() {
		mosaicView = (MosaicView) findViewById(R.id.mosaicview);
		mosaicView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				saved = false;
				return false;
			}
		});

		eraseButton = (LinearLayout) findViewById(R.id.eraseButtonLayout);
		eraseButton.setOnClickListener(clickListener);

		paintButton = (LinearLayout) findViewById(R.id.drawButtonLayout);
		paintButton.setOnClickListener(clickListener);
		
		filterButton = (LinearLayout) findViewById(R.id.effectButtonLayout);
		filterButton.setOnClickListener(clickListener);
		
		magnifierButton = (LinearLayout) findViewById(R.id.magnifierbuttonLayout);
		magnifierButton.setOnClickListener(clickListener);
		
		magnifierIcon = (ImageView) findViewById(R.id.magnifierbuttonIcon);
		magnifierText = (TextView) findViewById(R.id.magnifierbutton_text);
		mosaicContainer = (FrameLayout) findViewById(R.id.mosaicContainer);

		eraseModeText = (TextView) findViewById(R.id.erase_mode_text);
		paintModeText = (TextView) findViewById(R.id.paint_mode_text);
		moveModeText = (TextView) findViewById(R.id.move_text);
		brushSizeText = (TextView) findViewById(R.id.brush_mode_text);
		blurText = (TextView) findViewById(R.id.blur_text);
		mosaicSizeText = (TextView) findViewById(R.id.mosaic_mode_text);

		replaceButton = (ImageView) findViewById(R.id.photoselectImageView);
		resetButton = (ImageView) findViewById(R.id.resetImageView);
		saveButton = (ImageView) findViewById(R.id.saveEditing);

		filterIcon = (ImageView) findViewById(R.id.effectButtonIcon);
		eraseIcon = (ImageView) findViewById(R.id.eraseIcon);
		moveIcon = (ImageView) findViewById(R.id.moveIcon);

		replaceButton.setOnClickListener(clickListener);
		resetButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);

		eraseOptionsLayout = (LinearLayout) findViewById(R.id.eraseOptionsLayout);
		eraseOptionsLayout.setOnClickListener(clickListener);

		paintOptionsLayout = (LinearLayout) findViewById(R.id.paintOptionsLayout);
		paintOptionsLayout.setOnClickListener(clickListener);

		sizeRow = (LinearLayout) findViewById(R.id.sizesRow);
		sizeRow.setOnClickListener(clickListener);
		// ------ Undo Redo buttons ---------
		redoButton = (LinearLayout) findViewById(R.id.redoButtonLayout);
		redoButton.setOnClickListener(clickListener);
		undoButton = (LinearLayout) findViewById(R.id.restoreButtonLayout);
		undoButton.setOnClickListener(clickListener);
		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		
		mosaicSizeSeekBar = (SeekBar) findViewById(R.id.mosaicSeekBar);
		mosaicSizeSeekBar.setProgress(50);
		blurSeekBar = (SeekBar) findViewById(R.id.blurSeekBar);
		blurSeekBar.setProgress(27);
		brushSizeSeekBar = (SeekBar) findViewById(R.id.brushSeekBar);
		brushSizeSeekBar.setProgress(50);
		mosaicSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress of 10 or less is clamped to brush and line width 10 with radius 5;
				// above that the width follows the progress and the radius is half of it, so 50
				// gives width 50 and radius 25, and 31 gives 31 and 15.
				if (progress <= 10) {

					mosaicView.setBrushSize(10);
					mosaicView.setLinePaintWidth(10);
					mosaicView.setRadius(5);
					mosaicView.invalidate();
				} else {
					mosaicView.setBrushSize(progress);
					mosaicView.setLinePaintWidth(progress);
					mosaicView.setRadius(progress / 2);
					mosaicView.invalidate();
					// Copies the value onto the brush bar so both sliders show the same size; this
					// happens only above 10, so at lower values the two bars can sit at different
					// positions.
					brushSizeSeekBar.setProgress(progress);
				}
				// The thumb and label stay highlighted while the value changes and go back to
				// normal in onStopTrackingTouch.
				mosaicSizeSeekBar.setThumb(getResources().getDrawable(R.drawable.thumb_hover));
				mosaicSizeText.setTextColor(0xFF2196F3);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mosaicSizeText.setTextColor(Color.WHITE);
				mosaicSizeSeekBar.setThumb(getResources().getDrawable(R.drawable.thumb));
			}
		});

		brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same clamping as the mosaic size bar; above 10 the value is copied back onto
				// that bar, keeping the pair in step.
				if (progress <= 10) {

					mosaicView.setBrushSize(10);
					mosaicView.setLinePaintWidth(10);
					mosaicView.setRadius(5);
					mosaicView.invalidate();
				} else {
					mosaicView.setBrushSize(progress);
					mosaicView.setLinePaintWidth(progress);
					mosaicView.setRadius(progress / 2);
					mosaicView.invalidate();
					mosaicSizeSeekBar.setProgress(progress);
				}

				brushSizeSeekBar.setThumb(getResources().getDrawable(R.drawable.thumb_hover));
				brushSizeText.setTextColor(0xFF2196F3);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				brushSizeText.setTextColor(Color.WHITE);
				brushSizeSeekBar.setThumb(getResources().getDrawable(R.drawable.thumb));
			}
		});
		blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Adds one so the blur radius is never zero: progress 0 gives radius 1, and the
				// starting progress 27 gives 28.
				mosaicView.setBlurRadius(progress + 1);
				blurSeekBar.setThumb(getResources().getDrawable(R.drawable.thumb_hover));
				blurText.setTextColor(0xFF2196F3);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				blurText.setTextColor(Color.WHITE);
				// The blur effect is selected only when the user lets go of the bar, not on every
				// change of value.
				mosaicView.setEffect(MosaicView.EffectType.BLUR);
				blurSeekBar.setThumb(getResources().getDrawable(R.drawable.thumb));
			}
		});
	}

	/* ===== OnClick Event ===== */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		// A single handler serves every clickable view. It compares v with each stored field in
		// turn, so a view's field must be assigned before its clicks can be routed, and a view not
		// matched by any branch is ignored.
		public void onClick(View v) {
			if (v.equals(replaceButton)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("Do you want to replace the picture?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mosaicView.layoutCount = 0;
						// The next layout fits the new picture; the result comes back through
						// onActivityResult with request code 2.
						ImagePicker.pickImage(MainActivity.this, 2, true, 0);
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else if (v.equals(resetButton)) {
				confirmReset("Reset all?");
			} else if (v.equals(saveButton)) {
				// Saving is skipped while a finger is on the view.
				if (!mosaicView.touching) {
					// The view draws without its circle during the capture, and the circle is
					// switched back on in both outcomes below.
					mosaicView.setNeedDrawCircle(false);
					progressDialog.setMessage("save...");
					progressDialog.show();
					// The source picture is reloaded before capturing. Inside createMosaicBitmap,
					// expandToBitmap runs before the size is read, and both the failure branch
					// here and SaveTask's completion call restoreRect afterwards.
					mosaicView.loadPath(srcPath);
					Bitmap bitmap = createMosaicBitmap(mosaicView);
					if (bitmap != null) {
						// The bitmap has already been captured on the UI thread, and only the file
						// write runs in the background, so the circle can be restored right away.
						saveBitmap(bitmap);
						// saved is set by SaveTask once the file is written.

						mosaicView.setNeedDrawCircle(true);
					} else {
						mosaicView.restoreRect();
						progressDialog.dismiss();
						mosaicView.setNeedDrawCircle(true);
						Toast.makeText(MainActivity.this, "Save fail", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (v.equals(filterButton)) {
				ensureFilterPopup();
				// The popup is built once and reused. Its dismiss listener restores the erase or
				// paint look according to mosaicView.eraseMode, while the lines below switch move
				// mode off and mark the effect icon active for as long as the popup is open.
				filterPopup.showAt(filterIcon);
				filterPopup.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						if(mosaicView.eraseMode){
							eraseIcon.setImageResource(R.drawable.pseudodarkerasediconhover);
							moveIcon.setImageResource(R.drawable.pseudomovediconhover);
							filterIcon.setImageResource(R.drawable.pseudoeffecticonnormal);
							eraseModeText.setTextColor(0xFF2196F3);
							paintModeText.setTextColor(Color.WHITE);
							moveModeText.setTextColor(Color.WHITE);
						}else {
							eraseIcon.setImageResource(R.drawable.pseudodarkerasediconnormal);
							filterIcon.setImageResource(R.drawable.pseudoeffecticonnormal);
							moveIcon.setImageResource(R.drawable.pseudomovediconnormal);
							paintModeText.setTextColor(0xFF2196F3);
							moveModeText.setTextColor(Color.WHITE);
							eraseModeText.setTextColor(Color.WHITE);
						}
					}
				});
				mosaicView.setIsMove(false);
				filterIcon.setImageResource(R.drawable.pseudoeffecticonhover);
				eraseIcon.setImageResource(R.drawable.pseudodarkerasediconhover);
				moveIcon.setImageResource(R.drawable.pseudomovediconnormal);
				moveModeText.setTextColor(0xFF2196F3);
				paintModeText.setTextColor(Color.WHITE);
				eraseModeText.setTextColor(Color.WHITE);
			} else if(v.equals(magnifierButton)){
				// Toggles the magnifier from the view's own current state rather than from a local
				// flag, and updates the icon and label to match.
				if (mosaicView.magnifierEnabled) {
					mosaicView.setStartMagnifier(false);
					magnifierIcon.setImageResource(R.drawable.pseudomagnifiericonnormal);
					magnifierText.setTextColor(Color.WHITE);
				} else {
					mosaicView.setStartMagnifier(true);
					magnifierIcon.setImageResource(R.drawable.pseudomagnifiericonhover);
					magnifierText.setTextColor(0xFF2196F3);				
				}	
			} 
			else if (v.equals(paintButton)) {
				// Paint and erase share one setup: both show the bottom bar, the size row and
				// undo, turn move mode off, and show their own options layout while hiding the
				// other.
				mosaicView.setErase(false);
				bottomBar.setVisibility(View.VISIBLE);
				sizeRow.setVisibility(View.VISIBLE);
				undoButton.setVisibility(View.VISIBLE);
				paintOptionsLayout.setVisibility(View.VISIBLE);
				eraseOptionsLayout.setVisibility(View.GONE);
				mosaicView.setIsMove(false);
				eraseIcon.setImageResource(R.drawable.pseudodarkerasediconnormal);
				filterIcon.setImageResource(R.drawable.pseudoeffecticonnormal);
				moveIcon.setImageResource(R.drawable.pseudomovediconnormal);
				paintModeText.setTextColor(0xFF2196F3);
				moveModeText.setTextColor(Color.WHITE);
				eraseModeText.setTextColor(Color.WHITE);
			} else if (v.equals(eraseButton)) {
				mosaicView.setErase(true);
				bottomBar.setVisibility(View.VISIBLE);
				sizeRow.setVisibility(View.VISIBLE);
				undoButton.setVisibility(View.VISIBLE);
				eraseOptionsLayout.setVisibility(View.VISIBLE);
				paintOptionsLayout.setVisibility(View.GONE);
				mosaicView.setIsMove(false);
				eraseIcon.setImageResource(R.drawable.pseudodarkerasediconhover);
				moveIcon.setImageResource(R.drawable.pseudomovediconhover);
				filterIcon.setImageResource(R.drawable.pseudoeffecticonnormal);
				eraseModeText.setTextColor(0xFF2196F3);
				paintModeText.setTextColor(Color.WHITE);
				moveModeText.setTextColor(Color.WHITE);
			} else if (v.equals(undoButton)) {
				// Undo and redo are routed by the view's draw mode: PATH works stroke by stroke
				// and GRID uses the grid history; in any other mode the buttons do nothing.
				if (mosaicView.drawMode == MosaicView.DrawMode.PATH) {
					mosaicView.undoStroke();
				} else if (mosaicView.drawMode == MosaicView.DrawMode.GRID) {
					mosaicView.undo();
				}
			} else if (v.equals(redoButton)) {
				if (mosaicView.drawMode == MosaicView.DrawMode.PATH) {
					mosaicView.redoStroke();
				} else if (mosaicView.drawMode == MosaicView.DrawMode.GRID) {
					mosaicView.redo();
				}
			}

			else if (v.equals(tipOkButton)) {
				// Only reachable when the dialog was shown, since the OK button lives in its
				// content; a checked box stores 1 under "showZoomTip" so showZoomTipDialog skips
				// the dialog next time.
				zoomTipDialog.dismiss();
				if (tipNotAgainCheckBox.isChecked()) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("showZoomTip", 1);
					editor.commit();
				}
			}
		}
	};

	/* ===== onDestroy ===== */
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before destruction so it does not stay attached to a
		// window that is going away.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
		if (filter != null) {
			unregisterReceiver(finishReceiver);
			filter = null;
		}
	}

	/* ===== onStart ===== */
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */

	@Override
	protected void onStart() {
		super.onStart();
	}

	/* ===== onResume ===== */
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */

	@Override
	protected void onResume() {
		super.onResume();
		// ActivityTracker is told of every resume here and of every pause in onPause, so the two
		// calls stay paired.
		ActivityTracker.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ActivityTracker.onPause(this);
	}

	private void confirmReset(String message) {

		// On Yes the view's mosaic is cleared, erase mode is switched on, and srcPath is handed to
		// the view again; No only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mosaicView.clearMosaic();
				mosaicView.setErase(true);
				mosaicView.setSrcPath(srcPath);
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/* ===== on Key Down ===== */
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here: with unsaved changes it asks before finishing and
		// leaves with a custom exit animation; otherwise it finishes at once.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if (!saved) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Not saved, do you want to exit?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						overridePendingTransition(0, R.anim.activity_stay_200);
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				finish();
			}
		}
		}
		// Back is consumed here, so super's default handling does not finish the activity too.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds the effect menu on first use so that later opens reuse the same popup and its window.
	 */
	private void ensureFilterPopup() {
		if (filterPopup == null) {
			filterPopup = new EffectMenu(this);
		}
	}

	/*** METHODS ***/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, including a cancelled picker, is only logged and leaves the
		// current picture as it is.
		if (resultCode != Activity.RESULT_OK) {
			Log.d("MainActivity", "user cancelled");
		} else {
			if (requestCode == 1984) {
				// For request 1984 the returned content URI is turned into a file path through the
				// media store's DATA column, taken from the first row of the query.
				Uri uri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
				cursor.moveToFirst();
				String selected = cursor.getString(cursor.getColumnIndex(projection[0]));
				cursor.close();
				mosaicView.setSrcPath(selected);
			}
			// Request 2 comes from the replace button; its result intent carries the same
			// "select_result" list that is read at startup.
			if (requestCode == 2) {
				readIntentPaths(data);
				mosaicView.setSrcPath(srcPath);
			}
		}
	}

	/**
	 * With more than one entry, "imagePosition" picks the index (default 0), so three paths and
	 * position 2 give the third; with one entry that entry is used. The list must be present and
	 * non-empty. outputPath always comes from the activity's launching intent, not from data.
	 */
	private void readIntentPaths(Intent data) {
		ArrayList<String> results = data.getStringArrayListExtra("select_result");
		if (results.size() > 1) {
			int pos = data.getIntExtra("imagePosition", 0);
			srcPath = results.get(pos);
		} else {
			srcPath = results.get(0);
		}
		Intent picIntent = getIntent();
		outputPath = picIntent.getStringExtra("output");
	}

	public void saveBitmap(Bitmap bm) {
		// Returns at once; the outcome is handled in SaveTask.onPostExecute on the UI thread.
		new SaveTask().execute(bm);
	}

	/**
	 * Capture a View to Bitmap
	 * 
	 * @param view
	 *            the view to capture
	 * @return the captured bitmap
	 */
	public Bitmap captureView(View view) {
		// Uses the view's current laid-out size, so a view with zero width or height makes
		// createBitmap throw.
		Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(snapshot);
		view.draw(canvas);
		return snapshot;
	}

	/**
	 * Draws the view into a bitmap of the mosaic view's save size.
	 * Returns null when memory runs out.
	 */
	public Bitmap createMosaicBitmap(View v) {
		Bitmap snapshot = null;
		// The size is read only after expandToBitmap has run, so the bitmap takes the view's
		// displayed width and height as they stand after that call, and v is then drawn into it.
		mosaicView.expandToBitmap();
		try {
			snapshot = Bitmap.createBitmap(mosaicView.getDisplayedWidth(), mosaicView.getDisplayedHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(snapshot);
			v.draw(canvas);
		} catch (OutOfMemoryError e) {
			snapshot = null;
			System.gc();
			Toast.makeText(this, "Sorry! Save failed", Toast.LENGTH_LONG).show();
		}
		return snapshot;
	}

	/**
	 * Each instance handles one save. The output file is created on the UI thread before the
	 * background work starts, the bitmap is written off the UI thread, and the outcome is reported
	 * back on the UI thread.
	 */
	public class SaveTask extends AsyncTask<Bitmap, Void, Boolean> {

		private File outputFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			outputFile = StorageUtils.createImageFile();
		}

		@Override
		protected Boolean doInBackground(Bitmap... params) {
			return saveInBackground(params);
		}

		protected Boolean saveInBackground(Bitmap[] params) {
			Bitmap btm = params[0];
			// Only the first bitmap passed to execute is written, and the Boolean returned by
			// BitmapSaver decides success.
			return BitmapSaver.save(btm, outputFile.getAbsolutePath());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onSaveFinished(result);
		}

		protected void onSaveFinished(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The view is reset whether the save succeeded or failed.
			mosaicView.restoreRect();
			// On success the file is added to the gallery, and its absolute path is passed to
			// ShareActivity under "extra_output".
			if (result.booleanValue()) {
				saved = true;
				Toast.makeText(MainActivity.this, "SAVED", Toast.LENGTH_SHORT).show();
				Intent shareActivity = new Intent(MainActivity.this, ShareActivity.class);
				shareActivity.putExtra("extra_output", outputFile.getAbsolutePath());
				MediaUtils.insertImageToGallery(MainActivity.this, outputFile.getAbsolutePath());
				startActivity(shareActivity);
				overridePendingTransition(R.anim.slide_in_right, 0);
			} else {
				Toast.makeText(MainActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Any broadcast matching the "receiver_finish" filter closes this activity.
	 */
	private class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

}
