package com.evrinor.rbt.elv;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and says on the main thread whether all of them went.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean allDeleted = true;
		for (String path : paths)
			allDeleted &= new File(path).delete();
		return allDeleted;
	}

	@Override
	protected void onPostExecute(Boolean allDeleted) {
		callback.onResult(allDeleted);
	}
}
