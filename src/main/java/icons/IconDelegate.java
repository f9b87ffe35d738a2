/*
 * Base class that holds one public, mutable view for an icon.
 */
package icons;

import android.view.View;

public abstract class IconDelegate {
    public View iconView;
}
