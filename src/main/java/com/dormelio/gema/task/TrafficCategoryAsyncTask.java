/*
 * Gives FormAsyncTask the field names class and action for listing traffic categories.
 */
package com.dormelio.gema.task;

import android.content.Context;

/**
 * Lists the traffic categories: class, action.
 */
public class TrafficCategoryAsyncTask extends FormAsyncTask {

	public TrafficCategoryAsyncTask(Context context) {
		super("class", "action");
	}
}
