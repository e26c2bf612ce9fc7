/*
 * Opens the saved-creations screen from the home screen's ad callback. When the interstitial
 * finishes, onComplete asks for storage permissions through ImagePicker and shows a rationale
 * dialog when one is requested. On the result it either starts MyCreation_Activity or shows the
 * denied dialog, always using the StartMain_Activity passed in.
 */
package write.alltext.onphoto;

import android.content.Intent;

import adutils.AdCallback;
import write.alltext.onphoto.utils.AppUtils;
import write.alltext.onphoto.utils.ImagePicker;

// Opens the creations screen once storage permission is granted.
class CreationLauncher implements AdCallback {
    final StartMain_Activity activity;

    CreationLauncher(StartMain_Activity activity) {
        this.activity = activity;
    }

    private void showRationale(ImagePicker.Rationale.Token result) {
        ImagePicker.showRationaleDialog(activity, result);
    }

    private void onPermissionResult(boolean isAllowed) {
        if (isAllowed) {
            Intent intent = new Intent(activity, MyCreation_Activity.class);
            activity.startActivity(intent);
        } else {
            ImagePicker.showPermissionDeniedDialog(activity);
        }
    }

    @Override
    public void onComplete() {
        // Request code 2100 is the same one used by the home screen's camera and gallery requests,
        // and that activity forwards every permission result to ImagePicker.
        ImagePicker.builder().setRequestCode(2100)
                .setPermissions(AppUtils.getStoragePermissions())
                .setRationaleEnabled(true)
                .setOnRationaleListener(result -> this.showRationale(result))
                .setOnResultListener(isAllowed -> this.onPermissionResult(isAllowed))
                .request(activity);
    }
}
