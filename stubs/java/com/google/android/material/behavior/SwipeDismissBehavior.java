// Stand-in for Material Components' SwipeDismissBehavior (com.google.android.material:material,
// com.google.android.material.behavior.SwipeDismissBehavior), reduced to the members the app's code
// uses: swipeDirection (0 start-to-end, 1 end-to-start, 2 any), alphaStartSwipeDistance and
// alphaEndSwipeDistance (the swipe distances, as fractions of the view's width, where the view
// starts and ends fading) and canSwipeDismissView(View), which by default lets every view be
// swiped away.
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior {
    public int swipeDirection = 2;
    public float alphaStartSwipeDistance = 0.0f;
    public float alphaEndSwipeDistance = 0.5f;

    public boolean canSwipeDismissView(View view) {
        return true;
    }
}
