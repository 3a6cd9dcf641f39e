/*
 * A text view that keeps its inflated typeface until applyTextStyle is called with an activity,
 * which switches it to a bundled font asset.
 */
package com.cydafen.OldPhoneRingtones;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that can draw in the app's font.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the text in the app's font, assets/fonts/NotoMono-Regular.ttf; scripts that the font
     * lacks fall back to the system fonts.
     */
    public void applyTextStyle(Activity activity) {
        // A new Typeface is built from the asset on every call; the activity is used only for its
        // assets.
        setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/NotoMono-Regular.ttf"));
    }
}
