/*
 * Shows the images passed in the launching intent as a horizontal pager that snaps to one image
 * per page, and tapping an image shows or hides the top and bottom bars together. The scroll
 * listener keeps currentIndex in step with the settled page. Share, delete and edit each read
 * selectedPaths at that index, so the path list and the image list must line up by position.
 * Delete removes the media store row for that path and closes the screen, and edit passes the
 * paths and index on to MainActivity. onTouch drags and pinch-zooms an ImageView by rewriting its
 * image matrix.
 */
package com.quaronia.blurphoto.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.donkingliang.imagesingleselector.entry.Image;
import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.AppUtils;
import com.quaronia.blurphoto.utils.RateDialog;

import java.io.File;
import java.util.ArrayList;

import unnamed.ActivityTracker;
import unnamed.PreviewAdapter;

/**
 * Full-screen pager over the chosen images. The index into selectedPaths follows the page that the
 * pager settles on.
 */
public class ShowImageActivity extends Activity implements View.OnTouchListener
{

	private ImageView backButton;
	private ImageView shareButton;
	private ImageView deleteButton;
	private ImageView editButton;
	/**
	 * Recycled and cleared in onDestroy if it was set.
	 */
	private Bitmap cachedBitmap;
	private FrameLayout bottomBar;
	private FrameLayout topBar;

	/**
	 * Read once in initialize to choose baseMatrix's starting vertical shift, which is one of the
	 * two offsets below.
	 */
	private int screenDensity;
	private int lowDpiOffset;
	private int highDpiOffset;
	/**
	 * Starts at the intent's position extra (default 0) and is updated by scrollListener each time
	 * the pager settles. It indexes selectedPaths.
	 */
	private int currentIndex;
	private ArrayList<String> selectedPaths;
	private String currentPath;
	private RecyclerView listview;
	private PreviewAdapter adapter;
	private GridLayoutManager layoutManager;
	/**
	 * baseMatrix is the matrix applied to the touched view. savedMatrix snapshots it when a
	 * gesture starts, so each move is worked out again from that snapshot rather than stacking on
	 * the last move.
	 */
	private Matrix baseMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	// 0: idle, 1: dragging, 2: pinch zooming
	private int touchMode = 0;
	/**
	 * Where the first finger went down; the drag offset is measured from this point.
	 */
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger spacing when zoom began; the zoom scale is the current spacing divided by this value.
	 */
	private float oldDistance = 1f;
	private ArrayList<Image> images;

