/*
 * Robolectric tests that drive AuthActivity against a Gateway listening on loopback, HTTP port 80
 * and UDP port 3335. Each test gets a fresh Gateway, and @After closes it, because the next test's
 * Gateway needs the same ports. A test first writes a previous sign-in into SharedPreferences,
 * then builds the activity from its launch intent and clicks its views. The results are read from
 * the activity's views, its m_uid_str and m_timer fields, and the Gateway's public events queue
 * and sessions map.
 */
package com.zenletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import gateway.Gateway;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
	/**
	 * These views are expected to be disabled while signed in and enabled again after logout.
	 */
	private static final int[] FORM = { R.id.server_ip, R.id.username, R.id.password, R.id.drop, R.id.login };
	private Gateway gateway;

	@Before
	public void startGateway() throws Exception {
		// The arguments are name, password, proxy triples: alice signs in with proxy 0 and bob
		// with proxy 1.
		gateway = new Gateway("alice", "secret", "0", "bob", "pass1", "1");
	}

	@After
	public void stopGateway() {
		gateway.close();
	}

	private static SharedPreferences settings() {
		// This must be the same preference file and keys that AuthActivity reads, or start() would
		// seed nothing.
		return RuntimeEnvironment.getApplication().getSharedPreferences("myperference", Context.MODE_PRIVATE);
	}

	/** Saves the settings of an earlier sign-in, then starts the app from its launcher. */
	private static AuthActivity start(String server, String user, String password, String drop, long timeDiff) {
		// commit() writes synchronously, so the values are stored before the activity reads them
		// when it is created.
		settings().edit().putString("server_ip", server).putString("username", user).putString("password", password)
				.putString("drop", drop).putLong("time_diff", timeDiff).commit();
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent carries CATEGORY_LAUNCHER, which startShowsTheSavedSettings checks;
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(AuthActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/**
	 * Signs in with drop "0" and a zero clock offset, so only server, user and password vary.
	 */
	private static AuthActivity login(String server, String user, String password) {
		AuthActivity activity = start(server, user, password, "0", 0);
		activity.findViewById(R.id.login).performClick();
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startShowsTheSavedSettings() {
		AuthActivity activity = start("127.0.0.1", "alice", "secret", "1", 0);
		assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals("宽带认证客户端（未连接）", activity.getTitle().toString());
		assertEquals("127.0.0.1", text(activity, R.id.server_ip));
		assertEquals("alice", text(activity, R.id.username));
		assertEquals("secret", text(activity, R.id.password));
		assertTrue(((CheckBox) activity.findViewById(R.id.save_password)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.drop)).isChecked());
	}

	@Test
	public void formCheckSendsNothing() {
		// Each call builds a new activity; the empty event queue shows that none of the three
		// rejected forms reached the Gateway.
		assertEquals("请正确填写认证地址", text(login("host", "alice", "secret"), R.id.msg));
		assertEquals("请正确填写您的用户名", text(login("127.0.0.1", "al", "secret"), R.id.msg));
		assertEquals("请正确填写您的密码", text(login("127.0.0.1", "alice", "se"), R.id.msg));
		assertTrue(gateway.events.isEmpty());
	}

	@Test
	public void loginRekeysWithTheGatewayClockAndSignsIn() {
		// The large saved time_diff makes the client encode with the wrong minute key, so its
		// first attempt gets password_error@<gateway seconds>. The test expects the client to take
		// the Gateway's clock from that reply and sign in on a second attempt.
		AuthActivity activity = start("127.0.0.1", "alice", "secret", "0", 100000);
		activity.findViewById(R.id.login).performClick();
		assertTrue(gateway.events.poll().startsWith("login alice: password_error@"));
		assertEquals("已连接", text(activity, R.id.msg));
		assertEquals("宽带认证客户端（已连接）", activity.getTitle().toString());
		for (int id : FORM)
			assertFalse(activity.findViewById(id).isEnabled());
		// The uid the Gateway returned is the key of the new session, which maps to the account
		// name.
		assertEquals("alice", gateway.sessions.get(activity.m_uid_str));
		// Alice's account has proxy 0, so no keepalive timer is expected.
		assertNull(activity.m_timer);
		assertEquals("secret", settings().getString("password", null));
		// The default is 100000, so a missing key fails here; a stored offset within 5 of zero
		// shows the Gateway clock was saved.
		assertTrue(Math.abs(settings().getLong("time_diff", 100000)) < 5);
	}

	@Test
	public void loginWithoutSavePasswordForgetsThePassword() {
		AuthActivity activity = start("127.0.0.1", "alice", "secret", "0", 0);
		((CheckBox) activity.findViewById(R.id.save_password)).setChecked(false);
		activity.findViewById(R.id.login).performClick();
		assertEquals("已连接", text(activity, R.id.msg));
		// An empty string, not null, shows the saved password was overwritten rather than left in
		// place.
		assertEquals("", settings().getString("password", null));
	}

	@Test
	public void refusedLoginShowsTheReason() {
		// mallory has no account, "wrong" fails the password check, and port 1 on loopback has no
		// listener, so the connection fails.
		assertEquals("用户名错误", text(login("127.0.0.1", "mallory", "secret"), R.id.msg));
		assertEquals("密码错误", text(login("127.0.0.1", "alice", "wrong"), R.id.msg));
		assertEquals("登录失败：连接服务器发生异常", text(login("127.0.0.1:1", "alice", "secret"), R.id.msg));
		assertTrue(gateway.sessions.isEmpty());
	}

	@Test
	public void proxyModeSendsTheUidOverUdp() throws Exception {
		AuthActivity activity = login("127.0.0.1", "bob", "pass1");
		// Drops bob's login event so that the next event polled can only be a keepalive.
		gateway.events.clear();
		String keepalive = null;
		// Up to 50 rounds: each runs queued main-looper work, then waits up to 100 ms for an
		// event, about 5 seconds in all.
		for (int i = 0; i < 50 && keepalive == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			keepalive = gateway.events.poll(100, TimeUnit.MILLISECONDS);
		}
		// Cancelled so the timer stops sending keepalives before @After closes the Gateway.
		activity.m_timer.cancel();
		// The Gateway decodes the UDP payload as a little-endian long, so a match shows the
		// datagram carried this uid and that its session belongs to bob.
		assertEquals("keepalive " + activity.m_uid_str + ": bob", keepalive);
	}

	@Test
	public void logoutEndsTheSession() {
		AuthActivity activity = login("127.0.0.1", "bob", "pass1");
		String uid = activity.m_uid_str;
		activity.findViewById(R.id.logout).performClick();
		assertEquals("已断开", text(activity, R.id.msg));
		assertEquals("宽带认证客户端（未连接）", activity.getTitle().toString());
		// "-1" is the uid value expected when no session is held.
		assertEquals("-1", activity.m_uid_str);
		assertNull(activity.m_timer);
		for (int id : FORM)
			assertTrue(activity.findViewById(id).isEnabled());
		assertFalse(gateway.sessions.containsKey(uid));

		// With the session already removed and the uid at "-1", a second logout is expected to
		// report failure.
		activity.findViewById(R.id.logout).performClick();
		assertEquals("登出失败", text(activity, R.id.msg));
	}

	@Test
	public void backKeyAsksWhenSignedIn() {
		AuthActivity activity = login("127.0.0.1", "alice", "secret");
		pressBack(activity);
		// The negative button must leave the activity open and the session alive; the positive
		// button must finish the activity and end the session. idle() runs the work these clicks
		// post.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertFalse(gateway.sessions.isEmpty());

		pressBack(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(gateway.sessions.isEmpty());

		// When not signed in, back is expected to finish the activity at once, with no dialog.
		AuthActivity signedOut = start("127.0.0.1", "alice", "secret", "0", 0);
		pressBack(signedOut);
		assertTrue(signedOut.isFinishing());
	}
}
