package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.quaronia.blurphoto.activity.ImageSingleSelectorActivity;

/**
 * Opens the picker for a result; the chosen path comes back as the "select_result" list.
 */
public class ImagePicker {

    public static void pickImage(Activity activity, int requestCode, boolean isSingle, int maxSelectCount) {
        activity.startActivityForResult(new Intent(activity, ImageSingleSelectorActivity.class), requestCode);
    }
}
