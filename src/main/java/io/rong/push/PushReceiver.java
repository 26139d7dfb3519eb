/*
 * Keeps the device awake for each broadcast. onReceive takes a partial wake lock with a 60-second
 * timeout, stores it under a fresh id, and starts PushService with the same action plus that id.
 * completeWakefulIntent releases and forgets the lock named by an intent's id. An intent without
 * the extra reads id 0, which is never assigned because nextId starts at 1, so nothing is
 * released.
 */
package io.rong.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public class PushReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "io.rong.push.wakeLockId";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		synchronized (wakeLocks) {
			int id = nextId++;
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushReceiver:" + id);
			// Not reference counted, so one release frees the lock.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(60 * 1000);
			wakeLocks.put(id, wakeLock);
			context.startService(new Intent(intent.getAction()).setClass(context, PushService.class)
					.putExtra(EXTRA_WAKE_LOCK_ID, id));
		}
	}

	public static void completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock != null) {
				wakeLock.release();
				wakeLocks.remove(id);
			}
		}
	}
}
