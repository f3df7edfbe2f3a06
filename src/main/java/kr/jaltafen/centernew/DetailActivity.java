/*
 * Edits one server entry: the address, the ID, the password and two ports. When the starting
 * intent carries extras, the fields are filled from them, which is the edit case; with no extras
 * they start empty, which is the add case. Save hands the five values back to the caller as a
 * result intent under the same ServerDbAdapter keys, and Cancel returns RESULT_CANCELED with no
 * data.
 */
package kr.jaltafen.centernew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class DetailActivity extends Activity {
	private EditText m_editAddr, m_editID, m_editPass, m_editPort1, m_editPort2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		m_editAddr = (EditText) findViewById(R.id.editAddr);
		m_editID = (EditText) findViewById(R.id.editID);
		m_editPass = (EditText) findViewById(R.id.editPass);
		m_editPort1 = (EditText) findViewById(R.id.editPort1);
		m_editPort2 = (EditText) findViewById(R.id.editPort2);

		// 수정일 때는 목록에서 넘겨준 값으로 채운다.
		Bundle extras = getIntent().getExtras();
		// Extras are null when the list opens this screen to add a new server.
		if (extras != null) {
			m_editAddr.setText(extras.getString(ServerDbAdapter.KEY_ADDR));
			m_editID.setText(extras.getString(ServerDbAdapter.KEY_ID));
			m_editPass.setText(extras.getString(ServerDbAdapter.KEY_PASS));
			m_editPort1.setText(extras.getString(ServerDbAdapter.KEY_PORT1));
			m_editPort2.setText(extras.getString(ServerDbAdapter.KEY_PORT2));
		}

		findViewById(R.id.detailSaveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText[] aEdit = { m_editAddr, m_editID, m_editPass, m_editPort1, m_editPort2 };
				for (EditText edit : aEdit) {
					// Each field is checked after trimming, so a field of only spaces counts as
					// empty and the screen stays open with a toast.
					if (edit.getText().toString().trim().length() == 0) {
						Toast.makeText(DetailActivity.this, "모든 항목을 입력해주세요.", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				Intent in = new Intent();
				in.putExtra(ServerDbAdapter.KEY_ADDR, m_editAddr.getText().toString().trim());
				in.putExtra(ServerDbAdapter.KEY_ID, m_editID.getText().toString().trim());
				// The password is the only value not trimmed, so leading or trailing spaces are
				// kept as part of it.
				in.putExtra(ServerDbAdapter.KEY_PASS, m_editPass.getText().toString());
				in.putExtra(ServerDbAdapter.KEY_PORT1, m_editPort1.getText().toString().trim());
				in.putExtra(ServerDbAdapter.KEY_PORT2, m_editPort2.getText().toString().trim());
				// The caller reads these extras back with the same keys that were used to fill the
				// fields.
				setResult(RESULT_OK, in);
				finish();
			}
		});

		findViewById(R.id.detailCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
