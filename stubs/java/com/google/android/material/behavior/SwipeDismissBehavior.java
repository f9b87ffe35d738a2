// Stand-in for Material Components' SwipeDismissBehavior (com.google.android.material:material,
// com.google.android.material.behavior.SwipeDismissBehavior), reduced to the members the app's code
// uses: d (swipe direction: 0 start-to-end, 1 end-to-start, 2 any), f and g (the swipe distances,
// as fractions of the view's width, where the view starts and ends fading) and v(View), the
// library's canSwipeDismissView, which by default lets every view be swiped away.
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior {
    public int d = 2;
    public float f = 0.0f;
    public float g = 0.5f;

    public boolean v(View view) {
        return true;
    }
}
