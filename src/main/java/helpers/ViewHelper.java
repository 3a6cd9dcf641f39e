/*
 * Turns off the over-scroll effect on any view it is given.
 */
package helpers;

import android.view.View;

public class ViewHelper {

    /** Scrolling lists end without the over-scroll glow. */
    public static void setUp(View view) {
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
