/*
 * Gives FormAsyncTask the eight field names of a traffic report post, in order, ending with the
 * location's longitude and lattitude.
 */
package com.dormelio.gema.task;

import android.content.Context;

/**
 * Posts a traffic report: class, action, user id, token, category id, status id, longitude,
 * lattitude.
 */
public class TrafficCreateAsyncTask extends FormAsyncTask {

	public TrafficCreateAsyncTask(Context context) {
		super("class", "action", "user_id", "token", "traffic_cat_id", "traffic_status_id", "longitude", "lattitude");
	}
}
