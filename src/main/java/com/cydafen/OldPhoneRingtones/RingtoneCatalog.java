/*
 * Builds a fixed list of entries, each pairing a drawable resource id with a localized title, and
 * lets a caller drop one of them by id.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Context;

import java.util.ArrayList;

/**
 * @noinspection ALL
 */
public class RingtoneCatalog {
    /**
     * Inner rather than static, so each item keeps a reference to its catalog and can only be
     * created through a catalog instance.
     */
    public class RingtoneItem {
        public RingtoneItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int id;
        public String title;
    }

    /**
     * Holds RingtoneItem entries keyed by drawable resource id, in the order they are added.
     */
    public ArrayList<RingtoneItem> items;

    /**
     * Adds ten entries in a fixed order, with titles read from the app.ui string resources in the
     * context's locale; the about entry comes last.
     */
    public RingtoneCatalog(Context context) {
        items = new ArrayList();

        items.add(new RingtoneItem(R.drawable.beep,
                context.getString(app.ui.R.string.app_internal_beep)));
        items.add(new RingtoneItem(R.drawable.classic_phone,
                context.getString(app.ui.R.string.app_classic_phone)));
        items.add(new RingtoneItem(R.drawable.candybar_phone,
                context.getString(app.ui.R.string.app_old_candybar_phone_ring)));
        items.add(new RingtoneItem(
                R.drawable.lively_ring, context.getString(app.ui.R.string.app_old_disconnect_call)));
        items.add(new RingtoneItem(R.drawable.ios_old_phone,
                context.getString(app.ui.R.string.app_ios_old_phone_ring)));
        items.add(new RingtoneItem(R.drawable.old_res_ring,
                context.getString(app.ui.R.string.app_old_resident_ring)));
        items.add(new RingtoneItem(R.drawable.lively_cb_ring1,
                context.getString(app.ui.R.string.app_old_cb_ring)));
        items.add(new RingtoneItem(R.drawable.buzz,
                context.getString(app.ui.R.string.app_buzz)));
        items.add(new RingtoneItem(R.drawable.nokia_melody1,
                context.getString(app.ui.R.string.app_nokia_melody)));
        items.add(new RingtoneItem(R.drawable.about, context.getString(app.ui.R.string.app_about)));
    }

    /**
     * Removes only the first item with this id; an id that is not present leaves the list
     * unchanged. Breaking right after the remove also avoids skipping the element that shifts into
     * index i.
     */
    public void removeItem(int id) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                RingtoneItem item = items.get(i);
                if (item.id == id) {
                    items.remove(i);
                    break;
                }
            }
        }
    }
}
