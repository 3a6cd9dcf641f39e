/*
 * Builds toasts of four kinds, each with its own fixed background colour; info and normal toasts
 * are also fixed to the short duration. All four go through make, which replaces the toast's
 * default view with a styled TextView. Its sizes are given in dp and scaled by the screen density.
 */
package toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts whose colour tells their kind: error red, info blue, warning orange, normal grey.
 */
public class ToastFactory {

    public static Toast makeError(Context context, String text, int duration) {
        return make(context, text, duration, 0xFFC62828);
    }

    public static Toast makeInfo(Context context, String text) {
        return make(context, text, Toast.LENGTH_SHORT, 0xFF1565C0);
    }

    public static Toast makeWarning(Context context, String text, int duration) {
        return make(context, text, duration, 0xFFEF6C00);
    }

    public static Toast makeNormal(Context context, String text) {
        return make(context, text, Toast.LENGTH_SHORT, 0xFF424242);
    }

    /** A text toast shown through its own view: white text on a rounded box of the colour. */
    @SuppressWarnings("deprecation")
    private static Toast make(Context context, String text, int duration, int color) {
        // makeText still supplies the text and the duration. Its default view is then replaced
        // through the deprecated setView, hence the suppression.
        Toast toast = Toast.makeText(context, text, duration);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // Sets an 8 dp corner radius; for example, at density 3 it is 24 px.
        background.setCornerRadius(8 * density);
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackground(background);
        // Pads 16 dp left and right and 10 dp top and bottom, each truncated to whole pixels.
        view.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        toast.setView(view);
        return toast;
    }
}
