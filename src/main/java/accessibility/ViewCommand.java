/*
 * A single operation on a view that returns a boolean result.
 */
package accessibility;

import android.view.View;

/**
 * Implementations decide what perform does and what its boolean means.
 */
public interface ViewCommand {
    boolean perform(View view);
}
