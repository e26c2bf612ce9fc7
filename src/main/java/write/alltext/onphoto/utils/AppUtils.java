/*
 * Static helpers and state shared across screens. It holds the photo URI passed from the home
 * screen to the crop screen, the storage permissions to request for the SDK level, the creations
 * folder path, and a fetch of the versions list. The fetch reads its URL through AppController, so
 * the Application must already be created.
 */
package write.alltext.onphoto.utils;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import write.alltext.onphoto.AppController;
import write.alltext.onphoto.R;

public class AppUtils {
    /**
     * The photo that Crop_Activity opens.
     */
    public static Uri selectedUri;

    /**
     * Callbacks for one version check: onStart, then exactly one of onFailure or onResult.
     */
    public interface UpdateCallback {
        void onStart();

        void onFailure();

        void onResult(ArrayList versions);
    }

    public static String[] getStoragePermissions() {
        // On SDK 33 and later, READ_MEDIA_IMAGES alone is requested; earlier levels request both
        // external-storage read and write.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * The folder that Crop_Activity saves into and MyCreation_Activity lists.
     */
    public static String getCreationsPath(Context context) {
        // The folder is under the public Pictures directory and named after the app_name string.
        // It is not created here; Crop_Activity creates it with mkdirs before saving.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + context.getString(R.string.app_name);
    }

    /**
     * Reads the versions list, one "version=flag" entry a line, from the version_url setting off the
     * main thread, and hands its lines to onResult, or calls onFailure, on the main thread.
     */
    public static void checkAppVersion(final UpdateCallback callback) {
        // Runs synchronously on the caller's thread, before the request starts.
        callback.onStart();
        final String url = AppController.getInstance().getString(R.string.version_url);
        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... voids) {
                ArrayList lines = new ArrayList();
                // A malformed URL, a failed connection and a failed read all throw IOException
                // subclasses and give null. A body that is read but empty gives an empty list.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Blank lines are dropped and the other lines are trimmed, so surrounding
                        // spaces never reach onResult.
                        if (!line.trim().isEmpty()) {
                            lines.add(line.trim());
                        }
                    }
                    return lines;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList lines) {
                // null means the read failed; an empty list still goes to onResult.
                if (lines == null) {
                    callback.onFailure();
                } else {
                    callback.onResult(lines);
                }
            }
        }.execute();
    }
}
