/*
 * Tests step counting on the main tab. Before each test the app is launched, StepService is built,
 * and the setting tab saves step length 70 and weight 60 before the main tab is shown again.
 * Clicks go to the main tab's buttons, fake accelerometer peaks go to the service, and the looper
 * clock is advanced for the one-second ticker; then the main tab's texts are compared with the
 * Utils formulas and the format strings.
 */
package com.talrimex.skywalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: counting steps on the main tab. */
public class StepTest extends SkywalkerHarness {

	private MainActivity main;
	private ServiceController<StepService> service;

	@Before
	public void setUp() {
		launch();
		service = startStepService();
		// step length 70 and weight 60, saved on the setting tab
		tabs.get().getTabHost().setCurrentTab(TabMainActivity.TAB_SETTING);
		SettingActivity setting = tab("setting");
		((SeekBar) setting.findViewById(R.id.sb_step)).setProgress(70);
		((SeekBar) setting.findViewById(R.id.sb_weight)).setProgress(60);
		setting.findViewById(R.id.btn_save).performClick();
		tabs.get().getTabHost().setCurrentTab(TabMainActivity.TAB_MAIN);
		idle();
		main = tab("main");
	}

	@Test
	public void countsPeaksAndSecondsWhileStarted() {
		click(R.id.btn_stop_start);
		assertEquals(app.getString(R.string.btn_stop), text(main, R.id.btn_stop_start));

		walk(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		// 5 steps of 70 cm make 350 cm, and 350 / 100000 cm per km gives 0.0035 km.
		float km = 5 * 70 / 100000f;
		assertEquals("5", text(main, R.id.tv_step_total));
		assertEquals(string(R.string.info_kilometer, km), text(main, R.id.tv_kilometer));
		assertEquals(string(R.string.info_calories, Utils.calWalkCalories(km, 60)), text(main, R.id.tv_calories));
		// Ten seconds of looper time give ten ticks, so the speed is computed with time 10.
		assertEquals(string(R.string.info_speed, Utils.calWalkSpeed(km, 10)), text(main, R.id.tv_speed));
		assertEquals(string(R.string.info_time, "00", "00", "10"), text(main, R.id.tv_time));
		// The uncommitted count equals the session's 5, because the app's baseline starts at 0.
		assertEquals(string(R.string.info_step, 5), text(main, R.id.tv_async_step));

		click(R.id.btn_stop_start);
		assertEquals(app.getString(R.string.btn_start), text(main, R.id.btn_stop_start));
		// After the stop, new peaks and five more seconds change neither the count nor the time.
		walk(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("5", text(main, R.id.tv_step_total));
		assertEquals(string(R.string.info_time, "00", "00", "10"), text(main, R.id.tv_time));
	}

	@Test
	public void cleanResetsStepsAndTime() {
		click(R.id.btn_stop_start);
		walk(4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// Clean zeroes both counters while counting is still on.
		click(R.id.btn_clean);

		assertEquals("0", text(main, R.id.tv_step_total));
		assertEquals(string(R.string.info_time, "00", "00", "00"), text(main, R.id.tv_time));
	}

	@Test
	public void uncommittedTotalsSurviveARestart() {
		click(R.id.btn_stop_start);
		walk(10);
		// Pausing the tab screen pauses the main tab, which writes the uncommitted totals to
		// preferences, as checked next.
		tabs.pause();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(10, sp.getInt(MainActivity.ASYNC_STEP_VALUE, 0));
		assertEquals(10 * 70 / 100000f, sp.getFloat(MainActivity.ASYNC_KILOMETER_VALUE, 0), 1e-6);

		// a new process: fresh app fields, no counting service yet
		service.destroy();
		// Zeroing the app fields makes the restarted MainActivity take its totals from
		// preferences.
		app.async_step = 0;
		app.async_kilometer = 0;
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(string(R.string.info_step, 10), text(restarted, R.id.tv_async_step));
		assertEquals(string(R.string.info_kilometer, 10 * 70 / 100000f), text(restarted, R.id.tv_async_kilometer));
	}

	@Test
	public void secondBackPressWithinTwoSecondsLeaves() {
		tabs.get().getTabHost().setCurrentTab(TabMainActivity.TAB_USER);
		for (Activity activity : new Activity[] { main, tab("user") }) {
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			ShadowToast.reset();
			// The first Back press is consumed and only shows the exit prompt; a second press
			// within two seconds finishes the activity. The main and user tabs behave alike.
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			assertEquals(app.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());

			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void cpuWakeLockHeldWhileMainTabShown() {
		tabs.pause();
		// Resuming the tab screen with the main tab current takes the wake lock, and pausing it
		// releases the lock.
		tabs.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		tabs.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}
}
