/*
 * Posts five text fields through FormAsyncTask. The arguments passed to execute must follow the
 * order of the field names given to super.
 */
package com.dormelio.gema.task;

import android.content.Context;

/**
 * Checks an activation code: class, action, nip, name, code.
 */
public class ActivationAsyncTask extends FormAsyncTask {

	public ActivationAsyncTask(Context context) {
		super("class", "action", "nip", "name", "code");
	}
}
