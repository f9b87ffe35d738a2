package sheet;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet dialog: the sheet's view, its behavior and the insets callback registered on it.
 */
public class SheetDialog extends Dialog {
    public InsetsCallback insetsCallback;
    public BottomSheetBehavior behavior;
    public View sheetView;

    public SheetDialog(Context context) {
        super(context);
    }
}
