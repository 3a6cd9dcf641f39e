/*
 * Builds the four category entries shown as buttons, in display order, each pairing a selector
 * drawable, a localized title and an integer category id. Three ids are RingtoneManager type
 * constants, and the second entry uses a plain integer.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Context;
import android.media.RingtoneManager;

public class RingtoneCategories {
    public RingtoneItem[] items = null;
    public RingtoneCategories(Context context) {
        items=new RingtoneItem[]{new RingtoneItem(R.drawable.ring_selector, context.getString(R.string.category_button_1), RingtoneManager.TYPE_RINGTONE),
                new RingtoneItem(R.drawable.music_selector, context.getString(R.string.category_button_2), 3),
                new RingtoneItem(R.drawable.alarm_selector, context.getString(R.string.category_button_3), RingtoneManager.TYPE_NOTIFICATION),
                new RingtoneItem(R.drawable.ringsongs_selector, context.getString(R.string.category_button_4), RingtoneManager.TYPE_ALARM)};
    }
    /**
     * A non-static inner class, so each item is tied to an enclosing RingtoneCategories instance.
     */
    public class RingtoneItem {
        public int iconResId;
        public String title;
        public int categoryId;
        public RingtoneItem(int _iconResId, String _title, int _categoryId) {
            iconResId=_iconResId; title=_title; categoryId=_categoryId;
        }
    }

}
