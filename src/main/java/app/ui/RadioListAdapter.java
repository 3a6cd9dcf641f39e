/*
 * Shows a string array as list rows, each with a label and a radio button. The button is checked
 * only on the row whose position equals selectedIndex, which is set by the constructor and by
 * setSelectedPosition.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class RadioListAdapter extends ArrayAdapter<String> {

	// layout resource id
	int	layoutResId;

	// array of items
	String[] items;
	/**
	 * Position of the checked row; it is compared with each row position in getView.
	 */
	int	selectedIndex;
	
	// android context
	Context	context;

	// constructor
	public RadioListAdapter(Context ctx, int layout_id, String[] _items, int sel_index){
		// No backing array is handed to the superclass, so the overrides below supply every item.
		super(ctx, layout_id);
		
		layoutResId = layout_id;
		context = ctx;
		items = _items;
		selectedIndex = sel_index;
	}

	@Override
	public String getItem(int position) {

		if(items != null && position<items.length){
			return items[position];

		}else{
			return null;
		}
		
	}

	/**
	 * A position at or past the array's length is ignored. No change notification is sent, so
	 * visible rows update only the next time getView runs.
	 */
	public void setSelectedPosition(int pos){
		if(pos<items.length){
			selectedIndex = pos;
		}
	}
	
	@Override
	public int getCount() {
		
		if(items != null){
			return items.length;
			
		}else{
			return 0;
			
		}
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;		
		RadioViewHolder holder = null;
		
		// A recycled row keeps its holder as its tag, so the two findViewById lookups run once for
		// each inflated row.
		if(row == null)
		{	
			// create display item view
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);
			
			// create holder
			holder = new RadioViewHolder();
			holder.label = row.findViewById(R.id.name);
			holder.radio = row.findViewById(R.id.radio);
			
			// set tag holder
			row.setTag(holder);
		}
		else
		{
			// set existing tag holder
			holder = (RadioViewHolder)row.getTag();
		}		

        if( position < items.length)
        {
		    // set content
			holder.label.setText(items[position]);
			// Example: with selectedIndex 2, only the third row is checked.
			holder.radio.setChecked(position == selectedIndex);
		}
				
		return row;
	}

	static class RadioViewHolder
	{
		TextView label;
		RadioButton radio;
	}	
	
}
