/*
 * Decodes the file named by the "imgPath" extra and shows it at full size. The delete button
 * removes that file, returns RESULT_OK and closes the screen.
 */
package write.alltext.onphoto;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Shows one creation. Delete removes its file and returns RESULT_OK, so My Creations rescans.
 */
public class CreationPreviewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation_preview);
        // decodeFile returns null for an unreadable path, and setting a null bitmap leaves the
        // preview empty.
        final String path = getIntent().getStringExtra("imgPath");
        ((ImageView) findViewById(R.id.previewImage)).setImageBitmap(BitmapFactory.decodeFile(path));
        findViewById(R.id.deleteBtn).setOnClickListener(v -> {
            new File(path).delete();
            setResult(RESULT_OK);
            finish();
        });
    }
}
