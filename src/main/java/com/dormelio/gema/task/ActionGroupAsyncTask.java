/*
 * Sends a group join or leave as five form fields through FormAsyncTask. The arguments passed to
 * execute must follow the order of the field names.
 */
package com.dormelio.gema.task;

import android.content.Context;

/**
 * Joins or leaves a group: class, action ("join" or "leave"), user_id, token, group_id.
 */
public class ActionGroupAsyncTask extends FormAsyncTask {

	public ActionGroupAsyncTask(Context context) {
		super("class", "action", "user_id", "token", "group_id");
	}
}
