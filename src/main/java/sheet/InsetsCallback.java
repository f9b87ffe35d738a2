package sheet;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsCompat;

/**
 * Sheet callback made for one insets pass: the sheet's view, the insets and the window it is attached to.
 */
public class InsetsCallback {
    public final View sheetView;
    public final WindowInsetsCompat insets;
    public Window window;

    public InsetsCallback(View sheetView, WindowInsetsCompat insets) {
        this.sheetView = sheetView;
        this.insets = insets;
    }

    public void attach(Window window) {
        this.window = window;
    }
}
