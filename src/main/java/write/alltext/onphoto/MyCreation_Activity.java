/*
 * Shows the user's saved PNG creations in a grid and lets them add a new image from the camera or
 * gallery. LoadImagesTask scans the creations directory on a worker thread, then on the main
 * thread shows either the grid with a new CreationAdapter or the empty view. The add button opens
 * a chooser dialog. Camera and gallery results come back to onActivityResult with request codes 1
 * and 2; both store the picked URI in AppUtils.selectedUri before starting Crop_Activity. Tapping
 * a tile shows an interstitial, then opens the preview with code 3, and a RESULT_OK from it
 * reloads the grid.
 */
package write.alltext.onphoto;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import adapter.CreationAdapter;
import adutils.AdCallback;
import adutils.AdHelper;
import write.alltext.onphoto.utils.AppUtils;
import write.alltext.onphoto.utils.ImagePicker;

public class MyCreation_Activity extends AppCompatActivity {
    /**
     * Set in initImageLoader and passed to every CreationAdapter, so it must exist before
     * LoadImagesTask.onPostExecute runs.
     */
    ImageLoader imageLoader;
    ImageView backButton;
    Button addButton;
    /**
     * MediaStore row the camera writes into; created on camera permission and read for request
     * code 1, to crop on success or to delete on cancel.
     */
    private Uri cameraUri = null;
    private LinearLayout emptyView;
    private Uri galleryUri;
    GridView gridView;
    /**
     * Replaced by a new list on each LoadImagesTask run, filled on the worker thread and read in
     * onPostExecute on the main thread.
     */
    ArrayList imagePaths;
    private File tempFile;

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Builds the camera/gallery chooser. Camera goes through an ImagePicker permission request
     * first, while gallery starts the picker at once; each dismisses the dialog after launching
     * its activity.
     */
    private void showSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.popup_for_select_image_source_in_creation_activity);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(true);
        // Outside touches don't close it, so it ends through the back key, the close button or a
        // chosen source.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.windowAnimations = R.style.DialogAnimation;
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is the screen width less 100 pixels; a 1080-pixel-wide screen gives a 980-pixel
        // dialog.
        attributes.width = screenWidth - 100;
        window.setAttributes(attributes);
        // These lookups come after the first show(), because the dialog's content view is only
        // installed when it is first shown; before that they would return null.
        ImageView cameraImage = dialog.findViewById(R.id.camera_img);
        ImageView galleryImage = dialog.findViewById(R.id.gallery_img);
        Button closeButton = dialog.findViewById(R.id.close_btn_for_layout_overlay);
        dialog.show();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePicker.builder().setRequestCode(2100).setPermissionType(ImagePicker.PermissionType.CAMERA).setRationaleEnabled(true)
                        .setOnRationaleListener(token -> showRationale(token))
                        .setOnResultListener(granted -> onPermissionResult(dialog, granted))
                        .request(MyCreation_Activity.this);
            }

            private void showRationale(ImagePicker.Rationale.Token token) {
                ImagePicker.showRationaleDialog(MyCreation_Activity.this, token);
            }

            // On grant, inserts a blank MediaStore image row and passes its URI as the capture
            // output, so the photo is written there. Request code 1 routes the result to the
            // camera branch of onActivityResult. On refusal only the denied dialog appears and the
            // chooser stays open.
            private void onPermissionResult(AlertDialog alertDialog, boolean granted) {
                if (granted) {
                    AppController.getInstance().externalIntentLaunched = true;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("title", "New Picture");
                    contentValues.put("description", "From your Camera");
                    MyCreation_Activity.this.cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra("output", MyCreation_Activity.this.cameraUri);
                    MyCreation_Activity.this.startActivityForResult(intent, 1);
                    alertDialog.dismiss();
                    return;
                }
                ImagePicker.showPermissionDeniedDialog(MyCreation_Activity.this);
            }
        });
        galleryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getInstance().externalIntentLaunched = true;
                // Request code 2 sends the result to the gallery branch, which reads the picked
                // URI from the returned intent.
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                MyCreation_Activity.this.startActivityForResult(intent, 2);
                Log.d("alfafa", "RESULT_FROM_GALLERY");
                dialog.dismiss();
            }
        });
    }

    /**
     * Initialises the shared ImageLoader singleton with memory and disk caching and EXIF-aware
     * orientation as the default options for every image it shows here.
     */
    private void initImageLoader() {
        this.imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        configBuilder.defaultDisplayImageOptions(
                new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build()
        );
        this.imageLoader.init(configBuilder.build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK (-1) is acted on. A cancelled camera, gallery or preview leaves the
        // screen as it is; a cancelled camera's empty MediaStore entry is deleted.
        if (resultCode != RESULT_OK && requestCode == 1 && this.cameraUri != null) {
            getContentResolver().delete(this.cameraUri, null, null);
        }
        // Code 1 is the camera, 2 the gallery and 3 the preview. Only the gallery branch finishes
        // this activity, so after a camera crop the user returns to this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode != 1) {
                if (requestCode != 2) {
                    // A preview closed with RESULT_OK makes the grid reload from disk.
                    if (requestCode == 3) {
                        new LoadImagesTask().execute();
                    }
                } else {
                    this.galleryUri = intent.getData();
                    AppUtils.selectedUri = this.galleryUri;
                    Intent cropIntent = new Intent(this, Crop_Activity.class);
                    cropIntent.putExtra("isFromMain", true);
                    startActivity(cropIntent);
                    finish();
                }
            } else {
                AppUtils.selectedUri = this.cameraUri;
                Intent cropIntent = new Intent(this, Crop_Activity.class);
                cropIntent.putExtra("isFromMain", true);
                startActivity(cropIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The flag is added only here and cleared in onPause, onStop and
        // onDestroy, so it holds until the first pause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_creation);
        // An empty VmPolicy enables no VM-policy checks and replaces whatever policy was set
        // before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        getWindow().setStatusBarColor(getResources().getColor(R.color.f_background_start));
        initImageLoader();
        AdHelper.showBanner(this, findViewById(R.id.bannerAd), true);
        AdHelper.loadInterstitial(this);
        // Started before gridView and emptyView are assigned below. onPostExecute is posted to
        // this main thread and cannot run until onCreate returns, so both are set by then.
        // initImageLoader must stay above, because the adapter is built with imageLoader.
        new LoadImagesTask().execute();
        if ("mounted".equals(Environment.getExternalStorageState())) {
            this.tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tempBackgroung.jpg");
        } else {
            this.tempFile = new File(getFilesDir(), "tempBackgroung.jpg");
        }
        this.gridView = findViewById(R.id.imagelist);
        this.backButton = findViewById(R.id.creationBackBtn);
        this.addButton = findViewById(R.id.addBtn);
        this.emptyView = findViewById(R.id.emptyView);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyCreation_Activity.this.onBackPressed();
            }
        });
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyCreation_Activity.this.showSourceDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Hands every permission result to ImagePicker.handlePermissionsResult, the link between the
     * platform callback and the requests made through ImagePicker.builder() in the chooser dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImagePicker.handlePermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    /**
     * Runs from onCreate and again when the preview returns RESULT_OK. The Boolean result is
     * always true and is not read.
     */
    class LoadImagesTask extends AsyncTask<Void, Void, Boolean> {
        CreationAdapter adapter;
        Cursor cursor = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            String dirPath = AppUtils.getCreationsPath(MyCreation_Activity.this);
            Log.d("imgList", "doInBackground: " + dirPath);
            MyCreation_Activity.this.imagePaths = new ArrayList();
            File file = new File(dirPath);
            // A missing directory leaves imagePaths empty, so onPostExecute shows the empty view.
            if (file.exists()) {
                for (String fileName : file.list()) {
                    File imageFile = new File(file.getPath() + "/" + fileName);
                    Log.d("imgList", "doInBackground: " + imageFile.getPath());
                    // Only the end of the name is tested, case-sensitively: "a.png" is kept, while
                    // "a.jpg" and "a.PNG" are skipped.
                    if (imageFile.getName().endsWith("png")) {
                        Log.d("imgList", "doInBackground: " + imageFile.getPath());
                        MyCreation_Activity.this.imagePaths.add(imageFile.getPath());
                    }
                }
                // Sorted by reverse string order of the full path, not by date: "/c/img_2.png"
                // comes before "/c/img_10.png" because '2' follows '1'.
                Collections.sort(MyCreation_Activity.this.imagePaths, Collections.reverseOrder());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("imgList", "onPostExecute: " + MyCreation_Activity.this.imagePaths.size());
            if (MyCreation_Activity.this.imagePaths.size() > 0) {
                MyCreation_Activity.this.gridView.setVisibility(View.VISIBLE);
                MyCreation_Activity.this.emptyView.setVisibility(View.GONE);
                // A new adapter is built on each run, so a reload replaces the old one together
                // with its click listener.
                this.adapter = new CreationAdapter(MyCreation_Activity.this, MyCreation_Activity.this.imagePaths, MyCreation_Activity.this.imageLoader);
                MyCreation_Activity.this.gridView.setAdapter(this.adapter);
                this.adapter.setOnItemClickListener(new CreationAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final int position, final String path) {
                        // The preview opens only after the interstitial's callback completes; the
                        // tapped tile's path and position go along as extras.
                        AdHelper.showInterstitial(MyCreation_Activity.this, new AdCallback() {
                            @Override
                            public void onComplete() {
                                Intent intent = new Intent(MyCreation_Activity.this, CreationPreviewActivity.class);
                                intent.putExtra("imgPath", path);
                                intent.putExtra("isfromcreation", true);
                                intent.putExtra("position", position);
                                Log.i(">>>Path>>", "  " + path);
                                // Request code 3 brings the preview's result back to
                                // onActivityResult, where RESULT_OK triggers a reload.
                                MyCreation_Activity.this.startActivityIfNeeded(intent, 3);
                            }
                        });
                    }
                });
                return;
            }
            MyCreation_Activity.this.gridView.setVisibility(View.GONE);
            MyCreation_Activity.this.emptyView.setVisibility(View.VISIBLE);
        }
    }
}
