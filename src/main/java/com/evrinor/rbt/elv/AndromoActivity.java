package com.evrinor.rbt.elv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The screens' base: the toolbar as action bar, Up to a parent screen, and the hooks the screens
 * fill in.
 */
public abstract class AndromoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the toolbar is looked up by id below.
		setContentView();
		if (isToolbarEnabled()) {
			setActionBar((Toolbar) findViewById(R.id.toolbar));
			// The Up arrow shows only on screens that have a parent or are detail screens.
			if (isParentReachable() || isDetailActivity())
				getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/** Puts the screen's layout in place. */
	protected abstract void setContentView();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The text colour is passed as -1, meaning the toolbar text keeps its own colour.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/** The toolbar's colour and its text colour; -1 is no colour. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** True would have the base colour the status bar. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** The screens Up may go to, first first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** What the screen keeps across a configuration change; it runs on every rotation. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/** The base adds no items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Parents are tried in order, skipping this screen's own class, and the first class
			// that loads is started; CLEAR_TOP drops the screens above an existing instance of it.
			for (String name : getParentClassNamesArray()) {
				if (name.equals(getClass().getName()))
					continue;
				try {
					startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					break;
				} catch (ClassNotFoundException e) {
					// not part of this app; try the next one
				}
			}
			// The screen closes even when no parent could be started.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The screens' receivers hear only this app's broadcasts: from Android 13 (TIRAMISU) a receiver
	 * registered at runtime can say so.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		return super.registerReceiver(receiver, filter);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Tells whether a screen's theme (else the app's) belongs to a theme family, by its name.
	 */
	static class ParentReachability {
		private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

		boolean isReachable(Context context, String themeFamily) {
			// Answers are kept for the life of this object, one per screen class and theme family.
			String key = context.getClass().getName() + "/" + themeFamily;
			Boolean answer = answers.get(key);
			if (answer == null) {
				// An activity theme of 0 means the activity has none of its own, so the app's
				// theme is used.
				int theme = context.getApplicationInfo().theme;
				try {
					ActivityInfo info = context.getPackageManager().getActivityInfo(
							new ComponentName(context, context.getClass()), 0);
					if (info.theme != 0)
						theme = info.theme;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app: the app's theme stands
				}
				// No theme at all answers false; Locale.ROOT keeps the lower-casing the same
				// whatever the device language.
				answer = theme != 0 && context.getResources().getResourceEntryName(theme)
						.toLowerCase(Locale.ROOT).contains(themeFamily.toLowerCase(Locale.ROOT));
				answers.put(key, answer);
			}
			return answer;
		}
	}
}
