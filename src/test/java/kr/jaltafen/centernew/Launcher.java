package kr.jaltafen.centernew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, played by Robolectric: starts the app from the manifest's launcher entry as Android
 * would, lets it settle, prints what the screen lists and saves a picture of the window to target/.
 * Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Intent it = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("kr.jaltafen.centernew");
		Activity a = Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("screen: " + a.getTitle());
		ListView list = (ListView) a.findViewById(R.id.server_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.server_name)).getText() + " / " + ((TextView) row.findViewById(R.id.server_id)).getText());
		}
		Intent next = shadowOf(a).peekNextStartedActivity();
		if (next != null)
			System.out.println("then started: " + next.getComponent().getShortClassName());
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/launcher.png");
	}
}
