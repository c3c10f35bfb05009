/*
 * Shows the images of the album named "BlurPhotos" in a two-column grid; a tap opens them in a
 * viewer or, when the adapter is in multi-select mode, deletes the tapped image. Albums are loaded
 * through AlbumLoader after the storage permission check in onCreate, again on every onResume, and
 * after the permission is granted. The load callback stores albums and albumIndex and then, on the
 * UI thread, sets currentAlbum and selectedImages, which the click handlers read later. If the
 * permission is refused, a dialog can send the user to the app settings; needsReload then makes
 * onStart repeat the check on return.
 */
package com.quaronia.blurphoto.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.donkingliang.imagesingleselector.entry.Folder;
import com.donkingliang.imagesingleselector.entry.Image;
import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ActivityTracker;
import unnamed.AlbumLoader;
import unnamed.ImageGridAdapter;

public class ProjectActivity extends AppCompatActivity {
    /**
     * Display width in pixels, read once in initViews.
     */
    public int screenWidth;
    private StaggeredGridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ArrayList<Folder> albums;
    private Folder currentAlbum;
    private ImageGridAdapter adapter;
    private ImageView singleSelectButton;
    private View.OnClickListener clickListener;
    /**
     * -1 while the last load found no album named "BlurPhotos"; every caller treats -1 as "nothing
     * to show".
     */
    private int albumIndex = -1;
    private ProgressBar progressBar;
    /**
     * The BlurPhotos image list from the last load that found the album; it goes to the viewer as
     * a serializable extra.
     */
    private ArrayList<Image> selectedImages;




