/*
 * Shows the languages of a DefaultLanguages object as list rows, each with a flag image, a
 * language name and a radio button. The button is checked only on the row whose position equals
 * the object's selectedItem. getCount and getItem read the shared langList directly, so the rows
 * follow that list's order and size.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.medio.myutilities.LanguagesBase;

public class LanguageListAdapter extends ArrayAdapter<LanguagesBase.language> {
		
	// resource id of the layout
	int	layoutResId;

	// object with list of languages
	DefaultLanguages languages;
	
	// context of the adapter
	Context	context;

	// constructor
	public LanguageListAdapter(Context ctx, int layout_id, DefaultLanguages _languages){
		// No backing array is handed to the superclass, and items come only through the getItem
		// and getCount overrides.
		super(ctx, layout_id);
		
		layoutResId = layout_id;
		context = ctx;
		languages = _languages;
	}

	@Override
	public LanguagesBase.language getItem(int position) {

		// A position at or past the end returns null instead of throwing.
		if(languages != null && position<languages.langList.size()){
			return languages.langList.get(position);

		}else{
			return null;
		}
		
	}

	@Override
	public int getCount() {
		
		// Without a languages object the list shows no rows.
		if(languages != null){
			return languages.langList.size();
			
		}else{
			return 0;
			
		}
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;		
		LanguageViewHolder holder = null;
		
		// A recycled row keeps its holder as its tag, so findViewById runs only once for each
		// inflated row.
		if(row == null)
		{	
			// inflater view from layout
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);

			// create custom holder
			holder = new LanguageViewHolder();
			holder.flag = row.findViewById(R.id.flag);
			holder.name = row.findViewById(R.id.text);
			holder.radio = row.findViewById(R.id.language_radio);

			// set as view's tag
			row.setTag(holder);
		}
		else
		{
			// get view tag
			holder = (LanguageViewHolder)row.getTag();
		}		

        // Unlike getCount, this check does not guard against a null languages object.
        if( position < languages.langList.size())
        {
		    // set content
			holder.flag.setImageResource(languages.langList.get(position).langListItemImage);
			// The text is the language name shown in the device's default locale, so "de" might
			// appear as "German" or as "Deutsch".
			holder.name.setText(languages.langList.get(position).langListLocale.getDisplayLanguage());
			// With selectedItem set to 0, only the first row is checked.
			holder.radio.setChecked(languages.selectedItem == position);
		}
				
		return row;
	}

	static class LanguageViewHolder
	{
		ImageView	flag;
		TextView 	name;
		RadioButton radio;
	}	
	
}
