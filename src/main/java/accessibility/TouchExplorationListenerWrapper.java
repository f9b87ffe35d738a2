/*
 * Adapts a TouchExplorationListener to the platform's touch-exploration callback. On a state
 * change it sets the accessibility importance of the icon held by the listener's delegate.
 * Equality and hashing both go through the wrapped listener, so two wrappers around equal
 * listeners count as one.
 */
package accessibility;

import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import icons.TextFieldIconDelegate;

public final class TouchExplorationListenerWrapper implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final TouchExplorationListener listener;

    public TouchExplorationListenerWrapper(TouchExplorationListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TouchExplorationListenerWrapper)) {
            return false;
        }
        return this.listener.equals(((TouchExplorationListenerWrapper) o).listener);
    }

    @Override
    public final int hashCode() {
        return this.listener.hashCode();
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        // The delegate must be a TextFieldIconDelegate: any other object makes this cast throw
        // ClassCastException, and a null delegate throws on the next line.
        TextFieldIconDelegate delegate = (TextFieldIconDelegate) this.listener.delegate;
        TextView textView = delegate.textField;
        // Only a non-editable text field changes the icon's accessibility importance
        if (textView != null && textView.getInputType() == InputType.TYPE_NULL) {
            // The icon is hidden from accessibility while touch exploration is on.
            delegate.iconView.setImportantForAccessibility(
                    enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }
}
