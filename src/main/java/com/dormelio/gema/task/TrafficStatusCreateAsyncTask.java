/*
 * Gives FormAsyncTask the six field names for adding a status to a traffic report, keyed by
 * traffic_id and traffic_status_id.
 */
package com.dormelio.gema.task;

import android.content.Context;

/**
 * Adds a status to a traffic report: class, action, user id, token, traffic id, status id.
 */
public class TrafficStatusCreateAsyncTask extends FormAsyncTask {

	public TrafficStatusCreateAsyncTask(Context context) {
		super("class", "action", "user_id", "token", "traffic_id", "traffic_status_id");
	}
}
