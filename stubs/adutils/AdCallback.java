// Stand-in for the ad service: the step that runs once an interstitial is done.
package adutils;

public interface AdCallback {
    void onComplete();
}
