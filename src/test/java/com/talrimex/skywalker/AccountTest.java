/*
 * Robolectric tests of the register and login screens against a local StepServer, which the app
 * reaches through the harness's proxy settings. Each test fills the form fields, clicks, and runs
 * the main looper until a toast or alert appears, then checks its text, the app's login state and
 * the queries the server received. Replies are shaped by creating the account directly, by a front
 * that drops the result code, by stopping the server, or by marking every network as disconnected.
 */
package com.talrimex.skywalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.CheckBox;

import com.talrimex.skywalker.net.NetXMLParse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4: register and log in against the step-server stand-in; network faults. */
public class AccountTest extends SkywalkerHarness {

	@Before
	public void setUp() throws Exception {
		// The app is set here rather than by launch(), because these tests open the login and
		// register screens directly.
		app = (SkywalkerApp) RuntimeEnvironment.getApplication();
		startServer();
	}

	@Test
	public void registerFormChecksSendNothing() {
		RegisterActivity register = openRegister();
		// Each row holds email, password, repeated password, phone and the expected toast; in
		// every row exactly one field is wrong or empty.
		String[][] cases = {
				{ "", "pw", "pw", "123", app.getString(R.string.prompt_email_not_empty) },
				{ "a@b.c", "", "", "123", app.getString(R.string.prompt_pwd_not_empty) },
				{ "a@b.c", "pw", "px", "123", app.getString(R.string.prompt_not_equal_pwd) },
				{ "a@b.c", "pw", "pw", "", app.getString(R.string.prompt_phone_not_empty) } };
		for (String[] c : cases) {
			fillRegister(register, c[0], c[1], c[2], c[3]);
			register.findViewById(R.id.btn_register).performClick();
			assertEquals(c[4], toast());
		}
		// The form checks reject input locally, so no query reaches the server.
		assertTrue(server.queries().isEmpty());

		register.findViewById(R.id.btn_login).performClick();
		Intent login = nextActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The default true makes this assertion fail if the extra is missing, so the register
		// screen must pass from_state false explicitly.
		assertFalse(login.getExtras().getBoolean("from_state", true));
	}

	@Test
	public void registerLogsInOnceAndRefusesTheSameEmail() throws Exception {
		RegisterActivity register = openRegister();
		fillRegister(register, "walker@example.com", "pw", "pw", "13800000000");

		// By the time the success alert shows, the server holds the account with its phone and the
		// app is logged in as that email.
		assertEquals(app.getString(R.string.prompt_register_success), clickForAlert(register, R.id.btn_register));
		assertEquals("13800000000", server.account("walker@example.com").phone);
		assertTrue(app.is_login);
		assertEquals("walker@example.com", app.user_info.email);
		confirm();
		assertTrue(register.isFinishing());

		RegisterActivity again = openRegister();
		fillRegister(again, "walker@example.com", "pw", "pw", "13800000000");
		// Registering the same email a second time fails with result code -5, whose text is
		// appended to the failure message, and the screen stays open.
		assertEquals(app.getString(R.string.error_net_register_fail) + NetXMLParse.ChangeCodeToString(-5),
				clickForAlert(again, R.id.btn_register));
		confirm();
		assertFalse(again.isFinishing());
	}

	@Test
	public void loginRefusesEmptyEmailWrongPasswordAndACodelessReply() throws Exception {
		ask("qt=102&email=w%40x.y&password=pw&passwordAgain=pw&phone=123");
		LoginActivity login = openLogin(false);

		fill(login, R.id.et_login_email, "");
		fill(login, R.id.et_login_pwd, "pw");
		login.findViewById(R.id.btn_login_login).performClick();
		assertEquals(app.getString(R.string.prompt_email_not_empty), toast());
		// Only the setup query has reached the server, because the empty email was rejected
		// locally.
		assertEquals(1, server.queries().size());

		fill(login, R.id.et_login_email, "w@x.y");
		fill(login, R.id.et_login_pwd, "bad");
		assertEquals(app.getString(R.string.error_net_login_fail) + NetXMLParse.ChangeCodeToString(-4),
				clickForAlert(login, R.id.btn_login_login));
		assertFalse(app.is_login);

		// From here on, login queries (qt=101) get a reply with no code element, which the app
		// reports as code 0.
		answerWithoutCode("101");
		fill(login, R.id.et_login_pwd, "pw");
		assertEquals(app.getString(R.string.error_net_login_fail) + NetXMLParse.ChangeCodeToString(0),
				clickForAlert(login, R.id.btn_login_login));
		assertFalse(app.is_login);
	}

