/*
 * Robolectric tests of the home screen. They cover the starting layout, the version check against
 * a local HTTP server, and the camera and gallery paths into the crop screen through the
 * permission flow. They also cover the permission gate on My Creations, the overflow-menu intents,
 * options items and back presses. Helpers find the latest dialog, answer the platform's permission
 * request, and serve a versions list.
 */
package write.alltext.onphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import backpress.BackPressState;
import write.alltext.onphoto.ads.TemplateView;
import write.alltext.onphoto.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private StartMain_Activity activity;

    /**
     * AsyncTasks run inline, so the version check completes inside activity setup. The static exit
     * flag is reset because it would otherwise carry over from the previous test.
     */
    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BackPressState.showExitDialog = true;
        activity = Robolectric.setupActivity(StartMain_Activity.class);
    }

    /**
     * null when there is no dialog or it is not showing, so a dismissed dialog reads as none.
     */
    static String title(AlertDialog dialog) {
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    static AlertDialog latest() {
        // Runs posted main-thread work first, such as a version result, so dialogs it opens are
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Answers the platform's permission request as its screen does, and returns what it asked for.
    static String[] answer(Activity activity, int result) {
        // The platform's request is started for result. The plain started-activity record is
        // consumed too, so next() does not return it later.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission gets the same answer.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog updateDialogFor(String versions) throws Exception {
        URL url = new URL(activity.getString(R.string.version_url));
        // Listens on the host, port and path of version_url, where the activity fetches from.
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, versions.getBytes().length);
            exchange.getResponseBody().write(versions.getBytes());
            exchange.close();
        });
        server.start();
        try {
            // Captured first so that the dialog from setUp is not taken for a new one.
            AlertDialog before = latest();
            Robolectric.setupActivity(StartMain_Activity.class);
            AlertDialog dialog = latest();
            // null when starting a fresh activity opened no new dialog.
            return dialog != before ? dialog : null;
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void startShowsTheButtonsAndTheAdSlot() {
        for (int id : new int[]{R.id.menuBtn, R.id.camera_img, R.id.iv_gallery, R.id.myCreationBtn}) {
            // Each of the four buttons is visible.
            assertTrue(activity.findViewById(id).isShown());
        }
        // The window must be full screen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        TemplateView ad = activity.findViewById(R.id.my_template_native_small);
        // No ad is loaded into the slot during the test.
        assertEquals(0, ad.getChildCount());
        // No server is listening, so the fetch fails and no update dialog appears.
        assertNull("no versions list, no dialog", title(latest()));
    }

    @Test
    public void staleVersionsListAsksForAnUpdate() throws Exception {
        // A list without the flagged entry that suppresses the dialog prompts for an update.
        AlertDialog dialog = updateDialogFor("4.5.4=1\n");
        assertEquals("App Update", title(dialog));
        // The update dialog cannot be dismissed by back or an outside touch, and its positive
        // button uses the green colour.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(ContextCompat.getColor(activity, R.color.green), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void onlyAFlaggedEntryForThisVersionSuppressesTheUpdate() throws Exception {
        // Adding one flagged entry suppresses the dialog. A flag of 0, an extra "=x" part, or an
        // empty list all still prompt.
        assertNull(updateDialogFor("4.5.4=1\n4.5.5=1\n"));
        assertNotNull(updateDialogFor("4.5.5=0\n"));
        assertNotNull(updateDialogFor("4.5.5=1=x\n"));
        assertNotNull(updateDialogFor(""));
    }

    @Test
    public void cameraPhotoGoesToCrop() {
        // Granting the permission up front skips both the rationale and the platform request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.camera_img).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // The capture writes into an entry created beforehand; that same URI must become the crop
        // input.
        Uri entry = capture.getParcelableExtra("output");
        assertNotNull(entry);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(Crop_Activity.class.getName(), next().getComponent().getClassName());
        assertEquals(entry, AppUtils.selectedUri);

        activity.findViewById(R.id.camera_img).performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled capture must delete the entry it would have filled.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(capture.getParcelableExtra("output")), shadowOf(activity.getContentResolver()).getDeletedUris());
    }

    @Test
    public void permissionRationaleAndRefusal() {
        // The platform asks for a rationale, so the explanation dialog comes before the request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.camera_img).performClick();
        AlertDialog rationale = latest();
        assertEquals("Permission needed", title(rationale));
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, answer(activity, PackageManager.PERMISSION_GRANTED)[0]);
        // Continue led to the platform request, and the grant then started the capture.
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        activity.findViewById(R.id.camera_img).performClick();
        // "Not now" refuses without asking the platform, and the refusal dialog follows.
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Permission denied", title(latest()));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // The refusal dialog is dismissed so the next check sees no showing dialog.
        latest().dismiss();
        activity.findViewById(R.id.camera_img).performClick();
        // Without a rationale, the click goes straight to the platform and shows no dialog.
        assertNull(title(latest()));
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied", title(latest()));
        // A refusal from the platform starts no capture.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void galleryPickGoesToCrop() {
        activity.findViewById(R.id.iv_gallery).performClick();
        // Grants the storage request that the gallery button makes first.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked URI arrives as the result's data and becomes the crop input.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Crop_Activity.class.getName(), next().getComponent().getClassName());
        assertEquals(picked, AppUtils.selectedUri);
    }

    @Test
    public void myCreationsOpensOnlyWithStoragePermission() {
        activity.findViewById(R.id.myCreationBtn).performClick();
        String[] asked = answer(activity, PackageManager.PERMISSION_DENIED);
        // READ_MEDIA_IMAGES is the request for SDK 33 and later.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
        assertEquals("Permission denied", title(latest()));
        // A refusal opens nothing.
        assertNull(next());

        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.findViewById(R.id.myCreationBtn).performClick();
        // Once granted, the button opens My Creations with no further request.
        assertEquals(MyCreation_Activity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void overflowMenuRatesSharesAndShowsMoreApps() {
        activity.findViewById(R.id.menuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.rateApp));
        // Without activity checks, the store link is started as it is.
        assertEquals("market://details?id=write.alltext.onphoto", next().getDataString());
        String page = "http://play.google.com/store/apps/details?id=write.alltext.onphoto";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With activity checks on, only the registered web page resolves, so the store link fails
        // and the page opens instead. Checks are turned off again so later intents need no
        // resolver.
        shadowOf(activity.getApplication()).checkActivities(true);
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.rateApp));
        shadowOf(activity.getApplication()).checkActivities(false);
        assertEquals(page, next().getDataString());

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.shareApp));
        // Sharing goes through a chooser wrapping a text intent that ends with the app's details
        // link.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=write.alltext.onphoto"));

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.moreApp));
        // The more-apps item opens the developer page for developer_name.
        assertTrue(next().getDataString().endsWith("developer?id=" + activity.getString(R.string.developer_name)));
    }

    @Test
    public void optionsItemsShareConsumeOrGoUp() {
        // An item with this raw id must be consumed and open a chooser.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(2131230819)));
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.cancel)));
        // rateApp is not handled here and starts nothing.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.rateApp)));
        assertNull(next());
    }

    @Test
    public void backAsksOnceThenGoesToTheHandler() {
        activity.onBackPressed();
        AlertDialog dialog = latest();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        // The negative answer closes the dialog without finishing.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The second press asks nothing and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
