/*
 * Offers the report kinds lost, found, donation and reproduction as a fixed list. Each Report
 * pairs a Pet constant with its localized label. The constructor adds them in that order, both
 * views show the label in android.R.id.text1, and getItemId returns the Pet constant so a
 * selection maps back to its report kind.
 */
package br.com.pellevik.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.content.model.Pet;

import java.io.Serializable;

public class ReportAdapter extends ArrayAdapter<ReportAdapter.Report> {

	private int dropDownViewResourceId;
	private LayoutInflater inflater;
	private int resourceId;
	
	public ReportAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		
		// The order of these adds is the display order, so position 0 is always the lost report.
		add(new Report(Pet.REPORT_LOST, context.getString(R.string.Lost)));
		add(new Report(Pet.REPORT_FOUND, context.getString(R.string.Found)));
		add(new Report(Pet.REPORT_DONATION, context.getString(R.string.Donation)));
		add(new Report(Pet.REPORT_REPRODUCTION, context.getString(R.string.Reproduction)));
		
		resourceId = textViewResourceId;
		dropDownViewResourceId = textViewResourceId;
        inflater = (LayoutInflater) context.getSystemService(
        		Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Report item = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(dropDownViewResourceId, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(item.name);
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// Returns the Pet report constant rather than the position, which is what hasStableIds
		// relies on.
		return getItem(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Report item = getItem(position);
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
		// getDropDownView inflates from this field, so it must track the superclass setting.
		dropDownViewResourceId = resource;
	}
	
	/**
	 * Serializable id and label pair whose equality, hashing and ordering use only the id, so two
	 * Reports with the same id and different labels are equal.
	 */
	public static class Report implements Comparable<Report>, Serializable {
		
		private static final long serialVersionUID = -4927080098670500033L;
		
		public int id;
		public String name;
		
		public Report(int id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Report other = (Report) obj;
			if (id != other.id) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Depends only on id to stay consistent with equals; for example id 2 hashes to 33.
			return id + 31;
		}

		@Override
		public int compareTo(Report another) {
			// Orders by ascending id, ignoring the label.
			return Integer.valueOf(id).compareTo(Integer.valueOf(another.id));
		}
	}
}