	@Test
	public void loginKeepsTheUserAndRemembersThePassword() throws Exception {
		ask("qt=102&email=w%40x.y&password=pw&passwordAgain=pw&phone=123");
		LoginActivity login = filledLogin();
		// Ticks the remember-password box before logging in.
		login.findViewById(R.id.cb_pwd_save_always).performClick();

		login.findViewById(R.id.btn_login_login).performClick();
		idleUntil(login::isFinishing);

		assertTrue(app.is_login);
		assertEquals("w@x.y", app.user_info.username);
		assertEquals("123", app.user_info.phone);
		// A new login screen is filled from what the successful login stored.
		LoginActivity next = openLogin(false);
		assertEquals("w@x.y", text(next, R.id.et_login_email));
		assertEquals("pw", text(next, R.id.et_login_pwd));
		assertTrue(((CheckBox) next.findViewById(R.id.cb_pwd_save_always)).isChecked());
	}

	@Test
	public void cancelledOrFailedRequestsLeaveTheUserOut() throws Exception {
		ask("qt=102&email=w%40x.y&password=pw&passwordAgain=pw&phone=123");
		LoginActivity login = filledLogin();

		// cancelling the wait dialog: the stand-in holds its reply until the cancel has run
		synchronized (server) {
			login.findViewById(R.id.btn_login_login).performClick();
			ShadowDialog.getLatestDialog().cancel();
			idle();
		}
		// Two queries: the setup registration, and the cancelled login, which still reaches the
		// server.
		idleUntil(() -> server.queries().size() == 2);
		// Gives the late reply time to arrive and be delivered, showing that a reply to a
		// cancelled request does not log the user in.
		Thread.sleep(300);
		idle();
		assertFalse(app.is_login);
		assertFalse(login.isFinishing());

		// the server is gone: the request fails with the error toast
		server.stop();
		server = null;
		login.findViewById(R.id.btn_login_login).performClick();
		// The wait dialog closes once the connection fails.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.error_net_connect), toast());
		assertFalse(app.is_login);
	}

	@Test
	public void noNetworkShowsTheNetworkDialogInstead() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With every network marked disconnected, the app shows its network dialog and sends no
		// request.
		for (NetworkInfo info : cm.getAllNetworkInfo())
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

		filledLogin().findViewById(R.id.btn_login_login).performClick();

		assertEquals(app.getString(R.string.prompt_net_msg), alertText());
		assertTrue(server.queries().isEmpty());
	}

	private LoginActivity filledLogin() {
		LoginActivity login = openLogin(false);
		fill(login, R.id.et_login_email, "w@x.y");
		fill(login, R.id.et_login_pwd, "pw");
		return login;
	}

	private LoginActivity openLogin(boolean fromState) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("from_state", fromState);
		return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtras(bundle)).setup().get();
	}

	/** The login screen's Register button opens the register screen. */
	private RegisterActivity openRegister() {
		openLogin(false).findViewById(R.id.btn_login_register).performClick();
		return Robolectric.buildActivity(RegisterActivity.class, nextActivity()).setup().get();
	}

	private static void fillRegister(RegisterActivity register, String email, String pwd, String rePwd, String phone) {
		fill(register, R.id.et_email, email);
		fill(register, R.id.et_pwd, pwd);
		fill(register, R.id.et_re_pwd, rePwd);
		fill(register, R.id.et_phone, phone);
	}
}
