/*
 * Shows a plain text screen with the app name and the package's version name; if looking up the
 * version fails, the text ends with an empty version.
 */
package kr.jaltafen.centernew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String strVersion = "";
		try {
			// Any lookup failure is ignored, so the screen still opens and shows "Version " with
			// nothing after it.
			strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		TextView tv = new TextView(this);
		tv.setPadding(20, 20, 20, 20);
		tv.setText(getString(R.string.app_name) + "\nVersion " + strVersion);
		setContentView(tv);
	}
}
