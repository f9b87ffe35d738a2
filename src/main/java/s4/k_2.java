package s4;

import android.view.View;
import android.widget.TextView;

/**
 * The text field (h) and the icon view (d) of an end-icon delegate.
 */
public class k_2 {
    public TextView h;
    public View d;
}
