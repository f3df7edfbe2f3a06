/*
 * End-to-end Robolectric tests for the client list screen, run against the relay process that the
 * StandIn rule starts fresh for each test. Each test logs in through the server list, then checks
 * the dialogs and the list, and waits with StandIn.expect for the line the relay prints for each
 * request it gets. Waits go through StandIn.until, which idles the main looper so that replies
 * from the network thread reach the screen.
 */
package kr.jaltafen.centernew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * A new relay process with its own ports is started for every test.
	 */
	@Rule
	public final StandIn relay = new StandIn();

	static ListView list(LoginActivity a) {
		return (ListView) a.findViewById(R.id.client_list);
	}

	/** The rows as the screen shows them: "client | centre | public IP". */
	static List<String> rows(LoginActivity a) {
		List<String> out = new ArrayList<>();
		ListView list = list(a);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			out.add(((TextView) v.findViewById(R.id.client_name)).getText() + " | " + ((TextView) v.findViewById(R.id.client_centerid)).getText() + " | "
					+ ((TextView) v.findViewById(R.id.client_public)).getText());
		}
		return out;
	}

	static LoginActivity loggedIn(StandIn relay) {
		LoginActivity a = relay.login("center1", "1234");
		// Login is followed by a list request for the room the relay gave, and the relay's data
		// yields four clients.
		relay.expect("list _an_droid_ room 1001");
		StandIn.until(() -> list(a).getAdapter().getCount() == 4);
		return a;
	}

	@Test
	public void loginListsTheClients() {
		LoginActivity a = loggedIn(relay);
		assertEquals("127.0.0.1", ((TextView) a.findViewById(R.id.loginTitle)).getText().toString());
		// The title shows the server host, and the second client's public IP is empty.
		assertEquals("[pc-01 | center1 | 203.0.113.10, pc-02 | center1 | , pc-03 | center1 | 203.0.113.12, io-01 | center1 | 203.0.113.20]", rows(a).toString());
	}

	/** A tap on a row, at x: the right end opens the client menu, elsewhere it connects. */
	static void tap(LoginActivity a, int pos, float x) {
		// The down event records where the finger was, so the item click that follows can tell the
		// right end of the row from the rest of it.
		list(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		shadowOf(list(a)).performItemClick(pos);
	}

	/** The message of the dialog on the screen, once one shows. */
	static String message() {
		// Dialogs can be posted from the network thread, so this waits until one is showing.
		StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void typePassword(String pass) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editPassword)).setText(pass);
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void loginFailuresAreToldAndGoBack() throws Exception {
		// For each case: ID, password, and the message that login failure must show before the
		// screen closes.
		String[][] cases = { { "center1", "wrong", "비밀번호 오류입니다." }, { "nobody", "1234", "아이디가 존재하지 않습니다." } };
		for (String[] c : cases) {
			LoginActivity a = relay.login(c[0], c[1]);
			assertEquals(c[2], message());
			JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(a.isFinishing());
		}
		// Closing a socket on a free port leaves a port where the connection is refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		LoginActivity a = StandIn.login("127.0.0.1", closed.getLocalPort(), 1, "center1", "1234");
		assertEquals("Unknown Error.109", message());
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		// a relay that takes the connection and stays silent: the screen is not held while the login waits
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		// The server accepts but never answers for 6 seconds.
		new Thread(() -> {
			try (java.net.Socket s = silent.accept()) {
				Thread.sleep(6000);
			} catch (Exception e) {
			}
		}).start();
		long start = System.currentTimeMillis();
		StandIn.login("127.0.0.1", silent.getLocalPort(), 1, "center1", "1234");
		// Login returns in under 4 seconds, so the network wait does not block the UI thread, and
		// the error still arrives afterwards.
		assertTrue("the screen waited for the relay", System.currentTimeMillis() - start < 4000);
		assertEquals("Unknown Error.109", message());
		silent.close();
	}

	@Test
	public void alreadyLoggedInAsksAndForcesTheLogin() {
		// The first session stays logged in, so the relay answers the second login with code 101.
		loggedIn(relay);
		LoginActivity b = relay.login("center1", "1234");
		relay.expect("login center1 version 75534 -> 101");
		assertEquals("이미 로그인중인 아이디 입니다. 강제 로그아웃후 다시 로그인 하시겠습니까?", message());
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		// The positive answer makes the client log in again with a force flag, and that login
		// succeeds.
		relay.expect("login center1 (force) version 75534 -> ok, room 1001");
		StandIn.until(() -> list(b).getAdapter().getCount() == 4);
	}

	@Test
	public void refreshSortSearchAndLogout() throws Exception {
		LoginActivity a = loggedIn(relay);
		// The first sort puts pc-03 first, and the second, a different order, puts io-01 first.
		shadowOf(a).clickMenuItem(R.id.loginSort);
		assertTrue(rows(a).get(0).startsWith("pc-03"));
		shadowOf(a).clickMenuItem(R.id.loginSort);
		assertTrue(rows(a).get(0).startsWith("io-01"));
		shadowOf(a).clickMenuItem(R.id.loginRefresh);
		// Relay lines are discarded until the list request appears.
		while (!relay.lines.poll(10, java.util.concurrent.TimeUnit.SECONDS).startsWith("list _an_droid_"))
			;
		Thread.sleep(300);
		// The list has already arrived but is applied only when the main looper runs, so the count
		// is still 0 until until() idles it.
		assertEquals("the list that arrived waits for the screen's thread", 0, list(a).getAdapter().getCount());
		StandIn.until(() -> list(a).getAdapter().getCount() == 4);
		shadowOf(a).clickMenuItem(R.id.loginSearch);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("pc-0");
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		relay.expect("list _an_droid_ room 1001");
		// Searching "pc-0" asks the relay again, and the three pc clients remain.
		StandIn.until(() -> list(a).getAdapter().getCount() == 3);
		shadowOf(a).clickMenuItem(R.id.loginLogout);
		// Logout tells the relay to leave the room and closes the screen.
		relay.expect("logout room 1001");
		assertTrue(a.isFinishing());
	}

	@Test
	public void tapConnectsAnOnlineClientAndWarnsOnAnOfflineOne() {
		LoginActivity a = loggedIn(relay);
		// Row 1 has no public IP, so tapping it shows the refresh warning and sends nothing.
		tap(a, 1, 10);
		assertEquals("Refresh 하신 후 다시 시도해주세요", message());
		tap(a, 0, 10);
		assertEquals("연결하시겠습니까?", message());
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		// A YES$$ reply starts the remote screen with the relay host, the second port and both
		// IDs.
		relay.expect("connect pc-01 from center1 -> YES$$");
		StandIn.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent vnc = shadowOf(a).getNextStartedActivity();
		assertEquals(VncCanvasActivity.class.getName(), vnc.getComponent().getClassName());
		assertEquals("127.0.0.1", vnc.getStringExtra(VncConstants.REL_HOST));
		assertEquals(relay.port2, vnc.getIntExtra(VncConstants.REL_PORT, 0));
		assertEquals("center1", vnc.getStringExtra(VncConstants.CENTERID));
		assertEquals("pc-01", vnc.getStringExtra(VncConstants.CLIENTID));
	}

	void connectWithStandby(LoginActivity a, String pass) {
		tap(a, 2, 10);
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		// pc-03 is held in standby, so connecting asks for its standby password first.
		relay.expect("connect pc-03 from center1 -> standby password asked");
		StandIn.until(() -> "Standby 비밀번호".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		typePassword(pass);
	}

	@Test
	public void standbyPasswordIsCheckedBeforeTheScreenOpens() {
		LoginActivity a = loggedIn(relay);
		connectWithStandby(a, "1111");
		// A refused password shows a toast, and no screen starts.
		relay.expect("standby reply pc-03 400 (refused)");
		assertEquals("비밀번호 인증에 실패 하였습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).peekNextStartedActivity());

		connectWithStandby(a, "7777");
		relay.expect("standby reply pc-03 300 (password matched)");
		// The remote screen starts only after a short delay, so the looper is run forward by a
		// second.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(VncCanvasActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clientMenuCommandsNeedTheLoginPassword() {
		LoginActivity a = loggedIn(relay);
		// x=300 hits the right end of the row and opens the client menu instead of connecting.
		tap(a, 0, 300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Client menu commands are checked against the login password; a wrong one gets a toast,
		// and nothing reaches the relay.
		typePassword("0000");
		assertEquals("비밀번호 인증에 실패 하였습니다.", ShadowToast.getTextOfLatestToast());
		tap(a, 0, 300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		typePassword("1234");
		relay.expect("force exit pc-01");
		// Force exit removes pc-01, so the list drops to three and pc-02 moves to the top.
		StandIn.until(() -> list(a).getAdapter().getCount() == 3);
		assertTrue(rows(a).get(0).startsWith("pc-02"));

		tap(a, 1, 300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		typePassword("1234");
		// Clearing standby on pc-03 lets the tap that follows connect straight away, with no
		// password dialog.
		relay.expect("standby force clear pc-03");
		StandIn.until(() -> list(a).getAdapter().getCount() == 3);
		tap(a, 1, 10);
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		relay.expect("connect pc-03 from center1 -> YES$$");

		tap(a, 1, 300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		typePassword("1234");
		// Menu item 3 asks the relay to reboot the client and reconnect it.
		relay.expect("reboot and reconnect pc-03");
	}
}
