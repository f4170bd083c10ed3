/*
 * Sends one JSON object as the body of an HTTP POST and returns the response body decoded with the
 * given charset. Connect and read each time out after ten seconds, and the finally block
 * disconnects on every exit, thrown or returned.
 */
package net.sy599.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a JSON body and returns the answer; an answer other than 2xx throws.
 */
public class NetTool {
	public String sendPostJsonRequest(String url, JSONObject json, String charset) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
			OutputStream out = connection.getOutputStream();
			out.write(json.toString().getBytes(charset));
			out.close();
			int code = connection.getResponseCode();
			// Integer division keeps only the hundreds digit, so 200 to 299 pass and, say, 304 or
			// 500 throw before any body is read.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " from " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int len; (len = in.read(buffer)) != -1;)
				body.write(buffer, 0, len);
			in.close();
			return body.toString(charset);
		} finally {
			connection.disconnect();
		}
	}
}
