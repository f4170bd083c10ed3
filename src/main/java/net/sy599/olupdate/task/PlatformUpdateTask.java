/*
 * Downloads an APK from a URL into the external cache directory with resumable HTTP range
 * requests, shows progress, and installs the result. The constructor picks the resume offset by
 * comparing the version saved in preferences with the new one. doInBackground streams bytes into
 * the file from that offset and returns 0 on success, -1 on a bad response or exception, -2
 * without network, and -3 when stopped. onPostExecute installs and exits on success, or offers
 * retry dialogs. The stop flag is shared between the button handler on the UI thread and the
 * background loop.
 */
package net.sy599.olupdate.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sy599.olupdate.SanGuoEntry;
import net.sy599.olupdate.tools.Utils;
import net.sy599.olupdate.tools.ZDialog;
import net.sy599.olupdate.tools.ZLog;
import net.sy599.olupdate.tools.ZProgressDialog;

public class PlatformUpdateTask extends AsyncTask<Void, Boolean, Integer>
		implements DialogInterface.OnCancelListener, ZDialog.OnButtonClickListener {

	private SanGuoEntry entry;
	private int newVersion;
	private String updateUrl;
	private ZProgressDialog progressDialog;
	private long totalLength, downloadedLength;
	private File downloadFile;

	public PlatformUpdateTask(SanGuoEntry entry, int version, String url) {
		this.entry = entry;
		this.newVersion = version;
		this.updateUrl = url;

		progressDialog = new ZProgressDialog(entry.context, null);
		progressDialog.setMessage("正在更新版本…");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(this);
		progressDialog.setIndeterminate(true);

		downloadFile = new File(entry.context.getExternalCacheDir(),
				"syguaji.apk");
		// Same version as the saved download, so it resumes but re-requests the last 1024 bytes: a
		// 5000-byte file resumes from 3976, while a file under 1024 bytes resumes at its own
		// length.
		if (entry.preferences.getInt("downloading_platform_version", 0) == newVersion) {
			if (downloadFile.exists()) {
				downloadedLength = downloadFile.length();
				if (downloadedLength >= 1024)
					downloadedLength -= 1024;
			}
		} else {
			// A different version discards any partial file and saves the new version, so a later
			// run of this version can resume.
			if (downloadFile.exists())
				downloadFile.delete();
			entry.preferences.edit().putInt("downloading_platform_version", newVersion).commit();
		}
	}

	@Override
	protected void onPreExecute() {
		ZLog.i(getClass(),"正在更新新版本…");
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (Utils.isNetworkAvailable(entry.context)) {
			HttpURLConnection connection = null;
			RandomAccessFile file = null;
			InputStream is = null;

			try {
				URL url = new URL(updateUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setRequestMethod("GET");
				// Open-ended range from the resume offset; an offset of 0 asks for the whole file.
				connection.setRequestProperty("Range", "bytes="
						+ downloadedLength + "-");
				connection.connect();

				int code = connection.getResponseCode();
				// A server that ignores the range sends the whole file from its start.
				if (code == HttpURLConnection.HTTP_OK)
					downloadedLength = 0;
				if (code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_OK) {
					// A 206 body holds only the remaining bytes, so the offset is added back:
					// offset 3976 plus 6024 remaining gives 10000.
					totalLength = downloadedLength + connection.getContentLength();
					publishProgress(true);

					// "rwd" writes content synchronously; seeking to the offset overwrites the
					// re-requested bytes in place.
					file = new RandomAccessFile(downloadFile, "rwd");
					file.seek(downloadedLength);

					is = connection.getInputStream();
					byte[] tmp = new byte[4096];
					int len;
					while (true) {
						len = is.read(tmp);
						if (len != -1) {
							file.write(tmp, 0, len);
							downloadedLength += len;
							publishProgress(false);
							// stop is checked only after a chunk is written, so a stop takes
							// effect after the current read and write finish.
							if (stop)
								return -3;
						} else {
							break;
						}
					}

					return 0;
				}
			} catch (Exception e) {
				ZLog.e(getClass(),e);
			} finally {
				try {
					if (is != null)
						is.close();
					if (file != null)
						file.close();
					if (connection != null)
						connection.disconnect();
				} catch (Exception e) {
					ZLog.e(getClass(),e);
				}
			}

			// Reached for any response code other than 200 or 206 and after any exception.
			return -1;
		}

		return -2;
	}

	private boolean stop;

	@Override
	protected void onProgressUpdate(Boolean... values) {
		// The first call (true) leaves indeterminate mode. Before Honeycomb, max and progress are
		// in kilobytes; from Honeycomb on, each later call sets the raw byte counts. The int cast
		// happens before the division by 1024.
		if (values[0]) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setMax(100);
			} else {
				progressDialog.setMax((int) totalLength / 1024);
			}

			progressDialog.setIndeterminate(false);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setMax((int) totalLength);
				progressDialog.setProgress((int) downloadedLength);
			} else {
				progressDialog.setProgress((int) downloadedLength / 1024);
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		progressDialog.dismiss();

		// -3 matches no case, so a stopped download only dismisses the progress dialog.
		switch (result) {
		case -1:
			new ZDialog(entry.context, -1)
					.setText("\u66f4\u65b0\u7248\u672c\u5931\u6557\uff0c\u8bf7\u91cd\u9023\uff01")
					.setButton("\u91cd\u9023", "\u9000\u51fa")
					.setOnButtonClickListener(this).show();
			break;

		case -2:
			new ZDialog(entry.context, -1)
					.setText("\u9023\u63a5\u5931\u6557\uff0c\u8acb\u6aa2\u67e5\u7db2\u7d61\u540e\u91cd\u9023\uff01")
					.setButton("\u91cd\u9023", "\u9000\u51fa")
					.setOnButtonClickListener(this).show();
			break;

		case 0:
			// Success hands the file to the installer and then ends the process.
			Utils.installApp(entry.context, downloadFile);
			System.exit(0);
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface di) {
		// Cancelling the progress dialog asks for confirmation with dialog id 0, unlike the
		// failure dialogs, which use -1.
		new ZDialog(entry.context, 0)
				.setText("\u78ba\u5b9a\u53d6\u6d88\u66f4\u65b0\u55ce\uff1f\uff08\u4e0b\u6b21\u767b\u9304\u6642\u6703\u7e7c\u7e8c\u7576\u524d\u66f4\u65b0\u9032\u5ea6\uff09")
				.setButton("\u7e7c\u7e8c", "\u9000\u51fa")
				.setOnButtonClickListener(this).show();
	}

	@Override
	public void onButtonClick(int id, int which) {
		// On the positive button, a negative id (a failure dialog) starts a fresh task with the
		// same version and URL, while id 0 reshows progress. Any other button sets stop and exits.
		if (which == DialogInterface.BUTTON_POSITIVE)
			if (id < 0)
				new PlatformUpdateTask(entry, newVersion, updateUrl).execute();
			else
				progressDialog.show();
		else {
			stop = true;
			System.exit(0);
		}
	}
}
