/*
 * Home screen whose buttons open other screens of the app or a store listing for a package name.
 * The single and multi buttons start the same selector activity, told apart by ActivityFlag 1 or
 * 2. A receiver registered in initViews closes this screen when a "receiver_finish" broadcast
 * arrives, and onDestroy unregisters it. onCreate also stores the display density in the static
 * AppUtils.screenDensity.
 */
package com.quaronia.blurphoto.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.AppUtils;

import unnamed.ActivityTracker;

public class StartActivity extends Activity
{

	private LinearLayout singleSelectButton;
	private ImageView aboutButton;
	private LinearLayout projectButton;
	private LinearLayout multiSelectButton;
	private LinearLayout collageButton;
	private LinearLayout cameraButton;
	private LinearLayout editorButton;
	private LinearLayout selfButton;
	private LinearLayout splashButton;
	private LinearLayout scameraButton;
	/**
	 * Also serves as the registration marker: non-null means the receiver is registered, and
	 * onDestroy nulls it after unregistering.
	 */
	private IntentFilter finishFilter;
	private FinishReceiver finishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initViews();
        // Stored in a shared static so that other classes can read the density.
        AppUtils.screenDensity = getResources().getDisplayMetrics().densityDpi;
	}

	private void initViews()
	{
		singleSelectButton = (LinearLayout) findViewById(R.id.single_select);
		singleSelectButton.setOnClickListener(clickListener);
		projectButton = (LinearLayout) findViewById(R.id.project_button);
		projectButton.setOnClickListener(clickListener);
		multiSelectButton = (LinearLayout) findViewById(R.id.multi_select);
		multiSelectButton.setOnClickListener(clickListener);
		aboutButton=(ImageView)findViewById(R.id.about);
		aboutButton.setOnClickListener(clickListener);
		collageButton=(LinearLayout)findViewById(R.id.collage);
		collageButton.setOnClickListener(clickListener);
		cameraButton=(LinearLayout)findViewById(R.id.camera);
		cameraButton.setOnClickListener(clickListener);
		editorButton=(LinearLayout)findViewById(R.id.editor);
		editorButton.setOnClickListener(clickListener);
		selfButton=(LinearLayout)findViewById(R.id.self);
		selfButton.setOnClickListener(clickListener);
		splashButton=(LinearLayout)findViewById(R.id.splash);
		splashButton.setOnClickListener(clickListener);
		scameraButton=(LinearLayout)findViewById(R.id.scamera);
		scameraButton.setOnClickListener(clickListener);
	      // Registered during onCreate. Any broadcast with this action finishes this activity
	      // through FinishReceiver.
	      finishFilter = new IntentFilter("receiver_finish");
	      finishReceiver = new FinishReceiver();
	      registerReceiver(finishReceiver, finishFilter);
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The clicked view is compared with each field in turn, and a view that matches none
			// of them does nothing.
			if(v.equals(singleSelectButton))
			{
				Intent intent = new Intent(StartActivity.this, ImageSingleSelectorActivity.class);
				// Flag 1 selects single mode in the selector; the multi button below sends 2.
				intent.putExtra("ActivityFlag", 1);
				startActivity(intent);
			}
			else if(v.equals(projectButton))
			{
				Intent intent = new Intent(StartActivity.this, ProjectActivity.class);
				startActivity(intent);
			}
			else if(v.equals(multiSelectButton))
			{
				Intent intent = new Intent(StartActivity.this, ImageSingleSelectorActivity.class);
				intent.putExtra("ActivityFlag", 2);
				startActivity(intent);
			}
			else if(v.equals(collageButton))
			{
	            openStore(StartActivity.this, "com.photo.collage.photo.grid");
			}
			else if(v.equals(cameraButton))
			{
	            openStore(StartActivity.this, "com.quaronia.camera");
			}
			else if(v.equals(editorButton))
			{
	            openStore(StartActivity.this, "com.quaronia.photo.editor");
			}
			else if(v.equals(selfButton))
			{
	            // Opens the store listing for this app's own package.
	            openStore(StartActivity.this, getPackageName());
			}
			else if(v.equals(splashButton))
			{
	            openStore(StartActivity.this, "com.color.splash.colorsplash");
			}
			else if(v.equals(scameraButton))
			{
	            openStore(StartActivity.this, "com.camera.scamera");
			}
			else if(v.equals(aboutButton))
			{
				Intent intent = new Intent(StartActivity.this, AboutMeActivity.class);
				startActivity(intent);
			}
		}
	};
    /**
     * First tries a market URI limited to the store app's package. If no activity handles it, the
     * same listing is opened as an https URL with no package set, so any browser can take it. If
     * that also fails, a short toast is shown.
     */
    public void openStore(Context context, String appPackageName)
    {
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
        googlePlayIntent.setData(Uri.parse("market://details?id=" + appPackageName));
        googlePlayIntent.setPackage("com.android.vending");
        if(!tryStartActivity(context, googlePlayIntent))
        {
            googlePlayIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            googlePlayIntent.setPackage(null);
            if(!tryStartActivity(context, googlePlayIntent))
            {
                Toast.makeText(context, context.getString(R.string.msg_no_app_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false only for ActivityNotFoundException; any other exception still reaches the
     * caller.
     */
    private boolean tryStartActivity(Context context, Intent intent)
    {
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch(ActivityNotFoundException ex)
        {
            return false;
        }
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// finish is called, but the key still goes on to super's handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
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
	    if(finishFilter != null)
	    {
	      unregisterReceiver(finishReceiver);
	      finishFilter = null;
	    }
	}

	/**
	 * Finishes the activity whatever the intent holds.
	 */
	private class FinishReceiver extends BroadcastReceiver
	{
	 @Override
	 public void onReceive(Context context, Intent intent)
	 {
	      finish();
	 }
	}
}
