/*
 * Process-wide push state, created by init and read through getInstance, which returns null before
 * init. It schedules the heartbeat alarm that wakes PushReceiver. It stores the navigation address
 * and the package running the push service in the io.rong.push preferences. It also compares the
 * push versions that installed packages declare as service meta-data. syncVersion snapshots those
 * versions, and validateNeedSyncVersion and getNewestVersion work from that snapshot, so
 * syncVersion must run before getNewestVersion sees other packages.
 */
package io.rong.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;

import io.rong.imlib.model.AppVersion;

import java.util.HashMap;
import java.util.Map;

public class PushContext {

	// Must equal the io.rong.push.version meta-data of PushService in the manifest.
	private static final int PUSH_VERSION_CODE = 1;
	private static PushContext instance;
	private final Context mContext;
	private final SharedPreferences preferences;
	private final AlarmManager alarmManager;
	/**
	 * Versions last captured by syncVersion, keyed by package name. The map is empty until then,
	 * so getNewestVersion returns the current version.
	 */
	private Map<String, Integer> syncedVersions = new HashMap<String, Integer>();

	private PushContext(Context context) {
		mContext = context;
		preferences = context.getSharedPreferences("io.rong.push", Context.MODE_PRIVATE);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public static void init(Context context) {
		instance = new PushContext(context.getApplicationContext());
	}

	public static PushContext getInstance() {
		return instance;
	}

	/**
	 * The elapsed-realtime wakeup alarm fires even while the device sleeps. set replaces any
	 * pending heartbeat, because heartbeatIntent yields an equal PendingIntent each time.
	 */
	public void startNextHeartbeat(long delay) {
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, heartbeatIntent());
	}

	public void cancelHeartbeat() {
		alarmManager.cancel(heartbeatIntent());
	}

	/**
	 * Action, component and request code are the same on every call, so set and cancel match the
	 * same alarm.
	 */
	private PendingIntent heartbeatIntent() {
		Intent intent = new Intent("io.rong.push.HeartBeat").setClass(mContext, PushReceiver.class);
		return PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void saveNavigationInfo(String ip, long time) {
		preferences.edit().putString("navigationIP", ip).putLong("navigationTime", time).apply();
	}

	public String getNavigationIP() {
		return preferences.getString("navigationIP", null);
	}

	public long getNavigationTime() {
		return preferences.getLong("navigationTime", 0);
	}

	public boolean hasNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo() != null;
	}

	public boolean isPackageUninstalled(String packageName) {
		try {
			mContext.getPackageManager().getPackageInfo(packageName, 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	public AppVersion getCurrentVersion() {
		return new AppVersion(mContext.getPackageName(), PUSH_VERSION_CODE);
	}

	/**
	 * Maps every package with a service for the Connect action to its io.rong.push.version
	 * meta-data. A missing bundle or a missing key both give 0.
	 */
	private Map<String, Integer> loadVersions() {
		Map<String, Integer> versions = new HashMap<String, Integer>();
		for (ResolveInfo info : mContext.getPackageManager().queryIntentServices(
				new Intent("io.rong.push.Connect"), PackageManager.GET_META_DATA)) {
			Bundle metaData = info.serviceInfo.metaData;
			versions.put(info.serviceInfo.packageName, metaData == null ? 0 : metaData.getInt("io.rong.push.version"));
		}
		return versions;
	}

	public boolean validateNeedSyncVersion() {
		// Uses map equality, so an added package, a removed package or a changed code all count as
		// a change.
		return !loadVersions().equals(syncedVersions);
	}

	public void syncVersion() {
		syncedVersions = loadVersions();
	}

	/**
	 * Starts from this package and switches only on a strictly higher code, so a tie keeps the
	 * current package; with current 1 and synced {a:1, b:2}, the result is b at 2.
	 */
	public AppVersion getNewestVersion() {
		AppVersion newest = getCurrentVersion();
		for (Map.Entry<String, Integer> version : syncedVersions.entrySet()) {
			if (version.getValue() > newest.getPushVersionCode()) {
				newest = new AppVersion(version.getKey(), version.getValue());
			}
		}
		return newest;
	}

	public boolean isNewestVersion() {
		return getNewestVersion().getPushVersionCode() <= PUSH_VERSION_CODE;
	}

	public void sendConnectCommand(Context context, String appId) {
		context.startService(new Intent("io.rong.push.Connect").setClassName(appId, PushService.class.getName()));
		preferences.edit().putString("runningPushService", appId).apply();
	}

	/**
	 * Returns null when nothing was recorded or the recorded package no longer declares the
	 * Connect service.
	 */
	public AppVersion getRunningPushServiceVersion() {
		String appId = preferences.getString("runningPushService", null);
		Integer code = loadVersions().get(appId);
		return code == null ? null : new AppVersion(appId, code);
	}
}