    private ImageView toggleButton;
    /**
     * Flipped only by the toggle button, and each flip is followed by adapter.refresh() so the
     * grid redraws.
     */
    public boolean toggleOn = false;
    /**
     * Set when the user is sent to the app settings; onStart clears it and checks the permission
     * again.
     */
    private boolean needsReload = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.project_activity);

        // The activity runs fullscreen with no status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initViews();

        // Loads the albums at once if storage is mounted and the permission is held; otherwise a
        // permission request is made.
        checkStoragePermission();
    }

    private void initViews() {
        this.clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                // The single-select button opens the image picker, passing AppUtils.enabled under
                // the AppUtils.targetActivity key.
                if (view.equals(singleSelectButton))
                {
                    Intent intent = new Intent(ProjectActivity.this, ImageSingleSelectorActivity.class);
                    intent.putExtra(AppUtils.targetActivity, AppUtils.enabled);
                    startActivity(intent);


                }
                else if (view.equals(toggleButton)){
                    if (toggleOn) {
                        toggleButton.setImageResource(R.drawable.toggle_off);
                        toggleOn = false;
                    } else {
                        toggleOn = true;
                        toggleButton.setImageResource(R.drawable.toggle_on);
                    }
                    // The grid is refreshed after either branch so it follows the new toggle
                    // state.
                    adapter.refresh();

                }
            }
        };

        this.singleSelectButton = (ImageView) this.findViewById(R.id.btnSingle);
        this.singleSelectButton.setOnClickListener(clickListener);

        this.toggleButton = (ImageView) this.findViewById(R.id.btnToggle);
        this.toggleButton.setOnClickListener(clickListener);

        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        this.screenWidth = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();



        // Two columns laid out vertically; item heights may differ between columns.
        this.layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new ImageGridAdapter(this);
        this.recyclerView.setAdapter(this.adapter);


        if (this.albums != null && !albums.isEmpty() && this.albumIndex != -1) {
            this.showAlbum(this.albums.get(this.albumIndex));
        }

        // The position passed in is the adapter position, and it indexes both the adapter list and
        // currentAlbum's image list.
        this.adapter.setOnItemClickListener(new ImageGridAdapter.OnItemClickListener() {
            public void onItemClick(Image image, int position) {
                // In multi-select mode a tap deletes the file instead of opening it; deleteImage
                // hides the progress bar again.
                if (adapter.multiSelectMode){

                    progressBar.setVisibility(View.VISIBLE);
                    deleteImage(image, position);


                } else {
                    returnOrShowImage(position);
                }

            }


        });
    }

    /**
     * Deletes the image's MediaStore row by its DATA path, drops it from the current album list at
     * the same position and rescans the path. Nothing changes when the file is missing. The
     * progress bar is hidden in every case.
     */
    private void deleteImage(Image image, int position){
        if (this.adapter != null) {
            String filePath = image.getPath();
            String[] arr = { filePath };

            try{
                File file = new File(filePath);
                if (file.exists()){
                    // The query needs the store to answer; the delete below runs only when it
                    // returns a cursor and removes the rows whose DATA column equals the file
                    // path.
                    String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN};
                    final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
                    if (cursor != null){
                        cursor.moveToFirst();
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.MediaColumns.DATA + " = ?",
                                arr);
                        cursor.close();

                    }


                    // position must still match the index in currentAlbum.getImages(), because the
                    // list is mutated in place and handed to the adapter again.
                    currentAlbum.getImages().remove(position);
                    this.adapter.setImages(currentAlbum.getImages());
                    // Requests a media scan of the deleted path, with no completion callback.
                    MediaScannerConnection.scanFile(this, new String[] {filePath}, null, null);
                    this.adapter.refresh();



                }
            } catch (Exception e){
                // Any failure is printed and swallowed; if it comes before the removal, the list
                // and grid stay as they were.
                e.printStackTrace();
            }
            progressBar.setVisibility(View.GONE);

        }

    }

    /**
     * Opens the viewer at the tapped position, or returns the album's paths to the caller when the
     * activity was started for a result.
     */
    private void returnOrShowImage(int position) {
        if (this.adapter != null) {
            ArrayList<Image> images = currentAlbum.getImages();
            // The list holds every path in the album, in grid order; tapping the second of three
            // images sends all three paths with position 1.
            ArrayList<String> array = new ArrayList<String>();
            Iterator<Image> iterator = images.iterator();
            while (iterator.hasNext()) {
                array.add(iterator.next().getPath());
            }
            // The "isfirst" extra defaults to true, so only a caller that passes false gets the
            // path list back as a result instead of the viewer.
            if (this.getIntent() != null && !this.getIntent().getBooleanExtra("isfirst", true)) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("select_result", array);
                this.setResult(RESULT_OK, intent);
                this.finish();
                return;
            }
            Intent intent = new Intent(this, ShowImageActivity.class);
            intent.putStringArrayListExtra("select_result", array);

            Bundle bundle = new Bundle();
            // The viewer receives the path list, selectedImages under AppUtils.imagesKey, and the
            // tapped position.
            bundle.putSerializable(AppUtils.imagesKey, selectedImages);
            intent.putExtras(bundle);

            intent.putExtra(AppUtils.positionKey, position);
            this.startActivity(intent);
        }
    }


    protected void onResume() {
        super.onResume();

        // Reloading on each resume lets files added or removed elsewhere show up when the user
        // returns; on a first start with the permission already held, onCreate has also started a
        // load.
        loadAlbums();

        ActivityTracker.onResume(this);
    }


    protected void onPause() {
        super.onPause();

        ActivityTracker.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a return from the settings screen triggers the recheck; ordinary restarts rely on
        // onResume.
        if(needsReload) {
            needsReload = false;
            checkStoragePermission();
        }
    }


    private void checkStoragePermission() {
        // When storage is not mounted, nothing is loaded and the grid stays empty.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)){
            int permission = ContextCompat.checkSelfPermission(this.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                loadAlbums();
            } else {
                // Request code 17 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 17);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 17) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            } else {
                loadAlbums();
            }
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside it, so one of its two buttons must be
        // pressed. The negative button closes the activity, and the positive button opens the
        // settings.
        builder.setCancelable(false).setTitle("提示").setMessage("该相册需要赋予访问存储的权限，请到“设置”>“应用”>“权限”中配置权限。").setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                ProjectActivity.this.finish();
            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                ProjectActivity.this.openAppSettings();
                // Set after the settings screen is started, so the next onStart, when the user
                // comes back, checks the permission again.
                ProjectActivity.this.needsReload = true;
            }
        }).show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI points the settings screen at this app's details page.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }



    private void showAlbum(Folder album) {
        this.currentAlbum = album;
        // Scrolls to the top before swapping the images, so the new list is shown from its first
        // item.
        this.recyclerView.scrollToPosition(0);
        this.adapter.setImages(album.getImages());
    }


    // Remembers the index of the "BlurPhotos" album, if there is one
    private int findBlurAlbumIndex(ArrayList<Folder> albums) {
        // The first exact, case-sensitive name match wins; for albums Camera, BlurPhotos,
        // BlurPhotos the index is 1, and no match leaves -1.
        this.albumIndex = -1;
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getName().equals("BlurPhotos")) {
                this.albumIndex = i;
                break;
            }

        }
        return this.albumIndex;

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with a slide-out animation, and the event is still passed on to the
        // superclass, whose result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            this.overridePendingTransition(0, R.anim.translate_right_out);

        }

        return super.onKeyDown(keyCode, event);
    }

    private void loadAlbums() {
        // albums and albumIndex are assigned inside the callback before any view work.
        AlbumLoader.load(this, new AlbumLoader.Callback() {
            @Override
            public void onAlbumsLoaded(ArrayList<Folder> albums) {
                ProjectActivity.this.albums = albums;
                ProjectActivity.this.findBlurAlbumIndex(ProjectActivity.this.albums);

                // The view updates run through runOnUiThread, so they happen on the UI thread
                // whichever thread delivers the callback.
                ProjectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ProjectActivity.this.albums != null && !ProjectActivity.this.albums.isEmpty() && ProjectActivity.this.albumIndex != -1) {
                            ProjectActivity.this.showAlbum(ProjectActivity.this.albums.get(ProjectActivity.this.albumIndex));

                            selectedImages = ProjectActivity.this.albums.get(albumIndex).getImages();
                        } else {
                            // With no BlurPhotos album, the grid is cleared, while currentAlbum
                            // and selectedImages keep their earlier values.
                            ProjectActivity.this.adapter.setImages(new ArrayList<Image>());
                        }
                    }
                });
            }
        });
    }



}
