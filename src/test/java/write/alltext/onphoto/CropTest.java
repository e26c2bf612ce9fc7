/*
 * Robolectric tests of the crop screen, using native graphics so that bitmaps are really encoded
 * and decoded. One test moves and resizes the frame by drags, saves, and checks the saved file's
 * size and pixels, then checks that My Creations lists that file. The other gives a URI that
 * cannot be read and checks that the screen closes with a message and nothing saved.
 */
package write.alltext.onphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import write.alltext.onphoto.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    /**
     * The same folder Crop_Activity saves into.
     */
    private final File folder = new File(AppUtils.getCreationsPath(RuntimeEnvironment.getApplication()));

    /**
     * Sends down, move and up at frame-relative points. The events are not offset, so their raw
     * coordinates equal these values, and Crop_Activity uses only the differences between them.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void doneSavesTheFramedRegionAsACreation() throws Exception {
        // As wide as the screen, so one photo pixel shows as one screen pixel; each pixel tells where it is.
        Bitmap photo = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 200; y++) {
                // Red is x/2, which keeps it within a byte, and green is y, so each pixel's colour
                // gives its position: (90,55) becomes rgb(45,55,0).
                photo.setPixel(x, y, Color.rgb(x / 2, y, 0));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppUtils.selectedUri = Uri.fromFile(file);
        Crop_Activity crop = Robolectric.setupActivity(Crop_Activity.class);
        View image = crop.findViewById(R.id.cropImage);
        View frame = crop.findViewById(R.id.cropFrame);
        // The photo is shown at scale 1 and centred vertically in the view.
        int photoTop = (image.getHeight() - 200) / 2;
        // The middle quarter: 320/4 = 80 and 200/4 = 50, giving a 160×100 frame.
        assertEquals(new Rect(80, photoTop + 50, 240, photoTop + 150), new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()));

        // (20,20) is outside the 24 px corner, so this moves the frame 10 right and 5 down, to
        // (90, photoTop+55).
        drag(frame, 20, 20, 10, 5);
        // (155,95) lies in the corner of the 160×100 frame, so this resizes it to 180×110.
        drag(frame, 155, 95, 20, 10);
        crop.findViewById(R.id.doneBtn).performClick();

        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        Bitmap creation = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        assertEquals(180, creation.getWidth());
        assertEquals(110, creation.getHeight());
        // The creation's top-left pixel is photo pixel (90,55).
        assertEquals(Color.rgb(45, 55, 0), creation.getPixel(0, 0));
        assertTrue(crop.isFinishing());

        // Makes any AsyncTask run inline, so work the screen starts finishes during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MyCreation_Activity creations = Robolectric.setupActivity(MyCreation_Activity.class);
        assertEquals(saved[0].getPath(), creations.imagePaths.get(0));
    }

    @Test
    public void unreadableUriClosesWithoutSaving() {
        // A file that does not exist, so opening the stream fails.
        AppUtils.selectedUri = Uri.fromFile(new File("/no/such/photo.png"));
        Crop_Activity crop = Robolectric.setupActivity(Crop_Activity.class);
        assertEquals("This image can't be read", ShadowToast.getTextOfLatestToast());
        assertTrue(crop.isFinishing());
        // Not even the folder is created, because saving never starts.
        assertFalse(folder.exists());
    }
}
