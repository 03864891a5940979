/*
 * Gives FormAsyncTask the three field names for listing the statuses of one traffic category.
 */
package com.dormelio.gema.task;

import android.content.Context;

/**
 * Lists the statuses of a traffic category: class, action, category id.
 */
public class TrafficStatusAsyncTask extends FormAsyncTask {

	public TrafficStatusAsyncTask(Context context) {
		super("class", "action", "traffic_cat_id");
	}
}
