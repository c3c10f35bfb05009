/*
 * Shows a saved image, whose path comes from the "extra_output" extra, and offers ways to send it
 * or to open the store pages of other apps. onCreate runs initViews, which reads the path and
 * binds the views, then setupImageAndListeners, which decodes the bitmap and routes every button
 * to onClick, then detectInstalledApps, which sets the four installed flags. The decode must
 * follow initViews because it needs filePath. Four buttons share to a fixed package only when its
 * flag is set, a fifth opens the system chooser, and six more open store pages. onStart advances a
 * rate-prompt counter that RateDialog shares across screens.
 */
package com.quaronia.blurphoto.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.AppInfo;
import com.quaronia.blurphoto.utils.AppUtils;
import com.quaronia.blurphoto.utils.RateDialog;

import java.io.File;

import unnamed.ActivityTracker;

public class ShareActivity extends Activity implements View.OnClickListener {
    /**
     * Decoded preview, owned by this activity and recycled in onDestroy.
     */
    private Bitmap bitmap;
    private String filePath;

    private LinearLayout instagramButton, twitterButton, whatsappButton, facebookButton, moreShareButton;
    private ImageView backButton, previewImage, homeButton;
    private LinearLayout cameraAppButton, editorAppButton, collageAppButton, splashAppButton, promosaicButton, scameraAppButton;
    private ImageView collageIcon;
    private TextView promoText;



    /**
     * All four flags start false and are set only by detectInstalledApps. The share buttons check
     * them before calling shareToPackage.
     */
    private boolean instagramInstalled;
    private boolean twitterInstalled;
    private boolean whatsappInstalled;
    private boolean facebookInstalled;

