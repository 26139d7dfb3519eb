/*
 * Keeps a push connection alive in the background. Intents with the Connect, HeartBeat and
 * Disconnect actions come in through onStartCommand, are queued on a handler bound to a dedicated
 * HandlerThread, and are passed one at a time to PushHandler. PushHandler finds a server address,
 * either fetched from navigation or reused from PushContext for up to two hours, and opens a
 * PushClient. Each heartbeat sends a ping guarded by a 30 s reconnect runnable, which a ping
 * response cancels. Incoming published messages are parsed from JSON into a Bundle and rebroadcast
 * to the package the message names; onCreate must run before any intent is handled.
 */
package io.rong.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import io.rong.common.RLog;
import io.rong.imlib.model.AppVersion;
import io.rong.notification.PushNotificationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	private static final String TAG = "PushService";
	private volatile ServiceHandler mServiceHandler;
	private volatile Looper mServiceLooper;
	/**
	 * Static so the static runnable can reach it; each onCreate replaces it with a handler bound
	 * to the new service instance.
	 */
	private static PushHandler mPushHandler;
	private Map<String, Integer> appIdNotificationIdMapping;


	@Override
	public void onStart(Intent intent, int startId) {
		// Moves the work onto the HandlerThread built in onCreate, so intents run in order and off
		// the main thread; arg1 carries the startId.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so a pending Connect or HeartBeat is retried.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is driven only by start intents.
		return null;
	}

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent) msg.obj);
		}
	}

	protected void onHandleIntent(Intent intent) {
		// An intent without an action is ignored and is not passed to completeWakefulIntent.
		if(intent == null || intent.getAction() == null){
			return;
		}
		// Connects only when no running push service version is recorded, or when the running
		// version code is lower than this one's. For example, running 2 against current 3
		// connects, while 3 against 3 only completes the intent. If PushContext has no instance,
		// both tests fail and the intent is just completed.
		if (intent.getAction().equals("io.rong.push.Connect")) {
			if (PushContext.getInstance() != null
					&& PushContext.getInstance().getRunningPushServiceVersion() == null) {
				RLog.i(this, "CONNECT_CHECK", "getRunningPushServiceVersion null");
				mPushHandler.connect(intent);
			} else if (PushContext.getInstance() != null
					&& PushContext.getInstance().getRunningPushServiceVersion().getPushVersionCode() < PushContext
					.getInstance().getCurrentVersion().getPushVersionCode()) {
				RLog.i(this, "CONNECT_CHECK",
						PushContext.getInstance().getCurrentVersion().getPushVersionCode() + ":"
								+ PushContext.getInstance().getRunningPushServiceVersion()
								.getPushVersionCode());
				mPushHandler.connect(intent);
			} else {
				PushReceiver.completeWakefulIntent(intent);
			}
		} else if (intent.getAction().equals("io.rong.push.HeartBeat")) {
			mPushHandler.heartbeat(intent);
		} else if (intent.getAction().equals("io.rong.push.Disconnect")) {
			mPushHandler.disConnect(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		RLog.i(PushService.class, TAG, "PushService OnCreate");
		Log.i(TAG, "PushService OnCreate");

		// Each onCreate builds a new PushHandler, so connection state starts with
		// isClientConnected false.
		mPushHandler = new PushHandler(this);

		// PushContext and the notification manager are set up once per process; later service
		// restarts reuse the existing instance.
		if(PushContext.getInstance() == null){
			PushContext.init(this);
			PushNotificationManager.init(this);
		}

		appIdNotificationIdMapping = new HashMap<String, Integer>();

		// A single thread means connect, heartbeat and disconnect never overlap for intents,
		// although the runnable also runs on this looper.
		HandlerThread thread = new HandlerThread("IntentService[PushService]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onDestroy() {
		RLog.d(this, TAG, " !!!!!!! Service is destroyed!!!!!");
		if (mPushHandler != null) {
			// Passed null because no wakeful intent belongs to this teardown.
			mPushHandler.disConnect(null);
		}

		// Quitting the looper drops queued messages, including a pending reconnect runnable.
		mServiceLooper.quit();
		PushContext.getInstance().cancelHeartbeat();
		super.onDestroy();
	}

	/**
	 * Runs 30 s after each ping unless PINGRESP removes it. If it runs, the connection is
	 * rebuilt with no intent to complete.
	 */
	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			RLog.i(this, "runnable", "no PINGRESP received. connect again!!!");
			mPushHandler.disConnect(null);
			PushContext.getInstance().cancelHeartbeat();
			mPushHandler.connect(null);
		}
	};

	private final class PushHandler {

		public PushHandler(Context context) {
			mContext = context;
		}

		/**
		 * Becomes true only when an accepted CONNACK arrives; every disconnect and failure path
		 * sets it back to false.
		 */
		boolean isClientConnected = false;
		PushClient pushClient;
		Context mContext;

		public void connect(Intent intent) {
			RLog.i(this, "PushHandler", "ConnectToServer," + "isClientConnected = " + isClientConnected);

			synchronized (PushHandler.class) {
				// Already connected: only the next heartbeat is scheduled, 180000 ms out, and the
				// intent is completed.
				if (isClientConnected) {
					PushContext.getInstance().startNextHeartbeat(180000L);

					if (intent != null) {
						PushReceiver.completeWakefulIntent(intent);
					}
					return;
				}

				try {
					StringBuilder pushAddress = new StringBuilder();
					String deviceId = PushUtils.getDeviceId(PushService.this);
					String navigationIP = null;

					RLog.i(this, "PushHandler", "the saved IP = " + PushContext.getInstance().getNavigationIP());

					// Navigation is queried when no address is saved or the saved one is past its
					// two-hour limit. If the request or JSON parsing fails, the saved address,
					// possibly null, is used instead.
					if(PushContext.getInstance().getNavigationIP() == null || isNavigationIPExpired()) {
						// send http request to get the server address
						String httpString;
						try {
							httpString = PushUtils.getNavigationAddress(deviceId);
							RLog.i(this, "PushHandler", "ConnectToServer," + "the httpString is = " + httpString);
							long currentTime = System.currentTimeMillis();
							JSONObject jsonObject = new JSONObject(httpString);
							// optString yields an empty string when "server" is missing, which the
							// empty check below rejects.
							navigationIP = jsonObject.optString("server");
							RLog.i(this, "PushHandler", "ConnectToServer," + "use the new IP, IP = " + navigationIP + "time is:" + currentTime);

							PushContext.getInstance().saveNavigationInfo(navigationIP, currentTime);
						} catch (Exception e) {
							e.printStackTrace();
							if(PushContext.getInstance().getNavigationIP() != null) {
								navigationIP = PushContext.getInstance().getNavigationIP();
							}
						}
					} else {
						navigationIP = PushContext.getInstance().getNavigationIP();
						RLog.i(this, "PushHandler", "ConnectToServer," + "use the saved IP, IP = " + navigationIP);
					}

					pushAddress.append(navigationIP);

					// Without a usable address, the next heartbeat acts as the retry 180000 ms
					// later.
					if (TextUtils.isEmpty(pushAddress) || TextUtils.isEmpty(navigationIP)) {
						pushClient = null;
						isClientConnected = false;
						PushContext.getInstance().startNextHeartbeat(180000L);
						if (intent != null) {
							PushReceiver.completeWakefulIntent(intent);
						}
						RLog.e(this, "PushConnect", "Address error");
						return;
					}

					// The address must have the form host:port. Splitting gives the host at index
					// 0 and the port at index 1; a value with no colon makes address[1] throw, and
					// the catch below handles it.
					String[] address = pushAddress.toString().split(":");
					pushClient = new PushClient(deviceId, "1", "",
							PushUtils.getPhoneInformation(mContext),
							new PushClientListener(), new PingSuccessListener());
					// The outcome arrives later in ClientConnectCallback, so isClientConnected
					// stays false until then.
					pushClient.connect(address[0], Integer.parseInt(address[1]),
							new ClientConnectCallback());

				} catch (Exception e) {
					// Any failure while building or connecting the client clears it and schedules
					// a heartbeat to try again.
					e.printStackTrace();
					pushClient = null;
					isClientConnected = false;
					PushContext.getInstance().startNextHeartbeat(180000L);
				} finally {
					if (intent != null) {
						PushReceiver.completeWakefulIntent(intent);
					}
				}
			}
		}

		public void disConnect(Intent intent) {
			RLog.i(this, "PushClient", "disConnect");
			// Cleared first, so a heartbeat seen during teardown reconnects instead of pinging.
			isClientConnected = false;
			if (pushClient != null) {
				pushClient.disconnectByNormal();
			}
			if (intent != null) {
				PushReceiver.completeWakefulIntent(intent);
			}
		}

		public boolean isClientConnected() {
			return isClientConnected;
		}

		public void heartbeat(Intent intent) {
			if (PushContext.getInstance().validateNeedSyncVersion()) {
				PushContext.getInstance().syncVersion();
			}

			// When a newer app version holds the push role, this service cancels its heartbeat,
			// tells that app to connect, disconnects, and stops itself.
			if (!PushContext.getInstance().isNewestVersion()) {
				PushContext.getInstance().cancelHeartbeat();
				AppVersion version = PushContext.getInstance().getNewestVersion();
				PushContext.getInstance().sendConnectCommand(PushService.this, version.getAppId());
				disConnect(intent);
				PushService.this.stopSelf();
				PushReceiver.completeWakefulIntent(intent);
				return;
			}

			// A live connection gets a ping; otherwise connect is called, and it completes the
			// intent and schedules the heartbeat itself.
			if (pushClient != null && isClientConnected) {
				try {
					// 30 * 1000 ms is the wait for PINGRESP before the runnable reconnects. Posted
					// first, so that a quick PINGRESP finds it.
					mServiceHandler.postDelayed(runnable, 30 * 1000);
					pushClient.ping();
					RLog.i(this, "ping", "Reconnect in 30 sec later if no PINGRESP received.");
				} catch (IOException e) {
					// The ping did not go out, so the watchdog is dropped and the client is
					// rebuilt right away.
					mServiceHandler.removeCallbacks(runnable);
					RLog.e(this, "Heartbeat", e.getMessage(), e);

					if (pushClient != null) {
						pushClient.disconnectByNormal();
					}

					pushClient = null;
					isClientConnected = false;

					connect(intent);
					e.printStackTrace();
				}
				// The next heartbeat is scheduled whether the ping succeeded or a reconnect was
				// tried.
				PushContext.getInstance().startNextHeartbeat(180000L);
				PushReceiver.completeWakefulIntent(intent);
				return;
			}

			connect(intent);
		}

		private class ClientConnectCallback implements
				PushClient.ConnectStatusCallback {

			@Override
			public void onConnected(PushProtocalStack.ConnAckMessage msg) throws IOException {
				Log.i(TAG, "The client connect status is:" + msg.getType());

				// Other message types are ignored; for a CONNACK the heartbeat is scheduled
				// whether the server accepted or rejected it.
				if (msg.getType() == PushProtocalStack.Message.Type.CONNACK) {
					if (msg.getStatus() == PushProtocalStack.ConnAckMessage.ConnectionStatus.ACCEPTED) {
						isClientConnected = true;
						RLog.i(PushService.this, "Connect", "Client connect successfully.So start the heart beat.");
					} else {
						RLog.e(PushService.this, "Connect to server failure!! Error code :", msg.getStatus().toString());
					}
					PushContext.getInstance().startNextHeartbeat(180000L);
				}
			}

			@Override
			public void onDisconnected(IOException e) {
				RLog.e(PushService.this, "ConnectStatus", e.toString());

				// With network information present, the heartbeat is kept so the next beat
				// reconnects; without it, heartbeats stop.
				if (!PushContext.getInstance().hasNetworkInfo()) {
					PushContext.getInstance().cancelHeartbeat();
				}

				pushClient = null;
				isClientConnected = false;
			}

		}

		private class PingSuccessListener implements PushClient.PingSuccessListener {
			@Override
			public void onSuccess() {
				RLog.i(this, "PingSuccessListener", "Receive PingResp. Cancel the runnable.");
				// Stops the 30 s reconnect posted with the ping.
				mServiceHandler.removeCallbacks(runnable);
			}

			@Override
			public void onFailure() {

			}
		}

		private class PushClientListener implements PushClient.ClientListener {

			@SuppressWarnings("deprecation")
			@Override
			public void messageArrived(PushProtocalStack.PublishMessage msg) {
				Intent intent = new Intent();
				Bundle bundle;


				// A null message or a null payload is logged and dropped.
				if (msg != null && msg.getDataAsString() != null) {

					Log.i(TAG, msg.getDataAsString());
					try {
						// A payload that is not valid JSON, or that lacks "rc", is dropped without
						// a broadcast.
						bundle = parsePushMsgFromJson(msg.getDataAsString());
					} catch (JSONException e) {
						System.err.println("Error json string!");
						e.printStackTrace();
						return;
					}

					Log.i(TAG, "the package name is " + bundle.getString("packageName"));

					intent.setAction("io.rong.push.message");

					String packageName = bundle.getString("packageName");
					if (TextUtils.isEmpty(packageName)) {
						RLog.i(this, "messageArrived", "packageName is null!!!!");
						return;
					}

					//如果手机中已经不存在这个应用了，就上报给服务器
					if (PushContext.getInstance().isPackageUninstalled(packageName)) {
						String userId = bundle.getString("tId");
						String deviceId = PushUtils.getDeviceId(PushService.this);
						String appKey = bundle.getString("appId");
						if (userId != null && deviceId != null && appKey != null && packageName != null) {
							try {
								PushUtils.NotifyServerPackageUninstalled(userId, deviceId, appKey, packageName);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					intent.setPackage(bundle.getString("packageName"));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						// Lets the broadcast reach apps in the stopped state.
						intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					}
					// The broadcast carries every field from parsePushMsgFromJson as an extra,
					// keyed by the names set there.
					intent.putExtras(bundle);

					PushService.this.sendBroadcast(intent);

				} else {
					RLog.i(PushService.this, "Received", "the message received from server is null!!!");
				}
			}
		}

		private Bundle parsePushMsgFromJson(String jstr) throws JSONException {
			// An empty string is only logged; the JSONObject constructor then throws JSONException
			// to the caller.
			if (TextUtils.isEmpty(jstr)) {
				Log.e(TAG, "parsePushMsgFromJson jstr is null");
			}
			Bundle bundle = new Bundle();

			// Missing top-level keys become empty strings through optString, while "rc" is
			// required and getJSONObject throws without it.
			JSONObject json = new JSONObject(jstr);

			Log.i(TAG, "parsePushMsgFromJson." + "the packageName is:" + json.optString("packageName"));

			//base response content
			bundle.putString("receivedTime", json.optString("timestamp"));
			bundle.putString("objectName", json.optString("objectName"));
			bundle.putString("packageName", json.optString("packageName"));
			bundle.putString("appId", json.optString("appId"));
			bundle.putString("pushData", json.optString("appData"));

			//pushInfo content
			bundle.putString("fromUserId", json.optString("fromUserId"));
			bundle.putString("fromUserName", json.optString("fromUserName"));
			bundle.putString("title", json.optString("title"));
			bundle.putString("content", json.optString("content"));

			//channel content
			bundle.putString("channelType", json.optString("channelType"));
			bundle.putString("channelId", json.optString("channelId"));
			bundle.putString("channelName", json.optString("channelName"));

			//rc content
			JSONObject rc = json.getJSONObject("rc");
			bundle.putString("tId", rc.optString("tId"));
			bundle.putString("id", rc.optString("id"));
			if (rc.has("ext")) {
				// "extra" is set only when rc has "ext", so a receiver may find no value for that
				// key.
				bundle.putString("extra", rc.getJSONObject("ext").toString());
			}
			Log.i(TAG, "parsePushMsgFromJson." + "the tId is:" + rc.optString("tId"));

			return bundle;
		}


		private boolean isNavigationIPExpired() {
			long currentTime = System.currentTimeMillis();
			long savedTime = PushContext.getInstance().getNavigationTime();
			Log.i("PushHandler", "the saved time = " + savedTime + "current time = " + currentTime);
			// a saved time later than now (e.g. the clock was changed) also counts as expired
			if (currentTime - savedTime < 7200000L && currentTime >= savedTime) {
				return false;
			}
			Log.i("PushHandler", "return true");
			return true;
		}
	}
}
