// Stand-in for the ad service: it loads and shows no ads, and an interstitial completes at once.
package adutils;

import android.app.Activity;
import android.widget.RelativeLayout;

import write.alltext.onphoto.ads.TemplateView;

public class AdHelper {
    public static void showBanner(Activity activity, RelativeLayout container, boolean adaptive) {
    }

    public static void loadInterstitial(Activity activity) {
    }

    public static void showNativeAd(Activity activity, TemplateView templateView) {
    }

    public static void showInterstitial(Activity activity, AdCallback callback) {
        callback.onComplete();
    }
}
