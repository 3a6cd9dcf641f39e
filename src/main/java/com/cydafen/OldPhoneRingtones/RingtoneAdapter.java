/*
 * Feeds a list widget from a RingtoneCatalog and overrides getCount and getItem, so the
 * ArrayAdapter's own empty array is not consulted. Each row shows the item's id as an image
 * resource and its title as both label text and accessibility description. Row views are reused
 * through a ViewHolder kept in the view tag.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RingtoneAdapter extends ArrayAdapter {

    Context context;
    int layoutResId;
    RingtoneCatalog list;

    public RingtoneAdapter(Context context, int resource, RingtoneCatalog data) {
        super(context, resource);
        layoutResId = resource;
        this.context = context;
        this.list = data;
    }

    @Override
    public RingtoneCatalog.RingtoneItem getItem(int position) {
        // Returns null for a missing catalog or a position past the end instead of throwing.
        return list != null && position < list.items.size() ? list.items.get(position) : null;
    }

    @Override
    public int getCount() {
        return list != null ? list.items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // Inflates and caches child views only for new rows. Recycled rows get their holder back
        // from the tag.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();
            holder.icon = row.findViewById(R.id.item_icon);
            holder.label = row.findViewById(R.id.item_text);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        // Positions out of range leave the row showing whatever it held before.
        if(position < list.items.size()) {
            holder.icon.setImageResource(list.items.get(position).id);
            holder.label.setText(list.items.get(position).title);
            holder.label.setContentDescription(list.items.get(position).title);
        }
        return row;
    }

    static class ViewHolder
    {
        ImageView icon;
        TextView label;
    }
}
