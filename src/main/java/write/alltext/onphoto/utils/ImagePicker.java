/*
 * Handles runtime permission requests through a Builder that holds one request; permissions and a
 * result listener must be set before request() is called. request() checks every permission. If
 * all are granted, it reports true at once. If a rationale is enabled, has a listener, and the
 * platform asks for one, it hands over a Token. Otherwise it stores the Builder in the static
 * `pending` map under its request code and asks the platform. The activity's permission callback
 * must pass the answer to handlePermissionsResult, which removes that entry and reports the
 * result.
 */
package write.alltext.onphoto.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permission requests: granted at once, after a rationale, or by the platform's dialog,
 * whose answer the activity hands back through handlePermissionsResult.
 */
public class ImagePicker {
    /**
     * Static, so pending requests outlive the activity that made them. A second request with the
     * same code before the answer replaces the first, and the first's listener is then never
     * called.
     */
    private static final Map<Integer, Builder> pending = new HashMap<>();

    public enum PermissionType {
        CAMERA(Manifest.permission.CAMERA);

        /**
         * The manifest permission name passed to the platform.
         */
        final String permission;

        PermissionType(String permission) {
            this.permission = permission;
        }
    }

    public interface OnResultListener {
        void onResult(boolean granted);
    }

    /**
     * Asked to explain the request when the platform says so; the token goes on with it or gives it up.
     */
    public interface Rationale {
        void onRationale(Token token);

        /**
         * Binds a request to its activity. proceed asks the platform; cancel reports a refusal
         * without asking.
         */
        final class Token {
            private final Builder request;
            private final Activity activity;

            Token(Builder request, Activity activity) {
                this.request = request;
                this.activity = activity;
            }

            public void proceed() {
                request.requestFromPlatform(activity);
            }

            public void cancel() {
                request.resultListener.onResult(false);
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Both the key in `pending` and the code handed to the platform, so it must match what the
         * activity passes back.
         */
        private int requestCode;
        private String[] permissions;
        private boolean rationaleEnabled;
        private Rationale rationaleListener;
        private OnResultListener resultListener;

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setPermissionType(PermissionType type) {
            // Replaces any permissions set earlier.
            return setPermissions(new String[]{type.permission});
        }

        public Builder setRationaleEnabled(boolean rationaleEnabled) {
            this.rationaleEnabled = rationaleEnabled;
            return this;
        }

        public Builder setOnRationaleListener(Rationale rationaleListener) {
            this.rationaleListener = rationaleListener;
            return this;
        }

        public Builder setOnResultListener(OnResultListener resultListener) {
            this.resultListener = resultListener;
            return this;
        }

        public void request(Activity activity) {
            // granted starts true and is ANDed, so an empty permissions array counts as granted.
            // showRationale is ORed, so one permission that needs explaining is enough.
            boolean granted = true;
            boolean showRationale = false;
            for (String permission : permissions) {
                granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
            if (granted) {
                resultListener.onResult(true);
            } else if (rationaleEnabled && rationaleListener != null && showRationale) {
                rationaleListener.onRationale(new Rationale.Token(this, activity));
            } else {
                requestFromPlatform(activity);
            }
        }

        void requestFromPlatform(Activity activity) {
            // Stored before asking, because the answer arrives later through the activity and is
            // matched by this code.
            pending.put(requestCode, this);
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Hands the platform's answer to the request that asked with this code.
     */
    public static void handlePermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry delivers each answer once; unknown or repeated codes are ignored.
        Builder request = pending.remove(requestCode);
        if (request == null) {
            return;
        }
        // Empty results count as refused rather than as granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        request.resultListener.onResult(granted);
    }

    public static void showRationaleDialog(Activity activity, Rationale.Token token) {
        // Not cancelable, so one of proceed or cancel always runs and the result listener is
        // always answered.
        new AlertDialog.Builder(activity)
                .setTitle("Permission needed")
                .setMessage("This permission lets the app take or open your photos.")
                .setCancelable(false)
                .setPositiveButton("Continue", (dialog, which) -> token.proceed())
                .setNegativeButton("Not now", (dialog, which) -> token.cancel())
                .show();
    }

    public static void showPermissionDeniedDialog(Activity activity) {
        // Only informs the user; OK just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Permission denied")
                .setMessage("The permission was refused, so this can't be done. You can allow it in the app's settings.")
                .setPositiveButton("OK", null)
                .show();
    }
}
