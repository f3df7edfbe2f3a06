/*
 * Lists saved relay servers from a local database and lets the user log in to, edit or delete one
 * through a popup of choices. Tapping a row records its list index and row id in fields that are
 * read later by the popup listener, the delete confirmation and the edit result handler, so a row
 * must be tapped before any of those run. Adding and editing go through DetailActivity, and
 * onActivityResult writes its returned extras to the database. Every change then reloads the list
 * with fillList, which refills the same list the adapter displays. A launch counter kept in shared
 * preferences decides when the manual opens on start.
 */
package kr.jaltafen.centernew;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class JaltafenCenterActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the
	 * ACTIVITY_CONNECT case there does nothing.
	 */
	public static final int ACTIVITY_ADD = 0;
	public static final int ACTIVITY_EDIT = 1;
	public static final int ACTIVITY_LOGIN = 10;
	public static final int ACTIVITY_CONNECT = 11;
	
	/**
	 * Row id and list position of the last tapped server. Both keep their values until another row
	 * is tapped.
	 */
	private long m_lCurrentRowId = 0;
	private int m_nCurrentListIndex = 0;
	private AlertDialog.Builder m_adBuilder;
	private ServerDbAdapter mDbServer;
	/**
	 * Backing list shared with the adapter. fillList clears and refills it in place, so the
	 * adapter is notified afterward rather than replaced.
	 */
	private ArrayList<RelayServer> m_listServer;
	private ArrayAdapter<RelayServer> m_adapterServer;
	/**
	 * Outer activity reference that the inner listeners use as the Intent context and to reach
	 * processDeleteServer.
	 */
	private JaltafenCenterActivity pThis;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The default input method id is read only to be logged.
        String strIM = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        Log.d("JaltafenCenterActivity", "keyboard_type:" + strIM);
        
        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.n02_topbar_bg));
        
        ListView list = (ListView)findViewById(R.id.server_list);
        setTitle("JaltafenCenter");
        m_listServer = new ArrayList<RelayServer>();
        // The adapter is built over m_listServer, so the list must be created on the line above
        // before this constructor hands it to the superclass.
        m_adapterServer = new IconicAdapter(this);
        list.setAdapter(m_adapterServer);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// The builder is assigned later in onCreate, but row taps can only arrive after
				// onCreate returns, so it is set by then. Each tap retitles the shared builder
				// with the row's address and shows a new dialog from it.
				m_nCurrentListIndex = pos;
				RelayServer relsvr = m_listServer.get(m_nCurrentListIndex);
				m_lCurrentRowId = relsvr.getRowId();
				String strAddress = relsvr.getAddr();
				
				m_adBuilder.setTitle(Html.fromHtml("<font color='#02cccc'>" + strAddress + "</font>"));
				m_adBuilder.show();
			}
        });
        
        mDbServer = new ServerDbAdapter(this);
        mDbServer.open();
        m_nCurrentListIndex = 0;
        
        pThis = this;
        
        // Item positions become the popup listener's which values: 0 starts login, 1 starts
        // editing and 2 asks to delete. Position 3 has no branch, so it only closes the dialog.
        String items[] = {"로그인", "수정", "삭제", "취소"};
    	m_adBuilder = new AlertDialog.Builder(this);
    	m_adBuilder.setTitle("선택해주세요");
    	MyPopupMenuListener listener = new MyPopupMenuListener();
    	m_adBuilder.setItems(items, listener);
    	m_adBuilder.create();
        
        // The database was opened above, before this first load, because fillList queries it.
        fillList();
        
		SharedPreferences pref = getSharedPreferences("Setting", MODE_PRIVATE);
		int countManualPopup = pref.getInt("count_manual_popup", 0);
		countManualPopup++;
		
		// The stored count cycles through 0 to 10. The first launch stores 1, launches two to ten
		// store 2 to 10, the eleventh reaches 11 and stores 0, and the twelfth stores 1 again. So
		// the manual opens on the first launch and after that on two launches in a row every
		// eleven launches.
		if (10 < countManualPopup)
			countManualPopup = 0;
		
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("count_manual_popup", countManualPopup);
		edit.commit();
		
		//카운터가 주기의 처음(0 또는 1)일 때 매뉴얼을 보여준다.
		if (1 >= countManualPopup) {
			Intent i = new Intent(this, ManualActivity.class);
			startActivity(i);
		}
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	Log.d("JaltafenCenterActivity", "onPause");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.d("JaltafenCenterActivity", "onDestroy");
    	// The field is cleared after closing, so a later call finds null and skips the close.
    	if (mDbServer != null) {
    		mDbServer.close();
    	}
    	mDbServer = null;
    }
    
    /**
     * Turns each pair of lowercase hex digits into one byte, high digit first: for "1f" the digits
     * give 1<<4 plus 15, which is 31. The length is halved with integer division, so an odd
     * trailing character is ignored.
     */
    private byte[] hexToBytes(String hex)
    {
    	String HEXINDEX = "0123456789abcdef";
    	int len = hex.length() / 2;
    	byte[] data = new byte[len];
    	int i;
    	
    	int p1;
    	
    	for (i = 0, p1 = 0; i < len; i++)
    	{
    		char c1 = hex.charAt(p1++);
    		char c2 = hex.charAt(p1++);
    		int i1 = (HEXINDEX.indexOf(c1) & 0x0f) << 4;
    		i1 += HEXINDEX.indexOf(c2) & 0x0f;
    		data[i] = (byte)i1;
    	}
    	
    	return data;
    }
    
    /**
     * Appends spaces until the length is a multiple of 16, and always adds at least one. A
     * 5-character string gains 11 spaces to reach 16, while a 16-character string gains a full 16
     * to reach 32.
     */
    private String padString(String source) 
    {
    	int padLth;
    	char paddingChar = ' ';
    	int size = 16;
    	
    	padLth = size - (source.length() % size);
    	
    	for (int i = 0; i < padLth; i++) {
  	      source += paddingChar;
  	      
  	    }
    	return source;
    }
    
    /**
     * Shows an OK/Cancel confirmation. Only OK, handled by DeleteListener, deletes the row whose
     * id the last row tap recorded.
     */
    public void processDeleteServer() {
    	AlertDialog.Builder bd = new AlertDialog.Builder(this);
    	bd.setTitle("삭제확인");
    	bd.setMessage("정말로 삭제 하시겠습니까?");
    	DeleteListener listener = new DeleteListener();
    	bd.setPositiveButton("OK", listener);
    	bd.setNegativeButton("Cancel", listener);
    	bd.show();
    }

    /**
     * Reloads every stored server into m_listServer. The list is cleared first so repeated calls
     * add no duplicates, the cursor is walked getCount times from its first row, and the adapter
     * is then told the data changed. A null cursor leaves the list untouched. Any exception is
     * swallowed, keeping whatever rows were added before it.
     */
    private void fillList() {
    	try {    		
    		Cursor resServer = mDbServer.fetchAllFromServerDb();
    		if (resServer != null) {
    			m_listServer.clear();
    			resServer.moveToFirst();
    			int nCount = resServer.getCount();
    			for (int i = 0; i < nCount; i++) {
					// Each row becomes a RelayServer built from its six columns. The ports are
					// read as strings because the table stores them as text.
					RelayServer svr = new RelayServer (
							resServer.getInt(resServer.getColumnIndexOrThrow(ServerDbAdapter.KEY_ROWID)),
							resServer.getString(resServer.getColumnIndexOrThrow(ServerDbAdapter.KEY_ID)),
							resServer.getString(resServer.getColumnIndexOrThrow(ServerDbAdapter.KEY_PASS)),
							resServer.getString(resServer.getColumnIndexOrThrow(ServerDbAdapter.KEY_ADDR)),
							resServer.getString(resServer.getColumnIndexOrThrow(ServerDbAdapter.KEY_PORT1)),
							resServer.getString(resServer.getColumnIndexOrThrow(ServerDbAdapter.KEY_PORT2))
					);
					m_listServer.add(svr);
    				resServer.moveToNext();
    			}
    			m_adapterServer.notifyDataSetChanged();
    			resServer.close();
    		}
    	} catch (Exception ex) {}    		
    }
    
    /**
     * Adapter over m_listServer that draws each server with a fixed icon, its address, and its
     * user id joined to its first port.
     */
    class IconicAdapter extends ArrayAdapter {
    	Activity context;
    	
    	IconicAdapter(Activity context) {
    		super(context, R.layout.server_item, m_listServer);
    		this.context = context;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		// A new row view is inflated on every call; convertView is not reused.
    		View row = context.getLayoutInflater().inflate(R.layout.server_item, null);
    		
    		RelayServer relsvr = m_listServer.get(position);
    		String strID = relsvr.getUserID();
    		int nPort1 = relsvr.getPort1();
			
    		ImageView img = (ImageView)row.findViewById(R.id.server_img);
    		img.setImageResource(R.drawable.n02_server_icon);
    		
    		TextView nameText = (TextView)row.findViewById(R.id.server_name);
    		String strAddr = relsvr.getAddr();
    		nameText.setText(strAddr);
    		
    		TextView idText = (TextView)row.findViewById(R.id.server_id);
    		// With user id "admin" and port 8000 this line reads "admin - 8000".
    		idText.setText(strID + " - " +nPort1);
    		return(row);
    	}

    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
        	super.onActivityResult(requestCode, resultCode, intent);
        	// If a launched activity returns no intent, getExtras throws and the catch below drops
        	// the result without any change.
        	Bundle extras = intent.getExtras();
        	
        	switch(requestCode)
        	{
        	case ACTIVITY_ADD:
        		if (resultCode == RESULT_OK) {
        			String strAddr, strID, strPass, strPort1, strPort2;
        			strAddr = extras.getString(ServerDbAdapter.KEY_ADDR);
        			strID = extras.getString(ServerDbAdapter.KEY_ID);
        			strPass = extras.getString(ServerDbAdapter.KEY_PASS);
        			strPort1 = extras.getString(ServerDbAdapter.KEY_PORT1);
        			strPort2 = extras.getString(ServerDbAdapter.KEY_PORT2);
            		// The ports arrive as strings and are stored unchanged in the table's text
            		// columns.
            		mDbServer.insertToServerDb(strID, strPass, strAddr, strPort1, strPort2);
        			fillList();
        		}
        		break;
        	case ACTIVITY_EDIT:
        		if (resultCode == RESULT_OK) {
        			String strAddr, strID, strPass, strPort1, strPort2;
        			strAddr = extras.getString(ServerDbAdapter.KEY_ADDR);
        			strID = extras.getString(ServerDbAdapter.KEY_ID);
        			strPass = extras.getString(ServerDbAdapter.KEY_PASS);
        			strPort1 = extras.getString(ServerDbAdapter.KEY_PORT1);
        			strPort2 = extras.getString(ServerDbAdapter.KEY_PORT2);
        			// The update targets the row id recorded by the last row tap, not any id in
        			// the returned extras.
        			mDbServer.updateServerDb(m_lCurrentRowId, strID, strPass, strAddr, strPort1, strPort2);
        			fillList();
        		}
        		// falls through
        	case ACTIVITY_LOGIN:
        		// This runs for login results and also, through the fall-through, after a
        		// successful edit, so a successful edit reloads the list a second time.
        		if (resultCode == RESULT_OK) {
        			fillList();
        		}
        		break;        		
        	case ACTIVITY_CONNECT:
            	break;
        	}
        } catch (Exception ex) {}
	}
		  
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			  MenuInflater inflater = getMenuInflater();
			  inflater.inflate(R.menu.main_menu, menu);
			  return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Returns true for the three items handled here; all other items go to the superclass.
			boolean bRet = true;
			switch (item.getItemId()) {
				case R.id.mainAdd:
			  	{
		    		Intent it = new Intent(this, DetailActivity.class);
		    		// Started for a result so that the new server's fields come back to
		    		// onActivityResult under ACTIVITY_ADD.
		    		startActivityForResult(it, ACTIVITY_ADD);
		    	}
				break;
					
				case R.id.mainManual:
				{
		    		Intent i = new Intent(this, ManualActivity.class);
		    		startActivity(i);
				}
				break;
					
				case R.id.mainAbout:
				{
		    		Intent i = new Intent(this, AboutActivity.class);
		    		startActivity(i);
				}
				break;
					
				default:
			 	bRet = super.onOptionsItemSelected(item);
			}
			return(bRet);
		}


    public class MyPopupMenuListener implements DialogInterface.OnClickListener {
    	@Override
    	public void onClick(DialogInterface dlg, int which) {
    		// which is the position of the tapped entry in the items array set up in onCreate.
    		if (which == 0) {
        		RelayServer relsvr = m_listServer.get(m_nCurrentListIndex);
    			long lRowId = relsvr.getRowId();
    			String strAddr = relsvr.getAddr();
    			String strID = relsvr.getUserID();
    			String strPass = relsvr.getPassword();
    			int nPort1 = relsvr.getPort1();
    			int nPort2 = relsvr.getPort2();
    			
    			Intent i = new Intent(pThis, LoginActivity.class);
    			i.putExtra(ServerDbAdapter.KEY_ROWID, lRowId);
    			i.putExtra(ServerDbAdapter.KEY_ADDR, strAddr);
    			i.putExtra(ServerDbAdapter.KEY_ID, strID);
    			i.putExtra(ServerDbAdapter.KEY_PASS, strPass);
    			// Login receives the ports as ints, while the edit branch below sends them as
    			// strings.
    			i.putExtra(ServerDbAdapter.KEY_PORT1, nPort1);
    			i.putExtra(ServerDbAdapter.KEY_PORT2, nPort2);
    			startActivityForResult(i, ACTIVITY_LOGIN);
    		}
    		else if (which == 1) {
        		RelayServer relsvr = m_listServer.get(m_nCurrentListIndex);
    			long lRowId = relsvr.getRowId();
    			String strAddr = relsvr.getAddr();
    			String strID = relsvr.getUserID();
    			String strPass = relsvr.getPassword();
    			// The ports are formatted back to strings, the same form in which the add and edit
    			// results return them.
    			String strPort1 = String.format("%d", relsvr.getPort1());
    			String strPort2 = String.format("%d", relsvr.getPort2());
    			
    			Intent i = new Intent(pThis, DetailActivity.class);
    			i.putExtra(ServerDbAdapter.KEY_ROWID, lRowId);
    			i.putExtra(ServerDbAdapter.KEY_ADDR, strAddr);
    			i.putExtra(ServerDbAdapter.KEY_ID, strID);
    			i.putExtra(ServerDbAdapter.KEY_PASS, strPass);
    			i.putExtra(ServerDbAdapter.KEY_PORT1, strPort1);
    			i.putExtra(ServerDbAdapter.KEY_PORT2, strPort2);
    			startActivityForResult(i, ACTIVITY_EDIT);
    		}
    		else if (which == 2) {
    			// Nothing is deleted here; deletion waits for the confirmation dialog.
    			pThis.processDeleteServer();
    		}
    	}
		
    }
    
    public class DeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dlg, int which) {
            // Cancel leaves the database alone. After a delete the list is reloaded so the removed
            // server disappears.
            if (which == DialogInterface.BUTTON_POSITIVE) {
            	mDbServer.deleteFromServerDb(m_lCurrentRowId);
            	fillList();
            }
        }
    }
}
