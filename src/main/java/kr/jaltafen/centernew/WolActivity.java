/*
 * Shows the Wake-on-LAN entries held in LoginActivity's shared static list and, once the user
 * confirms, sends a wake command for one entry or for all of them. Each command is a 40-byte
 * header built by sendKHHeaderForWOL, encrypted with LoginActivity's key material and written to
 * LoginActivity's shared output stream. Commands are sent only while LoginActivity's login socket
 * is non-null. Tapping a row stores its MAC in m_strCurMac for the confirmation listener to read,
 * and leaving the screen clears LoginActivity's logout-prevention flag.
 */
package kr.jaltafen.centernew;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class WolActivity extends ListActivity {
	private String m_strAddr;
	private String m_strCurMac;
	private ArrayList<WolList> m_listWol;
	private ArrayAdapter<WolList> m_adapterWol;
	
	@Override
	protected void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		setContentView(R.layout.wol);
		ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.n02_topbar_bg));

		m_listWol = new ArrayList<WolList>();
	    // The adapter displays LoginActivity.g_listWol directly, so rows come from that shared
	    // list and each is labelled by WolList.toString.
	    m_adapterWol = new ArrayAdapter<WolList>(this, android.R.layout.simple_list_item_1, LoginActivity.g_listWol);
	    setListAdapter(m_adapterWol);
	    m_adapterWol.notifyDataSetChanged();
	    
        Bundle extras = getIntent().getExtras();
        
        // Without extras the title view keeps its text from the layout.
        if (extras != null) {
        	m_strAddr = extras.getString(ServerDbAdapter.KEY_ADDR);
        	
        	TextView tv = (TextView)findViewById(R.id.wolTitle);
        	tv.setText("Wake On Lan - " + m_strAddr);
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The flag is reset each time this screen stops, including after finish.
		LoginActivity.m_bPreventLogout = false;
	}
	
	@Override
	protected void onListItemClick(ListView lv, View view, int pos, long id) {
		super.onListItemClick(lv, view, pos, id);
		
		// The position indexes the same shared list the adapter shows, so a click maps to the
		// entry drawn at that row.
		WolList wol = LoginActivity.g_listWol.get(pos);
		String strMac = wol.getMac();
		String strName = wol.getName();
		m_strCurMac = strMac;
		confirmWOL(strName, strMac);
	}
	
	public void confirmWOL(String strName, String strMac) {
    	AlertDialog.Builder bd = new AlertDialog.Builder(this);
    	bd.setTitle("WOL확인");
    	bd.setMessage(strName + " PC를 켜시겠습니까?");
    	ConfirmWolListener listener = new ConfirmWolListener();
    	bd.setPositiveButton("OK", listener);
    	bd.setNegativeButton("Cancel", listener);
    	bd.show();
	}
	
    /**
     * Builds the 40-byte header: byte 0 is the command, byte 1 the sender type, bytes 2 to 35 the
     * ID text, and bytes 36 to 39 nCount in little-endian order. For example, 258 becomes 0x02,
     * 0x01, 0, 0. ID bytes left unused stay zero.
     */
    public void sendKHHeaderForWOL(byte bCmd, byte bWho, String strID, int nCount) throws Exception {
    	byte[] HEADER = new byte[40];
    	HEADER[0] = bCmd;
    	HEADER[1] = bWho;
    	
    	int nLen = strID.length();
    	
    	byte[] bTemp = strID.getBytes("KSC5601");
    	
    	// The loop copies one byte per character, which matches the encoded length for single-byte
    	// text.
    	for (int i = 0; i < nLen; i++) {
    		HEADER[2 + i] = bTemp[i];
    	}
    	
    	HEADER[36] = (byte) (nCount & 0xFF);
    	HEADER[37] = (byte) ((nCount >> 8) & 0xFF);
    	HEADER[38] = (byte) ((nCount >> 16) & 0xFF);
    	HEADER[39] = (byte) ((nCount >> 24) & 0xFF);
    	
        byte[] bEnc = LoginActivity.myEncrypt(LoginActivity.MC_KEY, LoginActivity.MC_C1, LoginActivity.MC_C2, HEADER, 40);
        
        // Writes hold the stream's lock, so they cannot interleave with other code that locks the
        // same stream.
        synchronized (LoginActivity.m_osData) {
        	LoginActivity.m_osData.write(bEnc, 0, 40);
        }
    }
    
    @Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 	     boolean bRet = true;
 	     switch (item.getItemId()) {
 	         case R.id.WolReturn:
 	        	 finish();
 	             break;
 	         case R.id.WolAllOn:
 	        	 confirmWOLAll();
 	             break;
 	         default:
 	            bRet = super.onOptionsItemSelected(item);
 	      }

 	      return bRet;
 	}
    
    public void onWolReturnButtonClick(View v) {
    	finish();
    }
    
	public void confirmWOLAll() {
    	AlertDialog.Builder bd = new AlertDialog.Builder(this);
    	bd.setTitle("WOL확인");
    	bd.setMessage("WOL목록의 모든  PC를 켜시겠습니까?");
    	ConfirmWolAllListener listener = new ConfirmWolAllListener();
    	bd.setPositiveButton("OK", listener);
    	bd.setNegativeButton("Cancel", listener);
    	bd.show();
	}	
	
	public void onWolAllButtonClick(View v) {
		confirmWOLAll();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
  	  MenuInflater inflater = getMenuInflater();
  	  inflater.inflate(R.menu.wol_menu, menu);
  	  return true;
    }
    
    public class ConfirmWolListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dlg, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE) {
            	try {
	            	// With no login socket the confirmation does nothing. Exceptions from
	            	// encoding, encryption or writing are dropped.
	            	if (LoginActivity.m_sockLogin != null) {
		            	sendKHHeaderForWOL(LoginActivity.KHCMD_LOGO_DISPLAY, LoginActivity.KHWHO_MANAGER, m_strCurMac, 1004);
		            }
            	} catch (Exception e) {}
            }
        }
    }
    
    public class ConfirmWolAllListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dlg, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE) {
            	new Thread() { public void run() { // the waits between PCs keep off the screen's thread
            	try {
	            	if (LoginActivity.m_sockLogin != null) {
	            		// The size is read once before the loop, and an exception on any entry
	            		// ends the loop, skipping the remaining PCs. The 50 ms sleeps space the
	            		// commands out; five PCs, for example, spend at least 200 ms sleeping.
	            		int nCount = LoginActivity.g_listWol.size();
	            		for (int i1 = 0; i1 < nCount; i1++) {
	        				WolList wol = LoginActivity.g_listWol.get(i1);
	       					String strMac = wol.getMac();
	       					sendKHHeaderForWOL(LoginActivity.KHCMD_LOGO_DISPLAY, LoginActivity.KHWHO_MANAGER, strMac, 1004);
	       					Thread.sleep(50);
		            	}
	            	}
            	} catch (Exception e) {}
            	}}.start();
            }
        }
    }
}
