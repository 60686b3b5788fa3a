/*
 * Drives the data-sync button on the user tab and the commit-score button on the main tab against
 * the step server, then checks the alerts, the server's recorded requests and account totals, and
 * what the screens and preferences show afterwards. Each test creates accounts or adds totals
 * through server requests, marks the app logged in directly, then clicks and reads the alert.
 * setUp must start the server and save a step length before the tabs and the step service start.
 * Not-logged-in cases follow the Intent to LoginActivity, whose from_state extra is false from
 * sync and true from commit, where the login then commits.
 */
package com.talrimex.skywalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrimex.skywalker.net.NetXMLParse;
import com.talrimex.skywalker.net.TUserInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: sync on the user tab, commit from the main tab, against the stand-in. */
public class SyncTest extends SkywalkerHarness {

	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		startServer();
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Saved synchronously with commit() and before launch(), so a step of 70 is in place when
		// the tabs start; distances then come out as steps × 70 / 100000 km, e.g. 1000 steps give
		// 0.7.
		sp.edit().putInt("info_step", 70).commit();
		launch();
		startStepService();
	}

	@Test
	public void syncWhenNotLoggedInLeadsToLogin() {
		UserInfoActivity user = userTab();
		user.findViewById(R.id.btn_data_sync).performClick();
		assertEquals(app.getString(R.string.prompt_not_login), alertText());

		confirm();
		Intent login = nextActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The default of true makes this fail if the extra is missing, so the sync path must set
		// it to false.
		assertFalse(login.getExtras().getBoolean("from_state", true));
	}

	@Test
	public void syncShowsActivityAndOwnTotals() throws Exception {
		// Accounts with 1.5 km/2000 steps and 2.5 km/3000 steps: the activity figures are the
		// count 2 and the sum 4.0 km, while the user's own lines show only a's 1.5 km and 2000
		// steps.
		account("a@x.y");
		account("b@x.y");
		ask("qt=104&email=a%40x.y&today=1.5&step=2000");
		ask("qt=104&email=b%40x.y&today=2.5&step=3000");
		logIn("a@x.y");
		UserInfoActivity user = userTab();

		assertEquals(app.getString(R.string.prompt_data_sync_success), clickForAlert(user, R.id.btn_data_sync));
		// Two registrations and two additions are requests 0 to 3, and logIn sends none, so the
		// sync itself is qt 201 then qt 103; any extra request before the click shifts these
		// indices.
		assertEquals(Arrays.asList("201", "103"), server.queries().subList(4, 6));
		assertEquals(string(R.string.activity_number_total, 2), text(user, R.id.tv_activity_number_total));
		assertEquals(string(R.string.activity_distance_total, 4.0f), text(user, R.id.tv_activity_distance_total));
		assertEquals(string(R.string.user_distance_total, 1.5f), text(user, R.id.tv_user_info_distance));
		assertEquals(string(R.string.user_step_total, 2000), text(user, R.id.tv_user_info_step));
		assertEquals("a@x.y", text(user, R.id.tv_account_info));
	}

	@Test
	public void syncRepliesWithoutCodeShowTheFailure() throws Exception {
		account("a@x.y");
		logIn("a@x.y");
		UserInfoActivity user = userTab();

		// A reply with no code is reported as a failure, with the message for code 0 appended.
		answerWithoutCode("201");
		assertEquals(app.getString(R.string.err_sync_net_info_fail) + NetXMLParse.ChangeCodeToString(0),
				clickForAlert(user, R.id.btn_data_sync));
		confirm();
		// The expected user-info message means 201 now answers normally and only 103 fails.
		answerWithoutCode("103");
		assertEquals(app.getString(R.string.err_sync_user_info_fail) + NetXMLParse.ChangeCodeToString(0),
				clickForAlert(user, R.id.btn_data_sync));
	}

	@Test
	public void commitAddsTheUncommittedTotalToTheAccount() throws Exception {
		account("a@x.y");
		logIn("a@x.y");
		// 1000 peaks count as 1000 steps, 1000 × 70 / 100000 = 0.7 km; a successful commit adds
		// both to the account and zeroes the uncommitted values in the views, the preferences and
		// tv_step_total.
		MainActivity main = walkOnMainTab(1000);

		assertEquals(app.getString(R.string.prompt_commit_score_success), clickForAlert(main, R.id.btn_commit_score));
		assertEquals(0.7f, server.account("a@x.y").total, 1e-4);
		assertEquals(1000, server.account("a@x.y").step);
		assertEquals(string(R.string.info_kilometer, 0f), text(main, R.id.tv_async_kilometer));
		assertEquals(string(R.string.info_step, 0), text(main, R.id.tv_async_step));
		assertEquals(0, sp.getInt(MainActivity.ASYNC_STEP_VALUE, -1));
		assertEquals(0f, sp.getFloat(MainActivity.ASYNC_KILOMETER_VALUE, -1), 0);
		assertEquals("0", text(main, R.id.tv_step_total));
	}

	@Test
	public void commitRefusesNothingCountedAndUnknownAccounts() throws Exception {
		logIn("nobody@x.y");
		MainActivity main = tab("main");

		// With nothing counted, the commit is refused locally and no request reaches the server.
		main.findViewById(R.id.btn_commit_score).performClick();
		assertEquals(app.getString(R.string.prompt_not_async_score), alertText());
		assertTrue(server.queries().isEmpty());

		walkOnMainTab(10);
		assertEquals(app.getString(R.string.error_commit_async_score_fail) + NetXMLParse.ChangeCodeToString(-3),
				clickForAlert(main, R.id.btn_commit_score));
		// A failed commit keeps the 10 uncommitted steps.
		assertEquals(string(R.string.info_step, 10), text(main, R.id.tv_async_step));
	}

	@Test
	public void commitWhenNotLoggedInLogsInThenCommits() throws Exception {
		account("a@x.y");
		MainActivity main = walkOnMainTab(10);
		main.findViewById(R.id.btn_commit_score).performClick();

		Intent intent = nextActivity();
		assertTrue(intent.getExtras().getBoolean("from_state"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		fill(login, R.id.et_login_email, "a@x.y");
		fill(login, R.id.et_login_pwd, "pw");

		assertEquals(app.getString(R.string.prompt_commit_score_success), clickForAlert(login, R.id.btn_login_login));
		assertEquals(10 * 70 / 100000f, server.account("a@x.y").total, 1e-6);
		assertEquals(10, server.account("a@x.y").step);
		assertEquals(0, sp.getInt(MainActivity.ASYNC_STEP_VALUE, -1));
		confirm();
		assertTrue(login.isFinishing());
	}

	@Test
	public void commitRepliesWithoutCodeShowTheFailure() throws Exception {
		account("a@x.y");
		MainActivity main = walkOnMainTab(10);
		// Only qt 104 lacks a code, so the login still succeeds and sets is_login while the commit
		// after it fails; the second commit expects the same failure, so this still holds for
		// later 104 requests.
		answerWithoutCode("104");
		String failure = app.getString(R.string.error_commit_async_score_fail) + NetXMLParse.ChangeCodeToString(0);

		// through login, then from the main tab once logged in
		main.findViewById(R.id.btn_commit_score).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextActivity()).setup().get();
		fill(login, R.id.et_login_email, "a@x.y");
		fill(login, R.id.et_login_pwd, "pw");
		assertEquals(failure, clickForAlert(login, R.id.btn_login_login));
		assertTrue(app.is_login);
		assertEquals(failure, clickForAlert(main, R.id.btn_commit_score));
		assertEquals(0, server.account("a@x.y").step);
		assertEquals(string(R.string.info_step, 10), text(main, R.id.tv_async_step));
	}

	private void account(String email) throws Exception {
		// Percent-encodes @ as %40 and sends pw twice plus a phone; the login tests type the same
		// pw.
		ask("qt=102&email=" + email.replace("@", "%40") + "&password=pw&passwordAgain=pw&phone=123");
	}

	/** Logged in, as a successful login leaves the app. */
	private void logIn(String email) {
		// No server request is made here, so tests that count queries see none from it.
		app.user_info = new TUserInfo();
		app.user_info.email = email;
		app.is_login = true;
	}

	/** Starts counting on the main tab and walks the peaks. */
	private MainActivity walkOnMainTab(int peaks) {
		// idle() comes between the start click and walk(peaks) so counting has started before
		// peaks arrive; each peak counts as one step.
		MainActivity main = tab("main");
		main.findViewById(R.id.btn_stop_start).performClick();
		idle();
		walk(peaks);
		return main;
	}

	private UserInfoActivity userTab() {
		// Switching through the TabHost and idling lets the user tab start before tab("user")
		// returns it.
		tabs.get().getTabHost().setCurrentTab(TabMainActivity.TAB_USER);
		idle();
		return tab("user");
	}
}
