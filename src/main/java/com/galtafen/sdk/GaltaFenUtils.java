package com.galtafen.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Static helpers shared by the agent, its activities and its threads: the
 * device id, HTTP, the offers and popup URLs, the network state, hashing and
 * message dialogs.
 * 
 */
/* package */final class GaltaFenUtils {

	private static final String TAG = GaltaFenConfig.LOG_TAG;

	private GaltaFenUtils() {
	}

	/**
	 * Returns the device id kept in the SDK's preferences; on first use it is
	 * taken from ANDROID_ID (a random UUID where there is none) and stored.
	 */
	/* package */static String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
		String id = prefs.getString(GaltaFenConfig.PREFS_DEVICE_ID, null);
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null) {
				id = UUID.randomUUID().toString();
			}
			prefs.edit().putString(GaltaFenConfig.PREFS_DEVICE_ID, id).commit();
		}
		return id;
	}

	/**
	 * GETs the URL and returns the response body.
	 * 
	 * @param checkConnection
	 *            - whether to check the network connection first
	 * @throws IOException
	 *             when there is no connection, the request fails or the status
	 *             is not 2xx
	 */
	/* package */static String executeHttpGet(Context context, String url, boolean verbose, boolean checkConnection)
			throws IOException {
		if (checkConnection && !checkInternetAccess(context)) {
			throw new IOException("No internet connection");
		}
		if (verbose)
			Log.v(TAG, "GET " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			if (verbose)
				Log.v(TAG, "HTTP " + status + ", " + body.size() + " bytes");
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/* package */static String generateOffersUrl(Context context, String appId, String clientId, String itemId,
			String uuid, String customParams) {
		StringBuilder url = new StringBuilder(GaltaFenConfig.OFFERS_URL_PREFIX.get());
		appendParam(url, "app_id", appId);
		appendParam(url, "client_id", clientId);
		if (itemId != null) {
			appendParam(url, "item_id", itemId);
		}
		appendParam(url, "uuid", uuid);
		appendParam(url, "sdk", GaltaFenAgent.getSdkVersion());

		// we add custom parameters to URL
		if (customParams != null && customParams.length() > 0) {
			url.append(customParams);
			if (!customParams.endsWith("&"))
				url.append('&');
		}
		return url.toString();
	}

	/* package */static String generatePopupOfferUrl(Context context, String appId, String clientId, String itemId,
			String uuid, String customParams, GaltaFenAgent.PopupType type) {
		StringBuilder url = new StringBuilder(generateOffersUrl(context, appId, clientId, itemId, uuid, customParams));
		appendParam(url, "style", type.style);
		appendParam(url, "focus_category", String.valueOf(type.focusCategory));
		return url.toString();
	}

	/* package */static String generateOffersCountUrl(Context context, String appId, String clientId, String itemId,
			String uuid, String customParams) {
		return generateOffersUrl(context, appId, clientId, itemId, uuid, customParams) + "count=1&";
	}

	/* package */static String generatePopupCountUrl(Context context, String appId, String clientId, String itemId,
			String uuid, String customParams, GaltaFenAgent.PopupType type) {
		return generatePopupOfferUrl(context, appId, clientId, itemId, uuid, customParams, type) + "count=1&";
	}

	private static void appendParam(StringBuilder url, String name, String value) {
		try {
			url.append(name).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/* package */static boolean checkInternetAccess(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/* package */static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? "None" : info.getTypeName();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of the input.
	 */
	/* package */static String md5(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/* package */static void showMessageDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", onOk).show();
	}

	/**
	 * Shows the message with an OK button that only dismisses the dialog.
	 */
	/* package */static void showMessageDialog(Context context, String title, String message) {
		showMessageDialog(context, title, message, null);
	}
}
