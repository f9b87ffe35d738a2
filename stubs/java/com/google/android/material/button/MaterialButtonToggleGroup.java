// Stand-in for Material Components' MaterialButtonToggleGroup (com.google.android.material:material,
// com.google.android.material.button.MaterialButtonToggleGroup): the LinearLayout that holds the
// toggle buttons, without the library's checking logic, which the app never calls.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaterialButtonToggleGroup extends LinearLayout {
    public MaterialButtonToggleGroup(Context context) {
        super(context);
    }

    public MaterialButtonToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
