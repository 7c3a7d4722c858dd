/*
 * Runnable that removes dialog 3 from an Audio288125 and shows a long toast saying track info
 * could not be fetched.
 */
package com.evrinor.rbt.elv;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
	final Audio288125 activity;
	
	ErrorToastTask(Audio288125 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