	/**
	 * Makes the horizontal list stop on a whole page, and lets scrollListener find which page that
	 * is.
	 */
	private PagerSnapHelper snaphelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_image);
		initialize();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(null);
	}

	private void initialize()
	{
		// If the "select_result" extra is absent, selectedPaths is null and the get call below
		// throws.
		selectedPaths = getIntent().getStringArrayListExtra("select_result");
		currentIndex = getIntent().getIntExtra(AppUtils.positionKey, 0);
		images = (ArrayList<Image>) getIntent().getSerializableExtra(AppUtils.imagesKey);
		listview = (RecyclerView) findViewById(R.id.pager);
		adapter = new PreviewAdapter(this);
		listview.setAdapter(adapter);
		// A one-span grid laid out horizontally acts as a single-row list, so each item is one
		// page.
		layoutManager = new GridLayoutManager(this, 1);
		layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
		listview.setLayoutManager(layoutManager);
		adapter.setImages(images);
		snaphelper = new PagerSnapHelper();
		snaphelper.attachToRecyclerView(listview);
		// Opens on the image the caller picked, without animation.
		listview.scrollToPosition(currentIndex);
		listview.setOnScrollListener(scrollListener);

		topBar = (FrameLayout) findViewById(R.id.top_bar);
		bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);
		screenDensity = getResources().getDisplayMetrics().densityDpi;
		// currentIndex must lie within selectedPaths, or this throws IndexOutOfBoundsException.
		currentPath = selectedPaths.get(currentIndex);
		highDpiOffset = 720;
		lowDpiOffset = 25;
		backButton = (ImageView) findViewById(R.id.back_button);
		shareButton = (ImageView) findViewById(R.id.share_button);
		deleteButton = (ImageView) findViewById(R.id.delete_button);
		editButton = (ImageView) findViewById(R.id.edit_button);

		// Densities up to 240 dpi shift by 25 px and higher densities by 720 px, so a 320 dpi
		// screen gets 720.
		if(screenDensity <= 240)
		{
			baseMatrix.postTranslate(0, lowDpiOffset);
		}
		else
		{
			baseMatrix.postTranslate(0, highDpiOffset);
		}
		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Read again here because currentIndex may have changed since initialize.
				currentPath = selectedPaths.get(currentIndex);
				Intent intent = new Intent(Intent.ACTION_SEND);
				File imageFileToShare = new File(currentPath);
				// If the file is missing, the chooser still opens, but with no type or stream,
				// only the subject and empty text.
				if(imageFileToShare != null && imageFileToShare.exists() && imageFileToShare.isFile())
				{
					intent.setType("image/jpg");
					Uri uri = Uri.fromFile(imageFileToShare);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
				intent.putExtra(Intent.EXTRA_TEXT, "");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "Share"));
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShowImageActivity.this);
				// set dialog message
				alertDialogBuilder.setMessage(R.string.deletetext).setCancelable(false).setPositiveButton(R.string.delbutton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						// Any exception here is printed, and the screen stays open.
						try
						{
							// The path is matched exactly, so only this photo's row is deleted.
							currentPath = selectedPaths.get(currentIndex);
							String[] path = { currentPath };
							File file = new File(currentPath);
							// Only an existing file leads to a delete and to closing the screen. A
							// missing file just leaves the dialog dismissed.
							if(file.exists())
							{
								String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN };
								Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
								if(cursor != null)
								{
									cursor.moveToFirst();
									getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", path);
									cursor.close();
								}
								finish();
								// Called after finish so that leaving uses no enter animation and
								// a fade-out exit.
								overridePendingTransition(0, R.anim.abc_fade_out);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});
		editButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Closing this screen after the launch means back from MainActivity does not come
				// back here.
				Intent intent = new Intent(ShowImageActivity.this, MainActivity.class);
				intent.putStringArrayListExtra("select_result", selectedPaths);
				intent.putExtra("imagePosition", currentIndex);
				startActivity(intent);
				finish();
			}
		});
		adapter.setOnImageClickListener(new PreviewAdapter.OnImageClickListener()
		{

			@Override
			public void onImageClick(Image image, int position)
			{
				// The two bars are switched together, keyed off topBar's visibility.
				if(topBar.isShown())
				{
					topBar.setVisibility(View.GONE);
					bottomBar.setVisibility(View.GONE);
				}
				else
				{
					bottomBar.setVisibility(View.VISIBLE);
					topBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The counter is static in RateDialog and grows each time this screen starts. The dialog
		// appears only when the count is exactly 20 and neither flag is set, and the count is
		// reset only then.
		RateDialog.clickCount = RateDialog.clickCount + 1;
		if((RateDialog.clickCount == 20) && !RateDialog.openedStore && !RateDialog.rateDismissed)
		{
			RateDialog.showRateDialog(ShowImageActivity.this);
			RateDialog.clickCount = 0;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityTracker.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ActivityTracker.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(cachedBitmap != null)
		{
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the screen and consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		ImageView view = (ImageView) v;
		// Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match whichever finger
		// caused them.
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// Dragging starts from the view's current matrix, so an earlier pan or zoom is
				// kept.
				baseMatrix.set(view.getImageMatrix());
				savedMatrix.set(baseMatrix);
				startPoint.set(event.getX(), event.getY());
				touchMode = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDistance = spacing(event);
				// Fingers closer than 10 px don't start zoom, which avoids wild scales from
				// dividing by a tiny distance.
				if(oldDistance > 10f)
				{
					savedMatrix.set(baseMatrix);
					midPoint = midPoint(event);
					touchMode = 2;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(touchMode == 1)
				{
					// The snapshot is restored, then the total offset is applied: starting at
					// (100,200) and now at (130,180), the translation is (30,-20).
					baseMatrix.set(savedMatrix);
					baseMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				}
				else if(touchMode == 2)
				{
					float scale;
					float newDist = spacing(event);
					if(newDist > 10f)
					{
						baseMatrix.set(savedMatrix);
						// For example, oldDistance 100 and newDist 150 give a scale of 1.5 about
						// the midpoint.
						scale = newDist / oldDistance;
						baseMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture, and the remaining finger does nothing until
				// a new ACTION_DOWN.
				touchMode = 0;
				break;
		}
		// The matrix is applied on every event. Returning true keeps the MOVE and UP events coming
		// to this listener.
		view.setImageMatrix(baseMatrix);
		return true;
	}

	private PointF midPoint(MotionEvent event)
	{
		// Averages the first two pointers, so the event needs at least two of them.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		return new PointF(x / 2, y / 2);
	}

	private float spacing(MotionEvent event)
	{
		// The straight-line distance between the first two pointers: (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/*
	 * listner to detect navigation
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int scrollState)
		{
			super.onScrollStateChanged(recyclerView, scrollState);
			// On settle, currentIndex is the page that the snap helper settled on.
			if(scrollState == RecyclerView.SCROLL_STATE_IDLE)
			{
				// Reads the adapter position of the child view that the snap helper picked as
				// centred.
				currentIndex = layoutManager.getPosition(snaphelper.findSnapView(layoutManager));
			}
		}
	};

}
