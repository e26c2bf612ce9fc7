/*
 * Home screen with camera, gallery and creations buttons plus an overflow popup menu. Camera and
 * gallery each ask for permission through ImagePicker, then launch an external activity through an
 * ActivityResultLauncher held in a field. On success the image URI goes into AppUtils.selectedUri
 * and Crop_Activity opens. The creations button shows an interstitial whose CreationLauncher
 * callback requests storage permission and opens MyCreation_Activity. onCreate must call
 * checkForUpdate before setupClickListeners, because checkForUpdate also looks up the button
 * views.
 */
package write.alltext.onphoto;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import adutils.AdHelper;
import backpress.BackPressHandler;
import backpress.BackPressState;
import write.alltext.onphoto.utils.AppUtils;
import write.alltext.onphoto.utils.ImagePicker;

public class StartMain_Activity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Static reference to the latest instance, set in onCreate.
     */
    public static StartMain_Activity instance;
    private ImageView menuButton;
    private final Context context = this;
    /**
     * MediaStore row created in openCamera; cameraLauncher reads it, to crop on success or to
     * delete on cancel.
     */
    private Uri cameraUri;
    private Uri galleryUri;
    private ImageView cameraButton;
    private ImageView galleryButton;
    private ImageView myCreationsButton;
    /**
     * Registered in field initialisers, which run during construction, before the activity is
     * started, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK && cameraUri != null) {
            AppUtils.selectedUri = cameraUri;
            Intent intent = new Intent(StartMain_Activity.this, Crop_Activity.class);
            intent.putExtra("isFromMain", true);
            startActivity(intent);
        } else if (cameraUri != null) {
            // A cancelled capture leaves an empty entry, so it is deleted.
            getContentResolver().delete(cameraUri, null, null);
        }
    });
    ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // A cancelled pick, or one that returns no data, leaves the screen unchanged.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            galleryUri = data.getData();
            AppUtils.selectedUri = galleryUri;
            Intent intent = new Intent(StartMain_Activity.this, Crop_Activity.class);
            intent.putExtra("isFromMain", true);
            startActivity(intent);
        }
    });

    /**
     * Asks AppUtils for the published version list and, when isUpdateRequired returns true, shows
     * an update dialog. After starting that check it looks up the four views that
     * setupClickListeners needs, so it has to run first.
     */
    private void checkForUpdate() {
        AppUtils.checkAppVersion(new AppUtils.UpdateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onResult(ArrayList versions) {
                if (StartMain_Activity.this.isUpdateRequired(versions)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StartMain_Activity.this);
                    builder.setTitle("App Update");
                    builder.setMessage("A new version of update is available.");
                    builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog updateDialog = builder.create();
                    // The positive button exists only once the dialog is shown, so its colour is
                    // set in the show listener.
                    updateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(StartMain_Activity.this, R.color.green));
                        }
                    });
                    // Neither the back key nor an outside touch closes it; the positive button
                    // does, because AlertDialog buttons dismiss by default.
                    updateDialog.setCancelable(false);
                    updateDialog.show();
                }
            }
        });
        this.menuButton = findViewById(R.id.menuBtn);
        this.cameraButton = findViewById(R.id.camera_img);
        this.galleryButton = findViewById(R.id.iv_gallery);
        this.myCreationsButton = findViewById(R.id.myCreationBtn);
    }

    private void loadTemplateAds() {
        AdHelper.loadInterstitial(this);
        AdHelper.showNativeAd(this, findViewById(R.id.my_template_native_small));
    }

    // A "version=1" entry matching this build means no update is needed.
    private boolean isUpdateRequired(ArrayList versions) {
        // Each entry is split on '='. "4.5.5=1" gives ["4.5.5","1"] and returns false, while
        // "4.5.5=0", "4.5.4=1" or "a=b=c" (three parts) don't match. An empty list, or one with no
        // match, returns true.
        if (!versions.isEmpty()) {
            Iterator it = versions.iterator();
            while (it.hasNext()) {
                List parts = Arrays.asList(((String) it.next()).split("="));
                if (parts.size() == 2 && ((String) parts.get(0)).equals("4.5.5") && ((String) parts.get(1)).equals("1")) {
                    return false;
                }
            }
        }
        return true;
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // "No" does nothing here, and the dialog just closes.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Yes closes this activity and then ends the whole process with System.exit(0).
            finish();
            System.exit(0);
        }
    }

    private void showCameraRationale(ImagePicker.Rationale.Token result) {
        ImagePicker.showRationaleDialog(this, result);
    }

    /**
     * On grant, inserts a blank MediaStore row, points the capture's output extra at it and starts
     * the camera through cameraLauncher. On refusal only the denied dialog appears.
     */
    private void openCamera(boolean isAllowed) {
        if (isAllowed) {
            AppController.getInstance().externalIntentLaunched = true;
            ContentValues values = new ContentValues();
            values.put("title", "New Picture");
            values.put("description", "From your Camera");
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraIntent.putExtra("output", cameraUri);
            cameraLauncher.launch(cameraIntent);
        } else {
            ImagePicker.showPermissionDeniedDialog(this);
        }
    }

    private void onCameraClick(View v) {
        // Same request code 2100 as the gallery and creations requests. This one asks for the
        // CAMERA type; those ask for the storage permissions from AppUtils.
        ImagePicker.builder().setRequestCode(2100)
                .setPermissionType(ImagePicker.PermissionType.CAMERA)
                .setRationaleEnabled(true)
                .setOnRationaleListener(result -> this.showCameraRationale(result))
                .setOnResultListener(isAllowed -> this.openCamera(isAllowed))
                .request(this);
    }

    private void showGalleryRationale(ImagePicker.Rationale.Token result) {
        ImagePicker.showRationaleDialog(this, result);
    }

    private void openGallery(boolean isAllowed) {
        if (isAllowed) {
            AppController.getInstance().externalIntentLaunched = true;
            Intent galleryIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");
            galleryLauncher.launch(galleryIntent);
        } else {
            ImagePicker.showPermissionDeniedDialog(this);
        }
    }

    private void onGalleryClick(View v) {
        // Asks for the storage permission list from AppUtils before openGallery can start the
        // picker.
        ImagePicker.builder()
                .setRequestCode(2100)
                .setPermissions(AppUtils.getStoragePermissions())
                .setRationaleEnabled(true)
                .setOnRationaleListener(result -> this.showGalleryRationale(result))
                .setOnResultListener(isAllowed -> this.openGallery(isAllowed))
                .request(this);
    }

    private void onMyCreationsClick(View v) {
        // The interstitial's completion callback is a CreationLauncher holding this activity; it
        // handles the permission request and the navigation.
        AdHelper.showInterstitial(
                this,
                new CreationLauncher(this)
        );
    }

    private void setupClickListeners() {
        // The four views must already have been assigned by checkForUpdate, or these calls fail on
        // null.
        this.menuButton.setOnClickListener(v -> showPopup(v));
        this.cameraButton.setOnClickListener(v -> this.onCameraClick(v));
        this.galleryButton.setOnClickListener(v -> this.onGalleryClick(v));
        this.myCreationsButton.setOnClickListener(v -> this.onMyCreationsClick(v));
    }

    @Override
    public void onBackPressed() {
        if (BackPressState.showExitDialog) {
            DialogInterface.OnClickListener listener = (dialog, which) -> this.onExitConfirmed(dialog, which);
            (new AlertDialog.Builder(this))
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton("Yes", listener)
                    .setNegativeButton("No", listener)
                    .show();
            // Cleared just after the dialog is shown, so while it stays false, later back presses
            // go to BackPressHandler.handle instead.
            BackPressState.showExitDialog = false;
        } else {
            BackPressHandler.handle(this, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(1024, 1024);
        getWindow().getDecorView().setSystemUiVisibility(2);
        // Cleared again in onPause, onStop and onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        getWindow().setStatusBarColor(getResources().getColor(R.color.f_background_start));
        // Set after setContentView and before the update check, so CreationLauncher and other
        // holders get a fully inflated activity.
        instance = this;
        checkForUpdate();
        setupClickListeners();
        loadTemplateAds();
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.rateApp) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException unused) {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else if (itemId == R.id.shareApp) {
            // Any exception while building or starting the share chooser is only printed.
            try {
                String appName = getString(R.string.app_name);
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.SUBJECT", appName);
                shareIntent.putExtra("android.intent.extra.TEXT", "Download " + appName
                        + "- https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(shareIntent, "Share Application"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.moreApp) {
            String developerName = getString(R.string.developer_name);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=" + developerName)));
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != R.id.cancel) {
            if (itemId != 2131230819) {
                return super.onOptionsItemSelected(menuItem);
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", "Try this awesome application " + getResources().getString(R.string.app_name)
                    + " .click the link to download now+ http://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(intent, "Share using"));
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards each permission result so the ImagePicker requests started from the buttons
        // here reach their result listeners.
        ImagePicker.handlePermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplies the system UI visibility every time the window regains focus, replacing
            // the value set in onCreate.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Inflates R.menu.editpage_menu into a popup anchored to the tapped view, with this activity
     * as the listener, so each choice lands in onMenuItemClick.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.editpage_menu, popup.getMenu());
        popup.show();
    }
}
