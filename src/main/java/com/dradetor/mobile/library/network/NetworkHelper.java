/*
 * Each public call makes one blocking request and returns a TaskReturn; the four calls differ only
 * in the two flags they pass to request. request turns any IOException into code -1 carrying the
 * exception text. send builds the address, sets the headers, writes the body for a post and reads
 * the answer.
 */
package com.dradetor.mobile.library.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls for the helpers' worker threads. get sends the form parameters in the query
 * string, post in a form-encoded body. get302 and postAndGet302 do not follow a redirect: a 302
 * comes back with its Location as the message. A site that cannot be reached answers with code -1,
 * so the callers report it as a network problem.
 */
public class NetworkHelper {
	public static TaskReturn get(TaskParams params) {
		return request(params, false, true);
	}

	public static TaskReturn get302(TaskParams params) {
		return request(params, false, false);
	}

	public static TaskReturn post(TaskParams params) {
		return request(params, true, true);
	}

	public static TaskReturn postAndGet302(TaskParams params) {
		return request(params, true, false);
	}

	private static TaskReturn request(TaskParams params, boolean isPost, boolean followRedirects) {
		try {
			return send(params, isPost, followRedirects);
		} catch (IOException e) {
			return new TaskReturn(-1, e.toString(), null, params.getTag());
		}
	}

	private static TaskReturn send(TaskParams params, boolean isPost, boolean followRedirects) throws IOException {
		String form = encode(params.getParams());
		String address = params.getUrlString();
		if (!isPost && form.length() > 0) {
			address += (address.indexOf('?') < 0 ? "?" : (address.endsWith("&") ? "" : "&")) + form;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setInstanceFollowRedirects(followRedirects);
		// A timeout throws an IOException, so it comes back as code -1, just like a site that
		// cannot be reached.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		for (Map.Entry<String, String> entry : params.getHeader().entrySet()) {
			if (entry.getValue() != null) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		try {
			if (isPost) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Set after the header loop, so it replaces any Content-Type a caller put in the
				// headers.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			int code = connection.getResponseCode();
			String message;
			// Only a 302 is turned into its Location; for any other status the body is read.
			if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
				message = connection.getHeaderField("Location");
			} else {
				// A status of 400 or more has its body in the error stream, which can be null;
				// read returns an empty string in that case.
				message = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
			}
			// When several Set-Cookie headers come back, getHeaderField returns only the last one.
			return new TaskReturn(code, message, connection.getHeaderField("Set-Cookie"), params.getTag());
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(Map<String, String> form) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Parameters follow HashMap order, and a null value is sent as an empty one: {a=null}
			// gives "a=".
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		}
	}
}
