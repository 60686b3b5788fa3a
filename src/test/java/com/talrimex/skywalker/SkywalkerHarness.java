/*
 * Base class of the Robolectric tests. It launches the app through SkywalkerActivity and builds
 * the tab screen from the intent that activity queued, builds StepService from the intent the main
 * tab started and feeds it fake accelerometer events, and points the JVM's HTTP proxy at a local
 * StepServer so the app's requests reach it whatever host they name. The helpers run the main
 * looper, which handles UI work and replies from network threads, and read back toasts, alerts and
 * text. stopServer runs after every test and clears the proxy properties.
 */
package com.talrimex.skywalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stepserver.StepServer;

/**
 * Starts the app as its launcher does, with the real tabs, and the step-server stand-in behind
 * the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadows.Host.class, RealTabShadows.Spec.class, RealTabShadows.Group.class,
		RealTabShadows.Tabs.class, RealTabShadows.SandboxAuthority.class })
public abstract class SkywalkerHarness {

	protected SkywalkerApp app;
	protected ActivityController<TabMainActivity> tabs;
	protected StepServer server;
	private HttpServer front;
	// Set by the test thread and read on the front server's thread, hence volatile.
	private volatile String qtWithoutCode;
	private SensorManager sensorManager;
	private Sensor accelerometer;

	/** SkywalkerActivity launched; the tab screen built from the intent it starts. */
	protected TabMainActivity launch() {
		app = (SkywalkerApp) RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SkywalkerActivity.class).setup();
		// Robolectric does not start activities itself, so the intent that SkywalkerActivity
		// queued is built into the tab screen here.
		tabs = Robolectric.buildActivity(TabMainActivity.class, nextActivity()).setup();
		idle();
		return tabs.get();
	}

	@SuppressWarnings("unchecked")
	protected <T> T tab(String tag) {
		// The activity stored under that tag in the LocalActivityManager, or null if that tab has
		// not been shown.
		return (T) tabs.get().getLocalActivityManager().getActivity(tag);
	}

	/** The service built from the intent MainActivity started, with an accelerometer. */
	protected ServiceController<StepService> startStepService() {
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		// Must run after the main tab has started the service, or there is no queued intent; the
		// sensor is added first so that onCreate finds it.
		ServiceController<StepService> service = Robolectric.buildService(StepService.class, shadowOf(app).getNextStartedService()).create();
		idle();
		return service;
	}

	/** Each peak rises above the threshold for two readings, then falls back to gravity. */
	protected void walk(int peaks) {
		for (int i = 0; i < peaks * 3; i++) {
			// Each peak gives z = 12.5, 13.5, then 9.8: the two readings above 11.5 count once,
			// and the drop ends the peak, so n peaks give n steps.
			float z = (i % 3 == 2) ? 9.8f : 12.5f + i % 3;
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0f, 0f, z }).setTimestamp(i).build());
		}
		idle();
	}

	protected void startServer() throws Exception {
		server = new StepServer(0);
		server.start();
		// The app's HTTP requests go through this proxy, so any server host name reaches the local
		// server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	/** From now on a front before the stand-in answers this query type with no result code. */
	protected void answerWithoutCode(String qt) throws IOException {
		qtWithoutCode = qt;
		if (front != null)
			return;
		front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		front.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// Appending & keeps qt=10 from matching qt=101; every other query is passed to the
			// server unchanged.
			String reply = (query + "&").startsWith("qt=" + qtWithoutCode + "&") ? "<root></root>" : ask(query);
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		front.start();
		// Only the port changes; the proxy host stays 127.0.0.1.
		System.setProperty("http.proxyPort", String.valueOf(front.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		if (front != null)
			front.stop(0);
		if (server != null)
			server.stop();
		// Cleared so that a later test does not send requests to a stopped server's port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Asks the stand-in directly, as the app's server would be asked. */
	protected String ask(String query) throws IOException {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/main.php?" + query).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the network thread answer and the main looper (and its clock) run until done holds. */
	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms real sleep plus 100 ms of looper time: about 5 s of wall
		// time and 25 s on the looper clock.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	protected Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected String string(int id, Object... args) {
		return String.format(app.getString(id), args);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		// Reads toast_tv from the toast's own view, not the toast's plain text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv)).getText().toString();
	}

	protected static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String alertText() {
		return shadowOf(alert()).getMessage().toString();
	}

	protected static void fill(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Clicks, then lets the reply come until an alert (not the wait dialog) shows; gives its text. */
	protected static String clickForAlert(Activity activity, int id) throws InterruptedException {
		// Resetting first keeps an alert from an earlier click from ending the wait at once.
		ShadowAlertDialog.reset();
		activity.findViewById(id).performClick();
		// The wait dialog is a ProgressDialog, which is also an AlertDialog, so the wait goes on
		// until the reply's alert becomes the latest.
		idleUntil(() -> alert() != null && !(alert() instanceof ProgressDialog));
		return alertText();
	}

	/** Confirms the latest alert with its single button. */
	protected static void confirm() {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
