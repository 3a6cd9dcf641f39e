/*
 * Gives the list an identity order: the count is the length of the title array, read once at
 * construction, and place i shows ringtone i.
 */
package helpers;

import android.content.Context;

import com.cydafen.OldPhoneRingtones.R;

/**
 * The default order of the list: ringtone positions as the title array holds them.
 */
public class DisplayOrder {

    private final int count;

    public DisplayOrder(Context context) {
        count = context.getResources().getStringArray(R.array.ringtone_titles).length;
    }

    public int count() {
        return count;
    }

    /** The ringtone position shown at place i. */
    public int positionAt(int i) {
        // There is no range check: any i, even outside 0..count()-1, is returned unchanged.
        return i;
    }
}
