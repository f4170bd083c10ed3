/*
 * Holds update settings in static fields and, per instance, checks storage and starts updates. The
 * constructor reads the activity's private preferences. On the first run it records whether
 * external storage is writable. On later runs, if that flag is true but storage is no longer
 * writable, it shows a dialog whose button handler ends the process. doUpdate downloads through
 * PlatformUpdateTask when storage is writable and otherwise opens the URL with an ACTION_VIEW
 * intent.
 */
package net.sy599.olupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.sy599.olupdate.task.PlatformUpdateTask;
import net.sy599.olupdate.tools.Utils;
import net.sy599.olupdate.tools.ZDialog;

public class SanGuoEntry implements ZDialog.OnButtonClickListener {

	public interface OnUpdateFinishListener {
		void onUpdateFinished(String updateUrl);
	}

	public static String dataFordor;
	public static String address;
	public static String addressCommon;
	public static String addressPlatform;
	public static int commonVersion;
	public static int platformVersion;
	public static Boolean if30MPatch;

	public SharedPreferences preferences;
	public Activity context;
	public OnUpdateFinishListener listener;

	public SanGuoEntry(Activity context, OnUpdateFinishListener listener) {
		this.context = context;
		this.listener = listener;

		preferences = context.getPreferences(Context.MODE_PRIVATE);
		checkStorage();
	}

	private void checkStorage() {
		if (preferences.contains("external_storage")) {
			if (preferences.getBoolean("external_storage", true)
					&& !Utils.isExternalStorageWritable())
				new ZDialog(context, 0)
						.setText("SD\u5361\u66ab\u6642\u4e0d\u53ef\u7528\uff0c\u8acb\u6aa2\u67e5\u540e\u518d\u4f86\uff01")
						.setButton("\u9000\u51fa")
						.setOnButtonClickListener(this).show();
		} else {
			// Only the first run writes the flag, so a device that started without writable
			// storage is never checked again on later runs.
			preferences.edit()
					.putBoolean("external_storage",
							Utils.isExternalStorageWritable()).commit();
		}
	}

	/**
	 * Storage writability is checked again here, independently of the saved flag.
	 */
	public void doUpdate(String url, int version) {
		if (Utils.isExternalStorageWritable())
			new PlatformUpdateTask(this, version, url).execute();
		else
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(url)));
	}

	/**
	 * Dialog ids 9 and 30 are ignored; every other id, including the 0 used by checkStorage, ends
	 * the process.
	 */
	@Override
	public void onButtonClick(int id, int which) {
		switch (id) {
		case 9:
		case 30:
			break;

		default:
			System.exit(0);
			break;
		}
	}
}
