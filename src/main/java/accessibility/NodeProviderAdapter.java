/*
 * Bridges a compat node provider to the platform AccessibilityNodeProvider API. Each platform
 * callback is forwarded to the wrapped provider, and any compat node it returns is unwrapped to
 * the platform node before it is handed back.
 */
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import java.util.List;

/**
 * Adapts AccessibilityNodeProviderCompat to the platform provider by unwrapping each
 * AccessibilityNodeInfoCompat it yields.
 */
public class NodeProviderAdapter extends AccessibilityNodeProvider {
    /**
     * The compat provider that the overrides delegate to, set once in the constructor.
     */
    public final AccessibilityNodeProviderCompat provider;

    public NodeProviderAdapter(AccessibilityNodeProviderCompat provider) {
        this.provider = provider;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        AccessibilityNodeInfoCompat info = this.provider.createAccessibilityNodeInfo(virtualViewId);
        // A null compat node is returned as null instead of being unwrapped; a non-null node
        // yields the platform object it wraps.
        return info == null ? null : info.unwrap();
    }

    @Override
    public final List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        return null;
    }

    @Override
    public final AccessibilityNodeInfo findFocus(int focus) {
        AccessibilityNodeInfoCompat info = this.provider.findFocus(focus);
        return info == null ? null : info.unwrap();
    }

    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        // The action id, arguments bundle and boolean result pass through unchanged.
        return this.provider.performAction(virtualViewId, action, arguments);
    }
}
