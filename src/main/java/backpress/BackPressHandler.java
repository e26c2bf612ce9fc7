/*
 * Sends a back press to a caller-given action or, when the action is null, finishes the activity.
 */
package backpress;

import android.app.Activity;

public class BackPressHandler {
    /**
     * Runs the callback, or without one does the ordinary back action: the activity finishes.
     */
    public static void handle(Activity activity, Runnable callback) {
        if (callback != null) {
            callback.run();
        } else {
            activity.finish();
        }
    }
}
