/*
 * Sends the key in one POST on a thread that the constructor starts, so creating the object is all
 * that is needed to send. The network work runs off the main thread, and the result is then posted
 * to the main looper, where the key is stored, the preference summary updated and the dialog
 * shown.
 */
package de.velnelix.gcodesimulator;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a license key to the license server at R.string.contacturl. The key is stored in the
 * preference only when the server answers "OK"; the answer or the error is shown.
 */
public class WebAccess implements Runnable {

	private final String key;

	private final Context ctx;

	private final Preference pref;

	public WebAccess(String key, Context ctx, Preference pref) {
		this.key = key;
		this.ctx = ctx;
		this.pref = pref;
		// Every field is assigned before start, so the worker sees them all; each object sends
		// exactly once.
		new Thread(this, "WebAccess").start();
	}

	public void run() {
		String msg;
		boolean accepted = false;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(ctx.getString(R.string.contacturl))
					.openConnection();
			// A slow server raises an IOException after 10 s, which ends up as the error message.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// With output on, HttpURLConnection sends a POST; the key is URL-encoded, so "a b&c"
			// goes out as "a+b%26c".
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(("key=" + URLEncoder.encode(key, "UTF-8")).getBytes("UTF-8"));
			out.close();
			int code = con.getResponseCode();
			// For codes from 400 up the body is on the error stream, and getInputStream would
			// throw instead.
			String answer = read(code < 400 ? con.getInputStream() : con.getErrorStream()).trim();
			// Both checks must pass: a 200 answer of "ok" or "OK!" is rejected and shown as the
			// server's response.
			accepted = code == HttpURLConnection.HTTP_OK && answer.equals("OK");
			msg = accepted ? ctx.getString(R.string.contactlicsuc) : ctx.getString(R.string.contactlicresp,
					answer);
		} catch (IOException e) {
			msg = ctx.getString(R.string.contactlicerr, e.toString());
		}
		final String shown = msg;
		final boolean store = accepted;
		// Updating the preference summary and showing a dialog are UI work, so they run on the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (store) {
					Settings.updatePref(ctx, Settings.PREF_LIC, key);
					pref.setSummary(key);
				}
				new AlertDialog.Builder(ctx).setTitle(R.string.contactlic).setMessage(shown)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// getErrorStream can return null when there is no body, which gives an empty answer here.
		if (in != null) {
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			in.close();
		}
		return buf.toString("UTF-8");
	}
}
