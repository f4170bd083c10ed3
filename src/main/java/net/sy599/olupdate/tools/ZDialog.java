/*
 * Builds a non-cancelable alert through chained setters and sends both buttons to this object's
 * onClick. onClick forwards the button and the id given at construction to one listener, so a
 * single listener can tell several dialogs apart.
 */
package net.sy599.olupdate.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A message with up to two buttons, the first positive and the second negative; a click is
 * reported with the dialog's id.
 */
public class ZDialog implements DialogInterface.OnClickListener {

	public interface OnButtonClickListener {
		void onButtonClick(int id, int which);
	}

	private final int id;
	private final AlertDialog.Builder builder;
	private OnButtonClickListener listener;

	public ZDialog(Activity context, int id) {
		this.id = id;
		builder = new AlertDialog.Builder(context).setCancelable(false);
	}

	public ZDialog setText(String text) {
		builder.setMessage(text);
		return this;
	}

	/**
	 * The first name is required, and an empty array throws; a third or later name is ignored.
	 */
	public ZDialog setButton(String... names) {
		builder.setPositiveButton(names[0], this);
		if (names.length > 1)
			builder.setNegativeButton(names[1], this);
		return this;
	}

	public ZDialog setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
		return this;
	}

	public void show() {
		builder.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listener != null)
			listener.onButtonClick(id, which);
	}
}
