/*
 * Helpers for the push service: a persisted random device id, calls to the navigation server, and
 * a device description string. Both server calls go through request, which sends a body only when
 * one is given and returns the whole response as text.
 */
package io.rong.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUtils {

	public static String getDeviceId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("io.rong.push", Context.MODE_PRIVATE);
		String deviceId = preferences.getString("deviceId", null);
		// The id is generated once and stored in the io.rong.push preferences, so it stays the
		// same until app data is cleared.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			preferences.edit().putString("deviceId", deviceId).apply();
		}
		return deviceId;
	}

	public static String getNavigationAddress(String deviceId) throws IOException {
		return request("/navi?deviceId=" + URLEncoder.encode(deviceId, "UTF-8"), null);
	}

	public static String getPhoneInformation(Context context) {
		return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
	}

	public static void NotifyServerPackageUninstalled(String userId, String deviceId, String appKey,
			String packageName) throws IOException, JSONException {
		request("/uninstalled", new JSONObject().put("userId", userId).put("deviceId", deviceId)
				.put("appKey", appKey).put("packageName", packageName).toString());
	}

	// The navigation server's URL is the system property io.rong.push.navigation.
	private static String request(String path, String body) throws IOException {
		// If the property is missing, the URL starts with null, which new URL rejects with
		// MalformedURLException.
		URL url = new URL(System.getProperty("io.rong.push.navigation") + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (body != null) {
				// Setting doOutput makes HttpURLConnection send a POST instead of a GET.
				connection.setDoOutput(true);
				connection.getOutputStream().write(body.getBytes("UTF-8"));
			}
			// The \A delimiter returns the whole stream as one token. An empty response has no
			// token, hence the empty string.
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			connection.disconnect();
		}
	}
}
