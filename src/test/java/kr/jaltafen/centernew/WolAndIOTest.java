/*
 * Drives the Wake-on-LAN and IO-board screens opened from a logged-in LoginActivity, with the
 * StandIn rule as the relay. Each step clicks a menu item, row or button, and relay.expect is then
 * given the line the relay should log, in the format RelayStandIn.log prints. Started activities
 * are taken from the login screen's shadow and built by hand. Toasts and LED drawables are read
 * back through shadows.
 */
package kr.jaltafen.centernew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WolAndIOTest {
	@Rule
	public final StandIn relay = new StandIn();

	/**
	 * Pops the intent, so the next call sees only later starts.
	 */
	static Intent nextStarted(LoginActivity a) {
		StandIn.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void wolListsThePcsAndWakesOneOrAll() {
		LoginActivity a = LoginActivityTest.loggedIn(relay);
		shadowOf(a).clickMenuItem(R.id.loginWol);
		relay.expect("wol list -> office pc 00:11:22:33:44:55,lab-pc 00:11:22:33:44:66");
		WolActivity w = Robolectric.buildActivity(WolActivity.class, nextStarted(a)).setup().get();
		assertEquals("Wake On Lan - 127.0.0.1", ((TextView) w.findViewById(R.id.wolTitle)).getText().toString());
		ListView list = w.getListView();
		assertEquals("office pc (00:11:22:33:44:55)", list.getAdapter().getItem(0).toString());
		assertEquals("lab-pc (00:11:22:33:44:66)", list.getAdapter().getItem(1).toString());

		// Row 1 is lab-pc, so only its MAC is woken once the dialog is confirmed.
		shadowOf(list).performItemClick(1);
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		relay.expect("wake 00:11:22:33:44:66 (1004)");

		// Wake all sends one message per PC, in list order.
		w.findViewById(R.id.wolAllButton).performClick();
		JaltafenCenterActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		relay.expect("wake 00:11:22:33:44:55 (1004)");
		relay.expect("wake 00:11:22:33:44:66 (1004)");

		shadowOf(w).clickMenuItem(R.id.WolReturn);
		assertTrue(w.isFinishing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void wolWithNoPcsIsToldByAToast() {
		LoginActivity a = relay.login("center2", "5678");
		// center2 has one client and no WOL entries, so the app must toast and start nothing.
		StandIn.until(() -> LoginActivityTest.list(a).getAdapter().getCount() == 1);
		shadowOf(a).clickMenuItem(R.id.loginWol);
		relay.expect("wol list -> none");
		StandIn.until(() -> "등록된 WOL목록이 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	static void ioPassword(LoginActivity a, String pass) {
		LoginActivityTest.tap(a, 3, 300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		LoginActivityTest.typePassword(pass);
	}

	static int led(STIOActivity s, int id) {
		// Compares the resource id the drawable came from, telling on from off without pixels.
		return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void ioBoardChecksItsPasswordAndDrivesTheRelays() {
		LoginActivity a = LoginActivityTest.loggedIn(relay);
		ioPassword(a, "wrong");
		relay.expect("io io-01 10 -> wrong password");
		StandIn.until(() -> "Jaltafen IO 장비 비밀번호 인증 실패.".equals(ShadowToast.getTextOfLatestToast()));

		ioPassword(a, "io1234");
		relay.expect("io io-01 10 -> password ok, bits 0x4");
		ActivityController<STIOActivity> c = Robolectric.buildActivity(STIOActivity.class, nextStarted(a)).setup();
		STIOActivity s = c.get();
		// Opening asks for status, command 11; bit 0x4 lights sensor 1 and leaves relay 3 off.
		relay.expect("io io-01 11 -> status, bits 0x4");
		StandIn.until(() -> led(s, R.id.SensorLED1) == R.drawable.on);
		assertEquals(R.drawable.off, led(s, R.id.RelayLED3));

		s.findViewById(R.id.Relay3On).performClick();
		// Command 05 sets relay 3's bit 0x10, so 0x4 becomes 0x14; 06 clears it back.
		relay.expect("io io-01 05 -> relay3 on, bits 0x14");
		StandIn.until(() -> led(s, R.id.RelayLED3) == R.drawable.on);
		s.findViewById(R.id.Relay3Off).performClick();
		relay.expect("io io-01 06 -> relay3 off, bits 0x4");
		StandIn.until(() -> led(s, R.id.RelayLED3) == R.drawable.off);

		long start = System.currentTimeMillis();
		s.findViewById(R.id.Relay4Push).performClick();
		// The click must return within 500 ms, so the wait between 07 and 08 runs off the main
		// thread.
		assertTrue("the push waits off the screen's thread", System.currentTimeMillis() - start < 500);
		relay.expect("io io-01 07 -> relay4 on");
		relay.expect("io io-01 08 -> relay4 off");

		// left and come back to: the status is asked for again
		c.pause().stop();
		long stopped = System.currentTimeMillis();
		StandIn.until(() -> System.currentTimeMillis() - stopped > 500);
		// Drops earlier lines so the expect below matches only a status request sent after the
		// restart.
		relay.lines.clear();
		c.restart().resume();
		relay.expect("io io-01 11 -> status");
	}
}
