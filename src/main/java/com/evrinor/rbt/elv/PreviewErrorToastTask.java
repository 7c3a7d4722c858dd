/*
 * Runnable that removes dialog 3 from an Audio288127 and shows a long toast saying track info
 * could not be fetched.
 */
package com.evrinor.rbt.elv;

import android.widget.Toast;

final class PreviewErrorToastTask implements Runnable {
	final Audio288127 activity;
	
	PreviewErrorToastTask(Audio288127 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
