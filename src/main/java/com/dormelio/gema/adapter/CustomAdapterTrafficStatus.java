/*
 * Supplies a category's traffic statuses to the icon-and-name spinner. TrafficSpinnerAdapter lays
 * out each row and calls iconURL and name for the status in that row.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.content.res.Resources;

import com.dormelio.gema.model.TrafficStatus;

import java.util.ArrayList;

/**
 * The statuses of a traffic category to pick from, with their icons.
 */
public class CustomAdapterTrafficStatus extends TrafficSpinnerAdapter<TrafficStatus> {

	public CustomAdapterTrafficStatus(Context context, int textViewResourceId, ArrayList<TrafficStatus> items, Resources res) {
		super(context, textViewResourceId, items);
	}

	@Override
	String iconURL(TrafficStatus item) {
		return item.getIconURL();
	}

	@Override
	String name(TrafficStatus item) {
		return item.getName();
	}
}
