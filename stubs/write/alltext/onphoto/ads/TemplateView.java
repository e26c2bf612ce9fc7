// Stand-in for the ad service's native ad view: an empty frame that a layout can inflate.
package write.alltext.onphoto.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
