// Stand-in for Material Components' BottomSheetBehavior (com.google.android.material:material,
// com.google.android.material.bottomsheet.BottomSheetBehavior), reduced to callbacks, the list of
// the callbacks registered on the sheet.
package com.google.android.material.bottomsheet;

import java.util.ArrayList;

public class BottomSheetBehavior {
    public final ArrayList<Object> callbacks = new ArrayList<>();
}
