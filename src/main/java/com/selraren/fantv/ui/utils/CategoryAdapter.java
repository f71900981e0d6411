/*
 * Lists Category items in menu_item rows, each showing the category's menu name in upper case with
 * a font span over the whole text.
 */
package com.selraren.fantv.ui.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selraren.fantv.R;
import com.selraren.fantv.model.Category;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> 
{		
	private final Typeface MENU_TYPE_FACE;

	public CategoryAdapter(Context context, List<Category> objects) {
		super(context, R.layout.menu_item, objects);
		// Loaded once per adapter from the app's assets.
		MENU_TYPE_FACE = Typeface.createFromAsset(context.getAssets(), "fonts/CarlsbergSans-Black.otf");
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter's own row is cast to TextView, so menu_item must be a plain TextView
        // layout; the span then replaces its text.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        Category cat = getItem(position);
        SpannableString s = new SpannableString(cat.getMenuItemName().toUpperCase());     
        s.setSpan(new TypefaceSpan(this.getContext(), "CarlsbergSans-Black"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(s);	
		return tv;
	}
}
