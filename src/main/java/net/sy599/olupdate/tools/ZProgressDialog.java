/*
 * A progress dialog with a caller-given title and a horizontal bar instead of a spinner.
 */
package net.sy599.olupdate.tools;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The update's progress bar.
 */
public class ZProgressDialog extends ProgressDialog {
	public ZProgressDialog(Context context, CharSequence title) {
		super(context);
		setTitle(title);
		setProgressStyle(STYLE_HORIZONTAL);
	}
}
