package icons;

import android.view.View;
import android.widget.TextView;

/**
 * The text field and the icon view of an end-icon delegate.
 */
public class TextFieldIconDelegate {
    public TextView textField;
    public View iconView;
}
