/*
 * Shows the manual layout and closes when its OK button is pressed.
 */
package kr.jaltafen.centernew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ManualActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual);

		findViewById(R.id.btnManualOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
