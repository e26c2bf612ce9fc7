/*
 * Decodes the chosen photo once and shows it in an image view with a crop frame laid over it. Each
 * time the view changes size, placeFrame maps the bitmap's bounds through the image matrix into
 * `shown` and places the frame. Touch handling changes only the frame's layout params, and
 * setFrame clamps every change to `shown`, so those params always hold the frame's position. save
 * maps the params back through the inverse matrix to bitmap pixels and writes that region.
 */
package write.alltext.onphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import write.alltext.onphoto.utils.AppUtils;

/**
 * Shows the photo at AppUtils.selectedUri under a crop frame: a drag inside the frame moves it, a
 * drag on its lower right corner resizes it. Done saves that region of the photo as a PNG, named
 * by the time of saving, in the creations folder.
 */
public class Crop_Activity extends AppCompatActivity {
    private Bitmap bitmap;
    private ImageView imageView;
    private View frame;
    // Where the photo is drawn, in the coordinates of the frame's parent.
    private final RectF shown = new RectF();
    /**
     * Side of the resize handle square in pixels; twice this value is also the frame's smallest
     * width and height.
     */
    private float corner;
    /**
     * Raw screen position of the previous touch event. Drags are measured in screen space, so the
     * frame moving under the finger does not distort them.
     */
    private float lastX;
    private float lastY;
    /**
     * Chosen on ACTION_DOWN and kept for the whole gesture.
     */
    private boolean resizing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unopenable URI throws FileNotFoundException, which is an IOException, and
        // ends up the same as data that decodes to null.
        try (InputStream in = getContentResolver().openInputStream(AppUtils.selectedUri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            Toast.makeText(this, "This image can't be read", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here skips setContentView, so no views or listeners exist on this path.
            return;
        }
        // Drawn one image pixel to one drawable unit, so the image matrix maps the frame to pixels.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        setContentView(R.layout.activity_crop);
        // 24 dp converted to pixels, for example 24 px at density 1.
        corner = 24 * getResources().getDisplayMetrics().density;
        imageView = findViewById(R.id.cropImage);
        frame = findViewById(R.id.cropFrame);
        imageView.setImageBitmap(bitmap);
        // Layout passes that keep the view's size do not re-place the frame, so a frame the user
        // has moved stays where it is.
        imageView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Posted, so that the frame is measured anew in a layout pass of its own.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                v.post(this::placeFrame);
            }
        });
        frame.setOnTouchListener((v, event) -> onFrameTouch(event));
        findViewById(R.id.doneBtn).setOnClickListener(v -> save());
    }

    // The frame starts over the middle quarter of the photo.
    private void placeFrame() {
        // Recomputed from the current matrix, so the bounds follow however the view scales the
        // photo. For example, a 320×200 photo at scale 1, centred in a view with t pixels above
        // it, gives (0, t, 320, t+200) and a frame of 160×100 at (80, t+50).
        shown.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageView.getImageMatrix().mapRect(shown);
        setFrame(shown.left + shown.width() / 4, shown.top + shown.height() / 4, shown.width() / 2, shown.height() / 2);
    }

    // Keeps the frame on the photo and no smaller than its corner handle allows.
    private void setFrame(float left, float top, float width, float height) {
        // The upper bound is applied last, so on a photo shown narrower than two handles the frame
        // takes the photo's width.
        width = Math.min(Math.max(width, 2 * corner), shown.width());
        height = Math.min(Math.max(height, 2 * corner), shown.height());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // Keeps the left edge within [shown.left, shown.right − width]. For example, left 300 with
        // width 180 on a photo spanning 0–320 becomes 140.
        params.leftMargin = Math.round(Math.max(shown.left, Math.min(left, shown.right - width)));
        params.topMargin = Math.round(Math.max(shown.top, Math.min(top, shown.bottom - height)));
        params.width = Math.round(width);
        params.height = Math.round(height);
        frame.setLayoutParams(params);
    }

    private boolean onFrameTouch(MotionEvent event) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // Taken before the action is checked; on ACTION_DOWN the difference is stale but never
        // used.
        float dx = event.getRawX() - lastX;
        float dy = event.getRawY() - lastY;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // getX and getY are relative to the frame, so this tests the lower-right square of
            // side `corner`. For a 160×100 frame with a 24 px corner, a press at (155,95) resizes
            // and a press at (20,20) moves.
            resizing = event.getX() > params.width - corner && event.getY() > params.height - corner;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && resizing) {
            // The top-left corner stays fixed and growth is capped at the photo's right and bottom
            // edges before setFrame applies the minimum size.
            setFrame(params.leftMargin, params.topMargin,
                    Math.min(params.width + dx, shown.right - params.leftMargin), Math.min(params.height + dy, shown.bottom - params.topMargin));
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The size is kept, and setFrame clamps the position, so pushing past an edge slides
            // the frame along it.
            setFrame(params.leftMargin + dx, params.topMargin + dy, params.width, params.height);
        }
        // Updated on every event, including ACTION_DOWN, so the first move is measured from the
        // press point.
        lastX = event.getRawX();
        lastY = event.getRawY();
        // Consuming ACTION_DOWN is what keeps the rest of the gesture coming to the frame.
        return true;
    }

    private void save() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // Built from the layout params rather than getLeft, so a change that has been requested
        // but not yet laid out is still what gets saved.
        RectF region = new RectF(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
        Matrix toImage = new Matrix();
        // The inverse of the image matrix takes view coordinates back to bitmap pixels. At scale 1
        // with the photo t pixels down, a frame at (90, t+55, 270, t+165) becomes pixels (90, 55,
        // 270, 165), that is 180×110.
        imageView.getImageMatrix().invert(toImage);
        toImage.mapRect(region);
        Rect pixels = new Rect();
        region.round(pixels);
        // Trims rounding overshoot past the bitmap's edges; createBitmap throws on a rectangle
        // outside the source.
        pixels.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(bitmap, pixels.left, pixels.top, pixels.width(), pixels.height());
        File folder = new File(AppUtils.getCreationsPath(this));
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, System.currentTimeMillis() + ".png"))) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, "The creation can't be saved", Toast.LENGTH_SHORT).show();
            return;
        }
        finish();
    }
}
