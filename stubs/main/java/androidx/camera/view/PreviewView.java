// Stand-in for androidx.camera.view.PreviewView (outside code: the CameraX view library, which no
// registry reached here serves). It is the surface a camera preview is shown on; with no camera
// behind it, it shows a plain dark area of the layout's size for the scanner's viewfinder to
// draw over.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreviewView extends FrameLayout {

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }
}
