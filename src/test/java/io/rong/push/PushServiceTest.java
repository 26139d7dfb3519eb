/*
 * Robolectric tests that drive PushService through start commands against a local PushServer,
 * which answers navigation over HTTP and the push protocol over TCP. setUp clears the PushContext
 * singleton, points io.rong.push.navigation at the server and creates the service. Each test then
 * sends intents, runs the service looper and reads the server's event queue. Service and handler
 * fields are read by reflection, so renaming them breaks these tests. Waits poll for about five
 * seconds because the client reads on its own thread.
 */
package io.rong.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private static final String CONNECT = "io.rong.push.Connect";
	private Application app;
	private PushServer server;
	private ServiceController<PushService> controller;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Clears the singleton so state from an earlier test is not reused.
		ReflectionHelpers.setStaticField(PushContext.class, "instance", null);
		// Port 0 lets the system pick a free HTTP port, which getHttpPort reads back.
		server = new PushServer(0);
		System.setProperty("io.rong.push.navigation", "http://127.0.0.1:" + server.getHttpPort());
		controller = Robolectric.buildService(PushService.class).create();
	}

	@After
	public void tearDown() throws IOException {
		controller.destroy();
		server.stop();
	}

	@Test
	public void startAndStop() throws Exception {
		connect();
		controller.destroy();
		// Waits for the service's looper thread to end, showing that destroy quits it.
		looper().getThread().join(5000);
		assertFalse(looper().getThread().isAlive());
		assertEquals("DISCONNECT", event("DISCONNECT"));
		assertNull(alarms().peekNextScheduledAlarm());
		PushContext context = PushContext.getInstance();
		// A second service instance must reuse the existing PushContext rather than replace it.
		Robolectric.buildService(PushService.class).create().destroy();
		assertSame(context, PushContext.getInstance());
	}

	@Test
	public void connectSavesTheFetchedAddress() throws Exception {
		connect();
		assertTrue(PushContext.getInstance().getNavigationIP().startsWith("127.0.0.1:"));
	}

	@Test
	public void connectWithoutNavigationAnswer() throws Exception {
		server.stop();
		send(CONNECT);
		// With the server stopped, navigation fails, no client is made and the heartbeat falls
		// back to 180000 ms, three minutes.
		assertNull(field("pushClient"));
		assertEquals(180000, nextHeartbeat());
	}

	@Test
	public void refusedConnectWaitsForTheHeartbeat() throws Exception {
		// An empty device id makes PushServer answer CONNECT with IDENTIFIER_REJECTED, so the
		// client stays unconnected.
		app.getSharedPreferences("io.rong.push", 0).edit().putString("deviceId", "").commit();
		send(CONNECT);
		assertEquals(180000, nextHeartbeat());
		assertEquals(false, field("isClientConnected"));
	}

	@Test
	public void savedAddressIsReusedForTwoHours() throws Exception {
		for (String address : new String[] {"", "127.0.0.1"}) {
			// 7100000 ms is just under two hours (7200000 ms), so the saved address is reused
			// without asking navigation. Both an empty address and one without a port fail to
			// connect.
			PushContext.getInstance().saveNavigationInfo(address, System.currentTimeMillis() - 7100000);
			send(CONNECT);
			assertNull(field("pushClient"));
			assertEquals(180000, nextHeartbeat());
			// Removes the alarm, so the next round's nextHeartbeat sees a newly set one.
			alarms().getNextScheduledAlarm();
		}
		// An address exactly two hours old counts as expired, so navigation is asked again and
		// connect succeeds.
		PushContext.getInstance().saveNavigationInfo("", System.currentTimeMillis() - 7200000);
		connect();
	}

	@Test
	public void connectIsSkippedWhileThisVersionRuns() throws Exception {
		// Records this package as the running push service, so CONNECT must not reach the server
		// within a second.
		PushContext.getInstance().sendConnectCommand(app, app.getPackageName());
		send(CONNECT);
		assertNull(server.events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void answeredPingCancelsTheReconnect() throws Exception {
		connect();
		heartbeat();
		assertEquals("PINGREQ", event("PINGREQ"));
		assertEquals(180000, nextHeartbeat());
		// The wake lock taken for the heartbeat broadcast must be released once the heartbeat is
		// handled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Handler handler = ReflectionHelpers.getField(controller.get(), "mServiceHandler");
		Runnable reconnect = ReflectionHelpers.getStaticField(PushService.class, "runnable");
		// The reconnect callback is removed after PINGRESP arrives on the client's reader thread,
		// so it is polled for up to five seconds.
		for (int i = 0; i < 100 && handler.hasCallbacks(reconnect); i++) {
			Thread.sleep(50);
		}
		assertFalse(handler.hasCallbacks(reconnect));
	}

	@Test
	public void unansweredPingReconnectsAfter30Seconds() throws Exception {
		server.silent = true;
		connect();
		heartbeat();
		assertEquals("PINGREQ", event("PINGREQ"));
		// Advances the service looper 30 seconds with no PINGRESP, which must bring a DISCONNECT
		// and then a new CONNECT.
		shadowOf(looper()).idleFor(Duration.ofSeconds(30));
		assertEquals("DISCONNECT", event("DISCONNECT"));
		assertNotNull(event("CONNECT"));
	}

	@Test
	public void failedPingReconnectsAtOnce() throws Exception {
		connect();
		// An unconnected Socket makes the next ping write throw, so the heartbeat takes the
		// failure path.
		ReflectionHelpers.setField(field("pushClient"), "socket", new Socket());
		heartbeat();
		assertNotNull(event("CONNECT"));
	}

	@Test
	public void heartbeatWithoutClientConnects() throws Exception {
		send("io.rong.push.HeartBeat");
		assertNotNull(event("CONNECT"));
	}

	@Test
	public void newerVersionTakesOver() throws Exception {
		ComponentName other = new ComponentName("com.other", PushService.class.getName());
		// Registers another package whose Connect service declares version 2, above this package's
		// code of 1.
		ServiceInfo service = shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
		service.metaData = new Bundle();
		service.metaData.putInt("io.rong.push.version", 2);
		shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter(CONNECT));
		connect();
		heartbeat();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(other, intent.getComponent());
		assertEquals(CONNECT, intent.getAction());
		assertEquals("DISCONNECT", event("DISCONNECT"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void disconnect() throws Exception {
		connect();
		send("io.rong.push.Disconnect");
		assertEquals("DISCONNECT", event("DISCONNECT"));
		assertEquals(false, field("isClientConnected"));
		// The client object is kept after a disconnect command, but its socket is closed.
		assertTrue(((Socket) ReflectionHelpers.getField(field("pushClient"), "socket")).isClosed());
	}

	@Test
	public void pushedMessageIsBroadcastToItsPackage() throws Exception {
		connect();
		// Only the last message has both packageName and an rc object, so exactly one broadcast is
		// expected. Its content pushes the body past 127 bytes to exercise a two-byte length.
		server.publish("not json");
		server.publish("{\"rc\":{}}");
		server.publish("{\"packageName\":\"io.rong.push\"}");
		server.publish("{\"packageName\":\"io.rong.push\",\"content\":\"Over 127 bytes, so the length"
				+ " takes two bytes\",\"rc\":{\"tId\":\"u1\",\"ext\":{\"k\":1}}}");
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		for (int i = 0; i < 100 && broadcasts.isEmpty(); i++) {
			Thread.sleep(50);
			broadcasts = shadowOf(app).getBroadcastIntents();
		}
		assertEquals(1, broadcasts.size());
		Intent intent = broadcasts.get(0);
		assertEquals("io.rong.push.message", intent.getAction());
		assertEquals("io.rong.push", intent.getPackage());
		assertEquals("u1", intent.getStringExtra("tId"));
		// ext is passed on as its JSON text under the extra key.
		assertEquals("{\"k\":1}", intent.getStringExtra("extra"));
	}

	@Test
	public void messageForUninstalledAppIsReported() throws Exception {
		connect();
		server.publish("{\"packageName\":\"com.gone\",\"appId\":\"key\",\"rc\":{\"tId\":\"u1\"}}");
		// The report carries tId as userId and appId as appKey.
		assertEquals("/uninstalled {\"userId\":\"u1\",\"deviceId\":\"" + PushUtils.getDeviceId(app)
				+ "\",\"appKey\":\"key\",\"packageName\":\"com.gone\"}", event("/uninstalled"));
	}

	@Test
	public void lostConnectionWithoutNetworkCancelsHeartbeat() throws Exception {
		connect();
		// Without an active network, a lost connection must clear the client and leave no
		// heartbeat scheduled.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server.stop();
		for (int i = 0; i < 100 && field("pushClient") != null; i++) {
			Thread.sleep(50);
		}
		assertNull(field("pushClient"));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	private void send(String action) {
		controller.withIntent(new Intent(action)).startCommand(0, 0);
		shadowOf(looper()).idle();
	}

	private void heartbeat() {
		// Fires the heartbeat alarm into PushReceiver on the main looper, then hands the service
		// intent it started to this controller.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
		shadowOf(looper()).idle();
	}

	private void connect() throws Exception {
		send(CONNECT);
		assertEquals("CONNECT " + PushUtils.getDeviceId(app), event("CONNECT"));
		assertEquals(180000, nextHeartbeat());
		assertEquals(true, field("isClientConnected"));
	}

	private Looper looper() {
		return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private long nextHeartbeat() throws InterruptedException {
		for (int i = 0; i < 100 && alarms().peekNextScheduledAlarm() == null; i++) {
			Thread.sleep(50);
		}
		return alarms().peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
	}

	private Object field(String name) {
		return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PushService.class, "mPushHandler"), name);
	}

	/**
	 * Skips events with other prefixes and returns null after five seconds without a match.
	 */
	private String event(String prefix) throws InterruptedException {
		String event;
		do {
			event = server.events.poll(5, TimeUnit.SECONDS);
		} while (event != null && !event.startsWith(prefix));
		return event;
	}
}
