/*
 * Lists PetCategory items by name for a spinner, using the item layout for the closed view and a
 * separately settable layout for the dropdown rows. Both layouts need a TextView with id
 * android.R.id.text1. getItemId returns each category's own id instead of its position, and
 * hasStableIds reports those ids as stable.
 */
package br.com.pellevik.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.pellevik.content.model.PetCategory;

import java.util.List;

public class PetCategoryAdapter extends ArrayAdapter<PetCategory> {

	private int dropDownViewResourceId;
	private LayoutInflater inflater;
	private int resourceId;
	
	public PetCategoryAdapter(Context context, int textViewResourceId,
			List<PetCategory> objects) {
		super(context, textViewResourceId, objects);
		
		resourceId = textViewResourceId;
		// Until setDropDownViewResource is called, dropdown rows use the same layout as the closed
		// view.
		dropDownViewResourceId = textViewResourceId;
        inflater = (LayoutInflater) context.getSystemService(
        		Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		PetCategory item = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(dropDownViewResourceId, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(item.name);
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// The id comes from the category itself, so it stays the same if the list order changes.
		return getItem(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PetCategory item = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(resourceId, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(item.name);
		return convertView;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		// Kept in step with the superclass because getDropDownView reads only this field.
		dropDownViewResourceId = resource;
	}
}
