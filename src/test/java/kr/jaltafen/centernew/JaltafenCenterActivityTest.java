/*
 * Robolectric tests for the server list screen, which open it through the launcher intent and
 * drive it with menu clicks, list taps and dialog buttons. Adding and editing pass through a real
 * DetailActivity built from the intent the list started, and its result is fed back with
 * receiveResult. The static helpers are shared with LoginActivityTest and StandIn, so changing
 * what they return or consume affects those tests too.
 */
package kr.jaltafen.centernew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JaltafenCenterActivityTest {

	/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER entry. */
	static JaltafenCenterActivity launch() {
		// Resolves the manifest's launcher entry and fails if it points to any screen other than
		// JaltafenCenterActivity.
		Intent it = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("kr.jaltafen.centernew");
		assertEquals(JaltafenCenterActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(JaltafenCenterActivity.class, it).setup().get();
	}

	static String started(Activity a) {
		// Takes the next started intent off the queue, so a second call sees the start after it.
		Intent it = shadowOf(a).getNextStartedActivity();
		return it == null ? null : it.getComponent().getShortClassName();
	}

	static String row(JaltafenCenterActivity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.server_list);
		// Builds the row view through the adapter and joins its two text views as "name | id".
		android.view.View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.server_name)).getText() + " | " + ((TextView) v.findViewById(R.id.server_id)).getText();
	}

	static int rows(JaltafenCenterActivity a) {
		return ((ListView) a.findViewById(R.id.server_list)).getAdapter().getCount();
	}

	/** Opens DetailActivity with the intent the list started, types the fields and presses Save. */
	static Intent save(Intent it, String... fields) {
		// Builds DetailActivity from the given intent, so in the edit case the prefilled values
		// are loaded first and then overwritten.
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, it).setup().get();
		int[] ids = { R.id.editAddr, R.id.editID, R.id.editPass, R.id.editPort1, R.id.editPort2 };
		for (int i = 0; i < ids.length; i++)
			((EditText) d.findViewById(ids[i])).setText(fields[i]);
		d.findViewById(R.id.detailSaveButton).performClick();
		// Null means the form refused the input and stayed open.
		if (!d.isFinishing())
			return null;
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		return shadowOf(d).getResultIntent();
	}

	static void add(JaltafenCenterActivity a, String... fields) {
		shadowOf(a).clickMenuItem(R.id.mainAdd);
		// The menu starts the detail screen for a result; its intent is checked and then answered
		// with the saved fields.
		Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DetailActivity.class.getName(), it.getComponent().getClassName());
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, save(it, fields));
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The main looper is idled so that any work the button posts runs before the test goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void chooseOnRow(JaltafenCenterActivity a, int pos, int item) {
		// Tapping a row opens a dialog of choices; in these tests item 0 is login, 1 is edit and 2
		// is delete.
		shadowOf((ListView) a.findViewById(R.id.server_list)).performItemClick(pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void manualShowsOnFirstStartAndEveryEleventh() {
		assertEquals(".ManualActivity", started(launch()));
		for (int n = 2; n <= 10; n++)
			assertNull("start " + n, started(launch()));
		assertEquals(".ManualActivity", started(launch()));
	}

	@Test
	public void addPutsBothServersInTheList() {
		JaltafenCenterActivity a = launch();
		add(a, "127.0.0.1", "center1", "pw1", "9000", "9001");
		add(a, "relay.example", "center2", "pw2", "7000", "7001");
		assertEquals(2, rows(a));
		// The row's second view shows the ID followed by " - " and the first port.
		assertEquals("127.0.0.1 | center1 - 9000", row(a, 0));
		assertEquals("relay.example | center2 - 7000", row(a, 1));
	}

	@Test
	public void saveWithAnEmptyFieldIsRefused() {
		assertNull(save(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class), "127.0.0.1", "center1", "pw", "9000", ""));
		assertEquals("모든 항목을 입력해주세요.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editChangesTheRow() {
		JaltafenCenterActivity a = launch();
		add(a, "127.0.0.1", "center1", "pw1", "9000", "9001");
		chooseOnRow(a, 0, 1);
		Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, it).setup().get();
		// The edit intent carries the stored values, and the second port shows this.
		assertEquals("9001", ((EditText) d.findViewById(R.id.editPort2)).getText().toString());
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, save(it, "10.0.0.9", "center9", "pw9", "9100", "9101"));
		assertEquals(1, rows(a));
		assertEquals("10.0.0.9 | center9 - 9100", row(a, 0));
	}

	@Test
	public void deleteAsksFirstAndCancelKeepsTheRow() {
		JaltafenCenterActivity a = launch();
		add(a, "127.0.0.1", "center1", "pw1", "9000", "9001");
		chooseOnRow(a, 0, 2);
		press(AlertDialog.BUTTON_NEGATIVE);
		// The negative button leaves the row in place; only the positive one deletes it.
		assertEquals(1, rows(a));
		chooseOnRow(a, 0, 2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, rows(a));
	}

	@Test
	public void manualAndAboutOpenFromTheMenu() {
		JaltafenCenterActivity a = launch();
		// Consumes the manual that the first launch opened, so the next check sees the menu's
		// start.
		started(a);
		shadowOf(a).clickMenuItem(R.id.mainManual);
		assertEquals(".ManualActivity", started(a));
		shadowOf(a).clickMenuItem(R.id.mainAbout);
		Intent it = shadowOf(a).getNextStartedActivity();
		Activity about = Robolectric.buildActivity(AboutActivity.class, it).setup().get();
		TextView tv = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("JaltafenCenter\nVersion 1.0", tv.getText().toString());
	}

	/** Every resource the apk holds sits at the id that the committed R.java gives its name. */
	@Test
	public void resourcesKeepTheIdsOfR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				String name;
				try {
					// IDs that no resource answers to throw NotFoundException and are skipped.
					name = res.getResourceName(f.getInt(null));
				} catch (Resources.NotFoundException e) {
					continue;
				}
				assertEquals("kr.jaltafen.centernew:" + type.getSimpleName() + "/" + f.getName(), name);
				found++;
			}
		}
		// Exactly 72 of R's fields must resolve to a resource.
		assertEquals(72, found);
	}
}
