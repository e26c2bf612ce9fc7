/*
 * Saves the Application in a static field when it is created, so code without a Context, such as
 * AppUtils, can read resources. getInstance returns null until onCreate has run.
 */
package write.alltext.onphoto;

import android.app.Application;

/**
 * The app's Application. externalIntentLaunched is set when a screen hands off to the camera or the
 * gallery.
 */
public class AppController extends Application {
    private static AppController instance;
    public boolean externalIntentLaunched;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
