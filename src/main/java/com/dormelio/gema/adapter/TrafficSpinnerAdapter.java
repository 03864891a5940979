/*
 * Base adapter for the traffic spinners. getView reuses or inflates a spinner_item_traffic row,
 * sets its text to name(item) and passes the icon URL and ImageView to ImageLoader. The dropdown
 * uses the same row. Subclasses only supply the two accessors.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelio.gema.R;
import com.dormelio.gema.util.ImageLoader;

import java.util.List;

/**
 * A spinner of the traffic screens: each row, shown or dropped down, is an item's icon and name.
 */
abstract class TrafficSpinnerAdapter<T> extends ArrayAdapter<T> {

	private ImageLoader imageLoader;

	TrafficSpinnerAdapter(Context context, int textViewResourceId, List<T> items) {
		super(context, textViewResourceId, items);
		// One loader per adapter serves the icons of every row.
		imageLoader = new ImageLoader(context);
	}

	abstract String iconURL(T item);

	abstract String name(T item);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// A row is inflated only when none is passed in for reuse. Passing false leaves it
			// unattached, because the spinner adds the row to the parent itself.
			row = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_traffic, parent, false);
		}
		T item = getItem(position);
		imageLoader.DisplayImage(iconURL(item), (ImageView) row.findViewById(R.id.spinnerIcon));
		((TextView) row.findViewById(R.id.spinnerName)).setText(name(item));
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
