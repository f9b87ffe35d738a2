package j0;

import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

public final class b_2 implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final w.g_2 a;

    public b_2(w.g_2 listener) {
        this.a = listener;
    }

    /**
     * Equality and hash follow the wrapped listener, so a new wrapper around the same listener
     * compares equal to one already registered.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof b_2)) {
            return false;
        }
        return this.a.equals(((b_2) o).a);
    }

    @Override
    public final int hashCode() {
        return this.a.hashCode();
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean z) {
        s4.k_2 delegate = (s4.k_2) this.a.i;
        TextView textView = delegate.h;
        // Only a non-editable text field changes the icon's accessibility importance
        if (textView != null && textView.getInputType() == 0) {
            // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO while touch exploration is on; 1 is YES once it
            // is off.
            delegate.d.setImportantForAccessibility(z ? 2 : 1);
        }
    }
}
