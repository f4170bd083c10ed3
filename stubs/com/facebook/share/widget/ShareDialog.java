// Stand-in for the Facebook SDK's share dialog: it hands the link, its title and description to
// the share screen.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	public static final String ACTION_SHARE = "com.facebook.SHARE";
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return ShareLinkContent.class.equals(contentType);
	}

	public void show(ShareLinkContent content) {
		Intent intent = new Intent(ACTION_SHARE);
		intent.putExtra(Intent.EXTRA_TITLE, content.getContentTitle());
		intent.putExtra(Intent.EXTRA_TEXT, content.getContentDescription());
		intent.setData(content.getContentUrl());
		activity.startActivity(intent);
	}
}
