/*
 * Robolectric tests for the screen that lists saved creations (MyCreation_Activity) and for the
 * preview screen it opens (CreationPreviewActivity). Each test first puts empty files in the
 * creations folder with creation(), then builds the activity, which scans that folder while it is
 * set up. Some launches never reach ShadowActivity's record, so RecordingTaskManager catches them
 * at the task-manager level in a static list, and setUp empties that list. AsyncTask work runs
 * inline, so a scan is done by the time the test asserts. The add-button dialog is reached through
 * HomeScreenTest's helpers.
 */
package write.alltext.onphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.IActivityTaskManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import write.alltext.onphoto.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyCreationTest.RecordingTaskManager.class)
public class MyCreationTest {
    /**
     * The folder AppUtils.getCreationsPath gives; the activities under test are expected to scan
     * this same folder.
     */
    private File folder;

    /**
     * Activity.startActivityIfNeeded asks the task manager directly: this one records what it asks.
     */
    @Implements(className = "android.app.ActivityTaskManager", isInAndroidSdk = false)
    public static class RecordingTaskManager {
        /**
         * Raw argument arrays of each startActivity call; static so the static getService can
         * reach it, and cleared in setUp so a test sees only its own launches.
         */
        static final List<Object[]> started = new ArrayList<>();

