package j0;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Adapts c.a_2 to the platform provider by returning field a of each j_2 it yields.
 */
public class k_2 extends AccessibilityNodeProvider {
    public final c.a_2 a;

    public k_2(c.a_2 provider) {
        this.a = provider;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        j_2 info = this.a.b(virtualViewId);
        // A null from the delegate means there is no node for that id.
        return info == null ? null : info.a;
    }

    @Override
    public final List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        // Text search always returns null, whatever the query.
        return null;
    }

    @Override
    public final AccessibilityNodeInfo findFocus(int focus) {
        j_2 info = this.a.c(focus);
        return info == null ? null : info.a;
    }

    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return this.a.d(virtualViewId, action, arguments);
    }
}
