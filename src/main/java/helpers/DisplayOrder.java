package helpers;

import android.content.Context;

/**
 * The default order of the list: ringtone positions as the title array (0x7f030008) holds them.
 */
public class DisplayOrder {

    private final int count;

    public DisplayOrder(Context context) {
        count = context.getResources().getStringArray(2130903048).length;
    }

    public int count() {
        return count;
    }

    /** The ringtone position shown at place i. */
    public int positionAt(int i) {
        return i;
    }
}
