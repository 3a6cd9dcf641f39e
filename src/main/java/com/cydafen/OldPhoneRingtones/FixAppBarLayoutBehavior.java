/*
 * Hooks both nested-scroll callbacks of the app bar's behaviour. After the default handling, each
 * hook checks whether a fling can move the bar any further and stops the fling if it cannot. Both
 * hooks share one check that reads the behaviour's current offset.
 */
package com.cydafen.OldPhoneRingtones;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

/**
 * AppBarLayout behaviour that stops a list's fling once the bar is fully open or fully closed, so
 * the bar does not jitter while the fling keeps pushing against it.
 */
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        // Here the distance left unconsumed after scrolling is checked, since that is what keeps
        // pushing once the bar has stopped moving.
        stopNestedScrollIfNeeded(dyUnconsumed, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        stopNestedScrollIfNeeded(dy, child, target, type);
    }

    private void stopNestedScrollIfNeeded(int dy, AppBarLayout child, View target, int type) {
        // Only non-touch scrolls, that is flings, are stopped; a finger drag is left alone.
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int offset = getTopAndBottomOffset();
            // An offset of 0 means fully open, so dy < 0 can go no further. An offset equal to
            // minus the total scroll range means fully closed, so dy > 0 can go no further; for
            // example, with a 200 px range that offset is -200.
            if ((dy < 0 && offset == 0) || (dy > 0 && offset == -child.getTotalScrollRange())) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }
}
