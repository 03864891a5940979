/*
 * Gives FormAsyncTask the five field names for fetching one traffic report, ending with its
 * traffic_id.
 */
package com.dormelio.gema.task;

import android.content.Context;

/**
 * Gets a traffic report with its status history: class, action, user id, token, traffic id.
 */
public class TrafficDetailAsyncTask extends FormAsyncTask {

	public TrafficDetailAsyncTask(Context context) {
		super("class", "action", "user_id", "token", "traffic_id");
	}
}
