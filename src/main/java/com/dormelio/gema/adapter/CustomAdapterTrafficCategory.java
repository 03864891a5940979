/*
 * Supplies traffic categories to the icon-and-name spinner. TrafficSpinnerAdapter builds each row
 * and asks this subclass only for a category's icon URL and name.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.content.res.Resources;

import com.dormelio.gema.model.TrafficCategory;

import java.util.ArrayList;

/**
 * The traffic categories to pick from, with their icons.
 */
public class CustomAdapterTrafficCategory extends TrafficSpinnerAdapter<TrafficCategory> {

	public CustomAdapterTrafficCategory(Context context, int textViewResourceId, ArrayList<TrafficCategory> items, Resources res) {
		super(context, textViewResourceId, items);
	}

	@Override
	String iconURL(TrafficCategory item) {
		return item.getIconURL();
	}

	@Override
	String name(TrafficCategory item) {
		return item.getName();
	}
}
