package com.quaronia.blurphoto.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.quaronia.blurphoto.R;

import unnamed.ActivityTracker;

/**
 * Shows the app's name and version.
 */
public class AboutMeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView nameText = (TextView) findViewById(R.id.about_name);
		TextView versionText = (TextView) findViewById(R.id.about_version);
		nameText.setText(getString(R.string.app_name));
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionText.setText("Version " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always installed; the version line stays empty if not.
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityTracker.onPause(this);
	}
}