    /**
     * This app's own package name, used to change one promotion slot.
     */
    private String packageName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which follows.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.share_activity);
        this.initViews();
        this.setupImageAndListeners();
        this.detectInstalledApps();

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(null);
    }

    public void initViews() {

        this.packageName = this.getPackageName();

        // Path of the image to preview and share; the click handlers read it again for each share.
        this.filePath = this.getIntent().getStringExtra("extra_output");

        this.backButton = (ImageView) this.findViewById(R.id.btn1);
        this.homeButton = (ImageView) this.findViewById(R.id.btn_home_1);
        this.previewImage = (ImageView) this.findViewById(R.id.sapling_image);
        this.instagramButton = (LinearLayout) this.findViewById(R.id.instagram);
        this.twitterButton = (LinearLayout) this.findViewById(R.id.twitter);
        this.whatsappButton = (LinearLayout) this.findViewById(R.id.whatsapp);
        this.facebookButton = (LinearLayout) this.findViewById(R.id.facebook);
        this.moreShareButton = (LinearLayout) this.findViewById(R.id.more_share);
        this.editorAppButton = (LinearLayout) this.findViewById(R.id.editor_layout);
        this.promosaicButton = (LinearLayout) this.findViewById(R.id.diy_layout);
        this.scameraAppButton = (LinearLayout) this.findViewById(R.id.Scamera_layout);
        this.cameraAppButton = (LinearLayout) this.findViewById(R.id.camera_layout);
        this.collageAppButton = (LinearLayout) this.findViewById(R.id.collage_layout);
        this.splashAppButton = (LinearLayout) this.findViewById(R.id.splash_layout);
        this.collageIcon = (ImageView) this.findViewById(R.id.app_icon_2);
        this.promoText = (TextView) this.findViewById(R.id.app_text_3);

        // When the running app's package matches the collage promotion's target, that slot shows a
        // different icon and label.
        if (packageName.equals("com.photo.collage.photo.grid")){
            collageIcon.setBackgroundResource(R.drawable.ic_nice_photo);
            promoText.setText("Nice Photo");
        }

    }

    public void setupImageAndListeners() {
        try {
            // After an OutOfMemoryError, one garbage collection and one retry follow; a second
            // error is not caught.
            this.bitmap = BitmapFactory.decodeFile(this.filePath);
        } catch (OutOfMemoryError e) {
            System.gc();
            this.bitmap = BitmapFactory.decodeFile(this.filePath);
        }

        // A failed decode leaves bitmap null, and the preview is then shown empty.
        this.previewImage.setImageBitmap(this.bitmap);
        this.backButton.setOnClickListener(this);
        this.homeButton.setOnClickListener(this);
        this.previewImage.setOnClickListener(this);
        this.instagramButton.setOnClickListener(this);
        this.twitterButton.setOnClickListener(this);
        this.whatsappButton.setOnClickListener(this);
        this.facebookButton.setOnClickListener(this);
        this.moreShareButton.setOnClickListener(this);
        this.editorAppButton.setOnClickListener(this);
        this.cameraAppButton.setOnClickListener(this);
        this.collageAppButton.setOnClickListener(this);
        this.splashAppButton.setOnClickListener(this);
        this.promosaicButton.setOnClickListener(this);
        this.scameraAppButton.setOnClickListener(this);
    }

    public void detectInstalledApps() {

        // With a null or empty appList, all four flags stay false, so every direct share button
        // shows the not-installed toast.
        if ((AppUtils.appList != null) && (AppUtils.appList.size() > 0)) {
            for (AppInfo app: AppUtils.appList) {
                // The test is a substring match, so any package name that contains the id, such as
                // the id with a suffix, also sets the flag.
                if (app.getPackageName().contains("com.facebook.katana")) {
                    facebookInstalled = true;
                }

                if (app.getPackageName().contains("com.instagram.android")) {
                    instagramInstalled = true;
                }

                if (app.getPackageName().contains("com.twitter.android")) {
                    twitterInstalled = true;
                }

                if (app.getPackageName().contains("com.whatsapp")) {
                    whatsappInstalled = true;
                }


            }
        }
    }

    public void onClick(View button) {
        Intent intent;
        if (button == this.backButton) {
            this.finish();
            this.overridePendingTransition(0, R.anim.translate_right_out);
        } else if (button == this.homeButton) {
            this.finish();

            // Broadcasts the "receiver_finish" action before opening StartActivity.
            this.sendBroadcast(new Intent("receiver_finish"));
            this.startActivity(new Intent(this, StartActivity.class));

        } else if (button == this.previewImage) {
            intent = new Intent(this, PicViewActivity.class);
            intent.putExtra("image_file", this.filePath);
            // The preview's on-screen bounds and scale type go to the viewer along with the path.
            // The transition animation is turned off.
            Rect frame = new Rect();
            this.previewImage.getGlobalVisibleRect(frame);
            intent.putExtra("rect", frame);
            intent.putExtra("scaleType", this.previewImage.getScaleType());
            this.startActivity(intent);
            this.overridePendingTransition(0, 0);
        } else if (button == this.instagramButton) {

            // Each direct share button follows this pattern: share when its flag is set, else show
            // a long toast.
            if (instagramInstalled) {
                shareToPackage("com.instagram.android");
            } else {
                Toast.makeText(this, "You have not installed this app", Toast.LENGTH_LONG).show();
            }


        } else if (button == this.twitterButton) {

            if (twitterInstalled) {
                shareToPackage("com.twitter.android");
            } else {
                Toast.makeText(this, "You have not installed this app", Toast.LENGTH_LONG).show();
            }



        } else if (button == this.whatsappButton) {

            if (whatsappInstalled) {
                shareToPackage("com.whatsapp");
            } else {
                Toast.makeText(this, "You have not installed this app", Toast.LENGTH_LONG).show();
            }


        } else if (button == this.facebookButton) {

            if (facebookInstalled) {
                shareToPackage("com.facebook.katana");
            } else {
                Toast.makeText(this, "You have not installed this app", Toast.LENGTH_LONG).show();
            }


        } else if (button == this.moreShareButton) {
            intent = new Intent(Intent.ACTION_SEND);
            File file = new File(this.filePath);
            // When the file is missing, the intent carries no type or stream, only the subject and
            // empty text.
            if (file != null && file.exists() && file.isFile()) {
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // NEW_TASK is set on the inner intent before it is wrapped in the chooser.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(Intent.createChooser(intent, "Share"));
        } else if (button == this.editorAppButton) {
            openInStore(this, "com.quaronia.photo.editor");
        } else if (button == this.cameraAppButton) {
            openInStore(this, "com.quaronia.camera");
        }else if (button == this.collageAppButton) {
            openInStore(this, "com.photo.collage.photo.grid");
        }else if (button == this.splashAppButton) {
            openInStore(this, "com.color.splash.colorsplash");
        }else if (button == this.promosaicButton) {
            openInStore(this, "me.dawson.promosaic");
        }else if (button == this.scameraAppButton) {
            openInStore(this, "com.camera.scamera");
        }
    }

    public void openInStore(Context context, String packageId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // First tries the store app with a market URI limited to the store package.
        intent.setData(Uri.parse("market://details?id=" + packageId));
        intent.setPackage("com.android.vending");
        if (tryStartActivity(context, intent)) {
            // store intent worked.
        } else {
            // store intent failed, try using it as a normal Uri
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageId));
            // Clearing the package lets any app that handles the web URL open the store page.
            intent.setPackage(null);
            if (tryStartActivity(context, intent)) {
                // Normal Uri intent worked
            } else {
                // When neither intent finds an activity, a short toast with the app name is shown.
                Toast.makeText(context, context.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean tryStartActivity(Context context, Intent intent) {
        // Only ActivityNotFoundException becomes false; other exceptions from startActivity
        // propagate.
        try {
            context.startActivity(intent);
            return true;
        } catch (final ActivityNotFoundException e) {
            return false;
        }
    }

    private void shareToPackage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        File file = new File(this.filePath);

        if (file != null && file.exists() && file.isFile()) {
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // Limiting the intent to one package means the chooser offers only that app's share
        // targets.
        intent.setPackage(packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(Intent.createChooser(intent, "Share"));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            this.overridePendingTransition(0, R.anim.translate_right_out);
            // Returning true consumes the back key after the slide-out transition.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The counter is static and goes up on every start of this screen. On the 20th, the dialog
        // is shown and the counter is reset, but only if the store was not opened and the prompt
        // was not dismissed. Otherwise the count passes 20 and this test no longer matches.
        RateDialog.clickCount++;
        if (RateDialog.clickCount == 20 && !RateDialog.openedStore && !RateDialog.rateDismissed) {
            RateDialog.showRateDialog(this);
            RateDialog.clickCount = 0;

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



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the preview's pixel memory. The field is cleared so that nothing uses
        // the recycled bitmap.
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }

        instagramInstalled = false;
        twitterInstalled = false;
        whatsappInstalled = false;
        facebookInstalled = false;
    }
}