        @Implementation
        protected static IActivityTaskManager getService() {
            // The deep proxy answers every interface method with a default value, so the caller
            // still gets a usable reply.
            Object service = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            // Wraps the deep proxy: startActivity arguments are recorded first, then every call is
            // handed on unchanged.
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("startActivity")) {
                            started.add(args);
                        }
                        // Delegating keeps the return value the deep proxy would give, so the
                        // caller behaves as if no recorder were there.
                        return method.invoke(service, args);
                    });
        }
    }

    @Before
    public void setUp() throws Exception {
        // Background work now runs on the calling thread; results may still be posted to the main
        // looper, which is why one test idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The path comes from a throwaway Activity context so the folder exists before the screen
        // under test is created.
        folder = new File(AppUtils.getCreationsPath(Robolectric.buildActivity(Activity.class).get()));
        folder.mkdirs();
        RecordingTaskManager.started.clear();
    }

    /**
     * The file is empty because the tests check only names and paths; if the file already exists,
     * createNewFile leaves it as it is.
     */
    private File creation(String name) throws Exception {
        File file = new File(folder, name);
        file.createNewFile();
        return file;
    }

    /**
     * Each call consumes one recorded intent, so repeated calls walk through launches in order.
     */
    private static Intent lastStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void gridShowsTheCreations() throws Exception {
        File saved = creation("1700000000000.png");
        MyCreation_Activity activity = Robolectric.setupActivity(MyCreation_Activity.class);
        GridView grid = activity.findViewById(R.id.imagelist);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The adapter's items are full path strings, not File objects.
        assertEquals(saved.getPath(), grid.getAdapter().getItem(0));
        // Each cell carries its own click listener; the tap test relies on it.
        assertTrue(grid.getAdapter().getView(0, null, grid).hasOnClickListeners());
    }

    @Test
    public void gridListsLowerCasePngNamesInReverseOrderOrTheEmptyView() throws Exception {
        creation("a.png");
        creation("b.png");
        // Excluded: the upper-case extension fails the lower-case ".png" match.
        creation("c.PNG");
        creation("d.jpg");
        MyCreation_Activity activity = Robolectric.setupActivity(MyCreation_Activity.class);
        // Only a.png and b.png pass, and they come newest name first: b, then a. Paths are built
        // as folder + "/" + name to match the strings the activity stores.
        assertEquals(Arrays.asList(folder + "/b.png", folder + "/a.png"), activity.imagePaths);

        for (File file : folder.listFiles()) {
            file.delete();
        }
        activity = Robolectric.setupActivity(MyCreation_Activity.class);
        // With no matches the grid is GONE, not just INVISIBLE, and the empty view takes its
        // place.
        assertEquals(View.GONE, activity.findViewById(R.id.imagelist).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void tapOpensThePreviewAndItsReturnRescans() throws Exception {
        File saved = creation("1.png");
        MyCreation_Activity activity = Robolectric.setupActivity(MyCreation_Activity.class);
        GridView grid = activity.findViewById(R.id.imagelist);
        grid.getAdapter().getView(0, null, grid).performClick();

        // This launch goes through the task manager and not ShadowActivity, so it is read from the
        // recorder.
        Object[] args = RecordingTaskManager.started.get(0);
        // The Intent is found by type because its index in the binder arguments is not fixed by
        // this test.
        Intent preview = (Intent) Arrays.stream(args).filter(arg -> arg instanceof Intent).findFirst().get();
        assertEquals(CreationPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(saved.getPath(), preview.getStringExtra("imgPath"));
        assertEquals(0, preview.getIntExtra("position", -1));
        assertTrue(preview.getBooleanExtra("isfromcreation", false));
        // The request code 3 appears among the arguments as an Integer; the same code is replayed
        // below.
        assertTrue(Arrays.asList(args).contains(3));

        saved.delete();
        activity.onActivityResult(3, Activity.RESULT_CANCELED, null);
        // A cancelled result leaves the list alone even though the file is gone, so no rescan
        // happens.
        assertEquals(1, activity.imagePaths.size());
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        // The rescan's result is delivered through the main looper, so it must run before the
        // empty view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void addChoosesCameraOrGalleryOrCloses() {
        MyCreation_Activity activity = Robolectric.setupActivity(MyCreation_Activity.class);
        activity.findViewById(R.id.addBtn).performClick();
        AlertDialog chooser = HomeScreenTest.latest();
        // The overlay's close button dismisses the chooser without starting anything.
        chooser.findViewById(R.id.close_btn_for_layout_overlay).performClick();
        assertFalse(chooser.isShowing());

        activity.findViewById(R.id.addBtn).performClick();
        HomeScreenTest.latest().findViewById(R.id.camera_img).performClick();
        // The camera option waits for a permission answer; once it is granted, the capture is
        // started for result.
        HomeScreenTest.answer(activity, android.content.pm.PackageManager.PERMISSION_GRANTED);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Crop_Activity.class.getName(), lastStarted(activity).getComponent().getClassName());
        // On success the capture's "output" Uri becomes the shared AppUtils.selectedUri that the
        // crop screen reads.
        assertEquals(capture.getParcelableExtra("output"), AppUtils.selectedUri);
        // The camera path leaves this screen open, unlike the gallery path below.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.addBtn).performClick();
        HomeScreenTest.latest().findViewById(R.id.camera_img).performClick();
        HomeScreenTest.answer(activity, android.content.pm.PackageManager.PERMISSION_GRANTED);
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture deletes exactly its pre-made output Uri and no other.
        assertEquals(Arrays.asList(capture.getParcelableExtra("output")), shadowOf(activity.getContentResolver()).getDeletedUris());

        activity.findViewById(R.id.addBtn).performClick();
        HomeScreenTest.latest().findViewById(R.id.gallery_img).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Any content Uri serves; nothing resolves it here.
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Crop_Activity.class.getName(), lastStarted(activity).getComponent().getClassName());
        assertEquals(picked, AppUtils.selectedUri);
        // After a gallery pick the screen finishes once the crop screen is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonClosesTheScreen() {
        MyCreation_Activity activity = Robolectric.setupActivity(MyCreation_Activity.class);
        activity.findViewById(R.id.creationBackBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewDeleteRemovesTheFileAndReturnsOk() throws Exception {
        File saved = creation("1.png");
        CreationPreviewActivity preview = Robolectric.buildActivity(CreationPreviewActivity.class,
                new Intent().putExtra("imgPath", saved.getPath())).setup().get();
        // Delete removes the file and returns RESULT_OK, the result that makes the creations
        // screen rescan.
        preview.findViewById(R.id.deleteBtn).performClick();
        assertFalse(saved.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());
    }
}
