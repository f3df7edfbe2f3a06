/*
 * Keeps a manager's login session to a relay server over one TCP socket, lists the clients the
 * server reports, and opens remote-control, IO-device and WOL screens for a chosen client.
 * onCreate starts loginToServer on a worker thread. After a successful reply, the UI thread starts
 * the reader thread m_thSocket, an 18-second keep-alive Timer and the first list request. Every
 * outgoing message starts with a 40-byte header built by sendKHHeader and scrambled by myEncrypt,
 * and the reader dispatches incoming headers by byte 0, posting UI work to m_myHandler. The socket
 * and streams are static, processLogout or onDestroy tears them down, and m_bPreventLogout lets
 * child screens open without onPause ending the session.
 */
package kr.jaltafen.centernew;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields below are used from the login worker, m_thSocket, the keep-alive Timer and the UI
 * thread; the only writes guarded by a lock are those to m_osData inside sendKHHeader and
 * sendWiznetMessage.
 */
@TargetApi(9)
public class LoginActivity extends Activity {

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 프로토콜 명령 상수들
	public static final byte KHCMD_AUDIO = 4;
	/**
	 * KHCMD_REMOTE carries a session request (count 301 in connect), and KHCMD_REMOTE_REPLY
	 * carries both the client's answer and the manager's standby-password verdict (counts 300 and
	 * 400).
	 */
	public static final byte KHCMD_REMOTE = 2;
	public static final byte KHCMD_REMOTE_CLOSE = 3;
	public static final byte KHCMD_REMOTE_REPLY = 13;

	public static final byte KHCMD_FILE = 10;
	public static final byte KHCMD_FILE_START = 9;
	public static final byte KHCMD_FILE_END = 11;
	public static final byte KHCMD_FILE_CANCEL = 12;

	/**
	 * Values for header byte 0. KHCMD_FORCE is ORed onto KHCMD_CHECKID (32 | 1 = 33) for the
	 * forced login that follows a duplicate-ID reply.
	 */
	public static final byte KHCMD_CHECKID = 1;
	public static final byte KHCMD_ALIVE = 7;
	public static final byte KHCMD_CHAT = 6;
	public static final byte KHCMD_GETLIST = 5;
	public static final byte KHCMD_FORCE = 32;
	public static final int KHCMD_FILE_REQ_DRV = 128;
	public static final int KHCMD_FILE_REP_DRV = 129;
	public static final int KHCMD_FILE_REQ_PATH = 129;
	public static final int KHCMD_FILE_REP_PATH = 131;
	public static final int KHCMD_FILE_REMOTE_DEL = 132;
	public static final int KHCMD_FILE_REMOTE_NEW = 133;
	public static final int KHCMD_FILE_REQ_TLIST = 134;
	public static final int KHCMD_FILE_REP_TLIST = 135;
	public static final int KHCMD_FILE_REQ_DOWNLOAD = 136;

	/**
	 * Sent as the count of a KHCMD_ALIVE header to act on the selected client; MyPasswordListener2
	 * sends DISCONNECT, FORCECLEAR and REBOOT.
	 */
	public static final int KHCMD_ALIVE_DISCONNECT = 9009;
	public static final int KHCMD_ALIVE_FORCECLEAR = 9010;
	public static final int KHCMD_ALIVE_REBOOT = 9011;
	public static final int KHCMD_ALIVE_SHUTDOWN = 9014;
	public static final int KHCMD_ALIVE_FMWARE = 9012;
	public static final int KHCMD_ALIVE_REM_DISCON = 9008;

	/**
	 * Incoming KHCMD_ALIVE headers whose count has this value in its low 16 bits carry IO-device
	 * status, with a sub-command in the high 16 bits.
	 */
	public static final int KHCMD_ALIVE_GET_UB = 3201;

	/**
	 * Header byte 1 values; every send here uses KHWHO_MANAGER except the logout notice in
	 * processLogout.
	 */
	public static final byte KHWHO_CLIENT = 17;
	public static final byte KHWHO_MANAGER = 18;

	public static final int KHCMD_ALIVE_MAXLOGIN = 9013;
	public static final int KHCMD_ALIVE_RS_REBOOT = 9015;

	/**
	 * Seed and the two multipliers for myEncrypt and myDecrypt; both ends must use the same three
	 * values or the byte streams diverge from the first byte.
	 */
	public static final int MC_KEY = 0xd4c3;
	public static final int MC_C1 = 0xfc51;
	public static final int MC_C2 = 0xe3b2;

	public static final byte KHCMD_SEND_URL = 8;

	public static final byte KHCMD_UPDATE = 64;

	public static final byte KHCMD_INVITE = 15;

	public static final byte KHCMD_LOGO_DISPLAY = 14;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 상수
	public static final int ORIENTATIN_PORTRAIT = 1;
	/**
	 * Orientation and quality are passed unchanged as extras to VncCanvasActivity by
	 * startVncViewer.
	 */
	public static final int ORIENTATIN_LANDSCAPPE = 0;
	public static final int QUALITY_LOW = 0;
	public static final int QUALITY_HIGH = 1;

	/**
	 * Decoded from one status byte by SetLEDStatus; MyPasswordListener2 clears the first four
	 * before an IO password check.
	 */
	public static boolean m_bSensor1IsOn;
	public static boolean m_bSensor2IsOn;
	public static boolean m_bRelay1IsOn;
	public static boolean m_bRelay2IsOn;
	public static boolean m_bRelay3IsOn;
	public static boolean m_bRelay4IsOn;

	/**
	 * Set from the tapped row and used as the target ID in every per-client header.
	 */
	public static String m_strCurrentClientID;
	public static String m_strCenterID;
	public static String m_strIOPass;
	/**
	 * When set, SetLEDStatus runs its SetLEDStatus runnable on the UI thread after each status
	 * change.
	 */
	public static STIOActivity stio;
	public static ArrayList<WolList> g_listWol;
	/**
	 * Set just before a child screen opens so the following onPause keeps the session; onPause
	 * then resets it, so it covers exactly one pause.
	 */
	public static boolean m_bPreventLogout;
	public static Context mContext;

	/**
	 * Starts false, so the first sort press orders the list descending.
	 */
	private boolean bSortAscending = false;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	// 변수
	private View m_vwPass;
	private Handler m_myHandler;
	private Timer m_tmAlive;
	private AlertDialog.Builder m_adBuilder;
	private AlertDialog.Builder m_adBuilder_IO;

	private int m_nCurrentListIndex;
	/**
	 * Standby text from the client's reply, including its trailing $$, compared in
	 * MyPasswordListener.
	 */
	private String m_strStandbyPass;

	private ArrayList<ClientInfo> m_listClient;
	private ArrayAdapter<ClientInfo> m_adapterClient;
	/**
	 * Client count parsed from the list header; it sets how many 104-byte records are decoded.
	 */
	private int m_nClientCount;

	private int m_nOrientation;
	private int m_nQuality;
	private int m_nPasswordMode; // 1: 강제퇴장, 2: standby 강제해제, 3: 재연결, 4: Jaltafen IO, 0: 기본
	/**
	 * Parsed from the login reply and sent as the count of list requests and of the logout notice.
	 */
	private int m_nRoomNumber;
	String m_strID;
	String m_strPass;
	String m_strAddr;
	/**
	 * Filter for the next list only; cleared after each list is decoded and ignored when shorter
	 * than 2 characters.
	 */
	private String m_SearchText = "";

	int m_nPort1, m_nPort2;
	/**
	 * Loop condition for m_thSocket; a read already blocked ends only when the socket is closed.
	 */
	private boolean m_bIsThreadRun;

	private int m_nCurrentRowId;
	private long m_lCurrentRoom;
	/**
	 * Shared connection for every sender; null means logged out, and senders skip their work or
	 * stop when they see it.
	 */
	public static Socket m_sockLogin;
	public static DataInputStream m_isData;
	public static OutputStream m_osData;
	public static LoginActivity pThis;
	private int touchPositionX;

	@Override
	protected void onCreate(Bundle savedInstancesState) {
		if (Build.VERSION.SDK_INT >= 9) {
			StrictMode.enableDefaults();
		}
		super.onCreate(savedInstancesState);

		setContentView(R.layout.login);
		ActionBar bar = getActionBar();

		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.n02_topbar_bg));

		ListView clientList = (ListView) findViewById(R.id.client_list);

		m_nOrientation = ORIENTATIN_LANDSCAPPE;

		m_nPasswordMode = 0;
		pThis = this;
		mContext = this;
		g_listWol = new ArrayList<WolList>();

		m_listClient = new ArrayList<ClientInfo>();
		m_adapterClient = new IconicAdapter(this);
		clientList.setAdapter(m_adapterClient);
		clientList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Records the x position of each touch so the click handler can tell which part of the row
		// was hit; returning false lets the list still deliver the click.
		clientList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				touchPositionX = (int) event.getX();
				return false;
			}
		});

		clientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, final int pos, long id) {
				LoginActivity.this.m_nCurrentListIndex = pos;

				RelativeLayout clientItemLayout = (RelativeLayout) findViewById(R.id.clientItemLayout);

				// For a row 1080 pixels wide the cutoff is 880, so a touch at x 900 opens the
				// action menu and one at x 850 asks to connect.
				int width = clientItemLayout.getWidth();
				int height = clientItemLayout.getHeight();

				Log.e("", "touchPositionX :" + touchPositionX);
				Log.e("", "width :" + width);
				Log.e("", "height :" + height);

				// 항목 오른쪽 끝을 누르면 메뉴, 그 외에는 바로 연결
				if (touchPositionX > width - 200) {
					showConnectMenu(pos);
				} else {
					processConnect(pos);
				}
			}

		});

		m_myHandler = new Handler();

		m_bPreventLogout = false;

		// Address, login ID, password and both ports come from the launching intent; without
		// extras they stay null or 0, and loginToServer ends in code 109.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			m_strAddr = bundle.getString(ServerDbAdapter.KEY_ADDR);
			m_strID = bundle.getString(ServerDbAdapter.KEY_ID);
			m_strPass = bundle.getString(ServerDbAdapter.KEY_PASS);
			m_nPort1 = bundle.getInt(ServerDbAdapter.KEY_PORT1);
			m_nPort2 = bundle.getInt(ServerDbAdapter.KEY_PORT2);
		}

		// Item positions 0 to 4 map to buttonId in MyConnectMenuListener; position 4 has no
		// branch, so Cancel only closes the list.
		String[] aStrings = { "연결하기", "강제퇴장", "Standby 강제해제", "재부팅후 재연결", "취소" };

		m_adBuilder = new AlertDialog.Builder(this);
		m_adBuilder.setTitle("선택해주세요");
		MyConnectMenuListener listener = new MyConnectMenuListener();
		m_adBuilder.setItems(aStrings, listener);
		m_adBuilder.create();

		// Jaltafen IO 장비 제어 메뉴
		String[] aStrings_IO = { "Jaltafen IO 제어", "취소" };
		m_adBuilder_IO = new AlertDialog.Builder(this);
		m_adBuilder_IO.setTitle("선택해주세요");
		MyConnectMenuListener_IO listener_io = new MyConnectMenuListener_IO();
		m_adBuilder_IO.setItems(aStrings_IO, listener_io);
		m_adBuilder_IO.create();

		m_bIsThreadRun = false;
		// Login blocks on the socket, so it runs off the UI thread and posts everything visible
		// back through m_myHandler.
		new Thread() { public void run() { loginToServer(false); } }.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("LoginActivity", "HHHHHHHH LoginActivity - onPause");
		// Any pause not flagged by m_bPreventLogout ends the session and finishes the activity.
		if (!m_bPreventLogout)
			processLogout();
		else
			m_bPreventLogout = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("LoginActivity", "LoginActivity - onRestart");
		// Coming back from a child screen refreshes the list over the still-open socket; with no
		// socket the request is skipped.
		sendGetClientListMessage();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes everything without the logout notice that processLogout sends; closing the
		// streams ends m_thSocket's blocked read.
		m_bIsThreadRun = false;
		if (m_tmAlive != null)
			m_tmAlive.cancel();
		m_tmAlive = null;
		if (m_sockLogin != null) {
			try {
				m_isData.close();
				m_osData.close();
				m_sockLogin.close();
			} catch (Exception e) {

			}
		}
		m_sockLogin = null;
	}

	private void showConnectMenu(int position) {
		ClientInfo ci = m_listClient.get(position);
		m_strCurrentClientID = ci.getClientID();

		m_lCurrentRoom = ci.getRoomNumber();

		if (m_lCurrentRoom == 10006) // Jaltafen IO 장비전용 방번호
		{
			m_adBuilder_IO.setTitle(m_strCurrentClientID);
			m_adBuilder_IO.show();
		} else {
			m_adBuilder.setTitle(Html.fromHtml("<font color='#02cccc'>" + m_strCurrentClientID + "</font>"));
			m_adBuilder.show();
		}
	}

	private void processConnect(int position) {
		ClientInfo ci = m_listClient.get(position);
		m_strCurrentClientID = ci.getClientID();
		// A public IP under 3 characters is treated as absent (the row is also drawn gray), so the
		// user is asked to refresh instead.
		if (ci.getPublicIP().length() < 3) {
			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setTitle("알림");
			bd.setMessage("Refresh 하신 후 다시 시도해주세요");
			EmptyListener listener = new EmptyListener();
			bd.setPositiveButton("OK", listener);
			bd.show();
		} else {
			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setTitle(m_strCurrentClientID);
			bd.setMessage("연결하시겠습니까?");
			ConnectListener listener = new ConnectListener();
			bd.setPositiveButton("OK", listener);
			bd.setNegativeButton("Cancel", listener);
			bd.show();
		}
	}

	/**
	 * Sends a KHCMD_REMOTE header with count 301, then a separate 32-byte zero-padded block with
	 * the center ID, encrypted on its own. The client's answer arrives later as KHCMD_REMOTE_REPLY
	 * in m_thSocket.
	 */
	private void connect() {
		try {
			sendKHHeader(LoginActivity.KHCMD_REMOTE, LoginActivity.KHWHO_MANAGER, m_strCurrentClientID, 300 + 1);
			byte[] bID = new byte[32];
			byte[] buffer = m_strID.getBytes("KSC5601");
			int nLen = buffer.length;
			for (int i = 0; i < nLen; i++) {
				bID[i] = buffer[i];
			}
			bID = myEncrypt(MC_KEY, MC_C1, MC_C2, bID, 32);
			m_osData.write(bID, 0, bID.length);
		} catch (Exception e) {

		}
	}

	/**
	 * Each output byte is the input XOR bits 8 to 15 of the running int c, and c then becomes (c +
	 * unsigned output byte) * c1 + c2 with int wraparound. State restarts from the seed on every
	 * call, so each block must be decrypted separately at the same boundaries. With MC_KEY, c >> 8
	 * gives 0xD4, so 'A' (0x41) becomes 0x95. A length of 0 or less returns null, and a length
	 * past the end of source throws.
	 */
	public static byte[] myEncrypt(int c, int c1, int c2, byte source[], int length) {
		byte dest[] = new byte[length];
		if (length <= 0) {
			dest = null;
		} else {
			for (int i = 0; i < length; i++) {
				dest[i] = (byte) (source[i] ^ (c >> 8));
				// Adding 256 turns a negative byte back into its unsigned value: 0x95, stored as
				// -107, adds 149.
				if (dest[i] < 0)
					c = ((c + 256 + dest[i]) * c1 + c2);
				else
					c = ((c + dest[i]) * c1 + c2);
			}
		}

		return dest;
	}

	/**
	 * Inverse of myEncrypt: c is fed with the ciphertext byte o read before the XOR, which is the
	 * byte myEncrypt fed in, so both sides advance c identically and 0x95 decrypts back to 0x41.
	 */
	public static byte[] myDecrypt(int c, int c1, int c2, byte source[], int length) {
		byte dest[] = new byte[length];
		byte o;
		if (length <= 0) {
			dest = null;
		} else {
			for (int i = 0; i < length; i++) {
				o = source[i];
				dest[i] = (byte) (source[i] ^ (c >> 8));
				if (o < 0)
					c = ((c + 256 + o) * c1 + c2);
				else
					c = ((c + o) * c1 + c2);
			}
		}

		return dest;
	}

	@SuppressWarnings("deprecation")
	private void showPasswordAlert() {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_vwPass = li.inflate(R.layout.password_layout, null);
		EditText editPassword = (EditText) m_vwPass.findViewById(R.id.editPassword);

		AlertDialog.Builder adPassword = new AlertDialog.Builder(LoginActivity.pThis);
		adPassword.setTitle("Standby 비밀번호");
		adPassword.setView(m_vwPass);

		MyPasswordListener pass = new MyPasswordListener();
		adPassword.setPositiveButton("OK", pass);
		adPassword.setNegativeButton("Cancel", pass);
		adPassword.create();
		adPassword.show();
		editPassword.requestFocus();
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Bits 0 to 5 map to relay 1, relay 2, sensor 1, sensor 2, relay 3 and relay 4; for example,
	 * 0x05 turns on relay 1 and sensor 1 and turns off the rest. It is called from m_thSocket, so
	 * the view update goes through runOnUiThread.
	 */
	public void SetLEDStatus(byte bStatus) {
		if ((bStatus & 0x01) == 0x01)
			m_bRelay1IsOn = true;
		else
			m_bRelay1IsOn = false;
		if ((bStatus & 0x02) == 0x02)
			m_bRelay2IsOn = true;
		else
			m_bRelay2IsOn = false;
		if ((bStatus & 0x04) == 0x04)
			m_bSensor1IsOn = true;
		else
			m_bSensor1IsOn = false;
		if ((bStatus & 0x08) == 0x08)
			m_bSensor2IsOn = true;
		else
			m_bSensor2IsOn = false;

		if ((bStatus & 0x10) == 0x10)
			m_bRelay3IsOn = true;
		else
			m_bRelay3IsOn = false;
		if ((bStatus & 0x20) == 0x20)
			m_bRelay4IsOn = true;
		else
			m_bRelay4IsOn = false;

		if (stio != null) {
			runOnUiThread(stio.SetLEDStatus);
		}
	}

	/**
	 * Called from m_thSocket and from a delayed handler. The flag is set first so the pause caused
	 * by the viewer keeps the session, and the viewer gets the second port while the login socket
	 * uses the first.
	 */
	public void startVncViewer() {
		m_bPreventLogout = true;
		Intent vnc = new Intent(LoginActivity.this, VncCanvasActivity.class);
		vnc.putExtra(VncConstants.CONNECTION, "jaltafen.kr");
		vnc.putExtra(VncConstants.CENTERID, m_strID);
		vnc.putExtra(VncConstants.CLIENTID, m_strCurrentClientID); // 고객 아이디
		vnc.putExtra(VncConstants.REL_HOST, m_strAddr);
		vnc.putExtra(VncConstants.REL_PORT, m_nPort2);
		vnc.putExtra(VncConstants.ORIENTATION, m_nOrientation);
		vnc.putExtra(VncConstants.QUALITY, m_nQuality);

		startActivityForResult(vnc, JaltafenCenterActivity.ACTIVITY_CONNECT);
	}

	/**
	 * The pad arguments are not used here; only the flag is set and the screen is opened.
	 */
	public void startJaltafenIO(byte bPad1, byte bPad2)
	{
		m_bPreventLogout = true;
		Intent intent = new Intent(pThis, STIOActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			intent.getExtras();

			switch (requestCode) {
			case JaltafenCenterActivity.ACTIVITY_CONNECT:
				Log.d("LoginActivity", "HHHHHHHHHH return from VncCanvasActivity");
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.d("LoginActivity", "HHHHHHHHHH return from VncCanvasActivity - Exception");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shares m_listClient with the activity, so refilling that list and calling
	 * notifyDataSetChanged updates the view. Each row is inflated fresh, and convertView is
	 * ignored.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.client_item, m_listClient);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.client_item, null);

			ClientInfo ci = m_listClient.get(position);

			ImageView img = (ImageView) row.findViewById(R.id.client_img);
			img.setImageResource(R.drawable.pc);

			TextView label = (TextView) row.findViewById(R.id.client_name);
			String strName = ci.getClientID();
			label.setText(strName);

			TextView centerIdText = (TextView) row.findViewById(R.id.client_centerid);
			String strCenterID = ci.getCenterID();
			centerIdText.setText(strCenterID);

			TextView publicText = (TextView) row.findViewById(R.id.client_public);
			String strPublic = ci.getPublicIP();
			publicText.setText(strPublic);
			// Same under-3-characters test as processConnect: clients without a public IP are
			// labelled dark gray.
			if (strPublic.length() < 3)
				label.setTextColor(Color.DKGRAY);
			else
				label.setTextColor(Color.WHITE);

			return (row);
		}
	}

	/**
	 * Layout: byte 0 command, byte 1 sender kind, bytes 2 onward the KSC5601 ID, bytes 34 and 35
	 * left zero (the reader reads them as pads), bytes 36 to 39 nCount little-endian. The block is
	 * encrypted in one call and written under the m_osData lock, so headers from the Timer, UI and
	 * reader threads do not interleave. Write errors reach the caller.
	 */
	public void sendKHHeader(byte bCmd, byte bWho, String strID, int nCount) throws Exception {
		byte[] buffer = new byte[40];
		buffer[0] = bCmd;
		buffer[1] = bWho;

		byte[] buffer1 = strID.getBytes("KSC5601");
		int nLen_1 = buffer1.length;
		for (int i = 0; i < nLen_1; i++) {
			buffer[2 + i] = buffer1[i];
		}

		// Example: nCount 301 (0x12D) is stored as 2D 01 00 00.
		buffer[32 + 4] = (byte) ((nCount >> 0) & 0x000000FF);
		buffer[33 + 4] = (byte) ((nCount >> 8) & 0x000000FF);
		buffer[34 + 4] = (byte) ((nCount >> 16) & 0x000000FF);
		buffer[35 + 4] = (byte) ((nCount >> 24) & 0x000000FF);

		byte[] b = myEncrypt(MC_KEY, MC_C1, MC_C2, buffer, 40);

		synchronized (m_osData) {
			m_osData.write(b, 0, b.length);
		}
	}

	/**
	 * Runs on the Timer thread every 18 seconds; once the socket is gone it cancels its own timer
	 * instead of sending. Send errors are ignored here.
	 */
	public void sendCheckAliveMessage() {
		if (m_sockLogin == null) {
			if (m_tmAlive != null)
				m_tmAlive.cancel();
			m_tmAlive = null;
		} else {
			try {
				sendKHHeader(KHCMD_ALIVE, KHWHO_MANAGER, m_strID, 1);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Clears the visible list at once, then requests the login room's list under a fixed ID text;
	 * the reply is decoded in m_thSocket's KHCMD_GETLIST branch.
	 */
	public void sendGetClientListMessage() {
		if (m_sockLogin != null) {
			try {
				m_listClient.clear();
				m_adapterClient.notifyDataSetChanged();
				String strID = "_an_droid_";
				sendKHHeader(KHCMD_GETLIST, KHWHO_MANAGER, strID, m_nRoomNumber);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Sends a bare payload after a header whose count gave its length: the bytes are copied into a
	 * 64-byte buffer, and only the first nLen2 are encrypted and written. Text over 64 bytes
	 * throws, the exception is swallowed, and nothing is sent.
	 */
	public void sendWiznetMessage(String strSend) {
		if (m_sockLogin != null) {
			try {
				byte[] buffer = new byte[64];
				byte[] b = strSend.getBytes("KSC5601");
				int nLen2 = b.length;
				for (int i = 0; i < nLen2; i++) {
					buffer[i] = b[i];
				}
				byte[] b2 = myEncrypt(MC_KEY, MC_C1, MC_C2, buffer, nLen2);
				synchronized (m_osData) {
					m_osData.write(b2, 0, nLen2);
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The reply comes back as KHCMD_LOGO_DISPLAY with type GET_WOL and is handled in m_thSocket.
	 */
	public void sendGetWOLMessage() {
		if (m_sockLogin != null) {
			try {
				String strID = "GET_WOL";
				sendKHHeader(KHCMD_LOGO_DISPLAY, KHWHO_MANAGER, strID, 0);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Connects with an 8-second timeout, sends a CHECKID header (ORed with KHCMD_FORCE when
	 * bForce), sends a 32-byte encrypted password block, then reads one 40-byte reply. Success is
	 * posted to the UI thread to start the reader and keep-alive; a failure code or any exception
	 * is posted to alertLoginFail. A reply whose byte 0 is not KHCMD_CHECKID posts nothing.
	 */
	public void loginToServer(boolean bForce) {
		try {
			Log.d("LoginActivity", "HHHHHHHH loginToServer - 1");

			InetSocketAddress isa = new InetSocketAddress(m_strAddr, m_nPort1);

			Log.d("LoginActivity", "HHHHHHHH loginToServer - 2");
			m_sockLogin = new Socket();
			Log.d("LoginActivity", "HHHHHHHH loginToServer - 3");
			m_sockLogin.connect(isa, 8000);
			Log.d("LoginActivity", "HHHHHHHH loginToServer - 4");

			InputStream is = m_sockLogin.getInputStream();
			// Every later read goes through this stream, including all reads in m_thSocket.
			m_isData = new DataInputStream(new BufferedInputStream(is, 80 * 1024));
			m_osData = m_sockLogin.getOutputStream();

			Log.d("LoginActivity", "1.- loginToServer Addr = " + m_strAddr + ", ID = " + m_strID + ", port1 = " + m_nPort1);

			// 9998 with bit 16 set gives 75534, sent as 0E 27 01 00.
			int nCount = 9998;
			nCount |= (1 << 16);
			if (bForce) // 강제 접속
				sendKHHeader((byte) (LoginActivity.KHCMD_FORCE | LoginActivity.KHCMD_CHECKID), LoginActivity.KHWHO_MANAGER, m_strID, nCount);
			else
				// 일반 접속.
				sendKHHeader(LoginActivity.KHCMD_CHECKID, LoginActivity.KHWHO_MANAGER, m_strID, nCount);

			Log.d("LoginActivity", "2.- loginToServer Addr = " + m_strAddr + ", ID = " + m_strID + ", port1 = " + m_nPort1);

			// Layout: "android$", the password bytes, a closing '$', then zeros up to 32 bytes. A
			// 23-byte password fills it exactly (8 + 23 + 1 = 32); a longer one throws and is
			// reported as code 109.
			byte[] c = new byte[32];
			byte[] pass = m_strPass.getBytes("KSC5601");
			int nLen = pass.length;

			// "android$" + 비밀번호 + "$"
			c[0] = 'a';
			c[1] = 'n';
			c[2] = 'd';
			c[3] = 'r';
			c[4] = 'o';
			c[5] = 'i';
			c[6] = 'd';
			c[7] = '$';

			int i = 0;
			for (i = 0; i < nLen; i++) {
				c[i + 8] = pass[i];
			}
			c[i + 8] = '$';
			c = myEncrypt(MC_KEY, MC_C1, MC_C2, c, 32);

			m_osData.write(c, 0, c.length);

			Log.d("LoginActivity", "3.- loginToServer Addr = " + m_strAddr + ", ID = " + m_strID + ", port1 = " + m_nPort1);
			// 로그인 결과를 받기 위한 루틴
			c = new byte[40];
			byte[] roomNum = new byte[32];
			// The reply header is parsed as received, without myDecrypt.
			m_isData.readFully(c, 0, 40);

			byte bCmd = c[0];
			// Little-endian count from bytes 36 to 39; each mask drops the sign extension of a
			// negative byte, so bytes BD 02 00 00 give 701.
			int nCount2 = (c[32 + 7] << 24) & 0xFF000000 | (c[32 + 6] << 16) & 0x00FF0000 | (c[32 + 5] << 8) & 0x0000FF00 | (c[32 + 4] << 0) & 0x000000FF;

			if (bCmd == KHCMD_CHECKID) {
				// Counts above 700 mean success; bytes 2 onward then hold the room number as
				// decimal text, and text that is not a number throws and ends as code 109.
				if (nCount2 > 700) {
					for (int i2 = 0; i2 < 32; i2++) {
						roomNum[i2] = c[i2 + 2];
						if (roomNum[i2] == 0)
							break;
					}
					String strTmp = new String(roomNum, "KSC5601");
					strTmp = strTmp.trim();

					m_nRoomNumber = Integer.parseInt(strTmp);
					// The reader thread, the keep-alive Timer and the first list request all start
					// here, only after success. If the activity is already finishing,
					// processLogout closes the new connection instead.
					m_myHandler.post(new Runnable() {
						public void run() {
							if (isFinishing()) { // 로그인 중에 화면을 떠난 경우
								processLogout();
								return;
							}
							TextView textTitle = (TextView) findViewById(R.id.loginTitle);
							textTitle.setText(m_strAddr);

							m_bIsThreadRun = true;
							// m_thSocket is a single Thread object, so this start can succeed only
							// once per activity instance.
							m_thSocket.start();

							TimerTask tt = new TimerTask() {
								public void run() {
									try {
										sendCheckAliveMessage();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							m_tmAlive = new Timer();
							// The first keep-alive is sent after 18 seconds and then every 18
							// seconds on the Timer's own thread.
							m_tmAlive.schedule(tt, 18000, 18000);

							sendGetClientListMessage();
						}
					});
				} else {
					if (nCount2 == 101) {
						Log.d("LoginActivity", "Login failed. - duplicated ID");
					} else if (nCount2 == 102) {
						Log.d("LoginActivity", "Login failed. - 최대접속자수 초과");
					} else if (nCount2 == 103) {
						Log.d("LoginActivity", "Login failed. - Version error");
					} else if (nCount2 == 104) {
						Log.d("LoginActivity", "Login failed. - password error");
					} else if (nCount2 == 106) {
						Log.d("LoginActivity", "Login failed. - Center ID error");
					} else if (nCount2 == 107) {
						Log.d("LoginActivity", "Login failed. - room number error");
					}
					// Every count up to 700 is passed on unchanged, and alertLoginFail decides how
					// to show it.
					postLoginFail(nCount2);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LoginActivity", "socket thread exception Login failed. - ??????????");
			// Connection, write, read and parse failures all become code 109, which alertLoginFail
			// shows as an unknown error.
			postLoginFail(109);
		}
	}

	// 로그인 스레드의 실패는 화면 스레드에서 알린다. 화면을 떠났으면 알리지 않는다.
	private void postLoginFail(final int nKind) {
		m_myHandler.post(new Runnable() {
			public void run() {
				if (!isFinishing())
					alertLoginFail(nKind);
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public void alertLoginFail(int nKind) {
		// Runs on the UI thread. Code 101 offers a forced relogin, 111 retries a normal login
		// without a dialog, and every other code shows a dialog whose OK ends the activity through
		// processLogout.
		if (nKind == 101)
			confirmRelogin();
		else if (nKind == 111) { // 팝업 없이 재로그인
			new Thread() { public void run() { loginToServer(false); } }.start();
		} else {
			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setTitle("로그인실패");
			if (nKind == 102)
				bd.setMessage("최대접속자 수를 초과하였습니다.");
			else if (nKind == 103)
				bd.setMessage("버젼에러.");
			else if (nKind == 104)
				bd.setMessage("비밀번호 오류입니다.");

			else if (nKind == 106)
				bd.setMessage("아이디가 존재하지 않습니다.");
			else if (nKind == 107)
				bd.setMessage("상담방번호 에러");
			else
				bd.setMessage("Unknown Error." + nKind);
			LoginAlertListener listener = new LoginAlertListener();
			bd.setPositiveButton("OK", listener);
			bd.show();
		}
	}

	public void confirmRelogin() {
		AlertDialog.Builder bd = new AlertDialog.Builder(this);
		bd.setTitle("재 로그인 확인");
		bd.setMessage("이미 로그인중인 아이디 입니다. 강제 로그아웃후 다시 로그인 하시겠습니까?");
		ConfirmReloginListener listener = new ConfirmReloginListener();
		bd.setPositiveButton("OK", listener);
		bd.setNegativeButton("Cancel", listener);
		bd.show();
	}

	/**
	 * Teardown order: stop the keep-alive, clear the reader's flag, send the logout notice with
	 * the room number, wait 30 ms, then close the streams and socket so m_thSocket's blocked read
	 * throws and the thread exits. The join waits at most one second before the activity returns
	 * RESULT_OK and finishes. Without a login the socket is null, and joining an unstarted thread
	 * returns at once.
	 */
	public void processLogout() {

		Log.d("LoginActivity", "HHHHHHHHH processLogout");
		if (m_tmAlive != null)
			m_tmAlive.cancel();
		m_tmAlive = null;

		m_bIsThreadRun = false;

		if (m_sockLogin != null)
		{
			try {
				// 서버에 로그아웃 통지 후 소켓 종료
				sendKHHeader((byte) 66, (byte) 21, "", m_nRoomNumber);
				Thread.sleep(30);
				m_isData.close();
				m_osData.close();
				m_sockLogin.close();
			} catch (Exception e) {
				Log.d("LoginActivity", "1. login socket close Exception");
			}
		}

		m_sockLogin = null;

		try {
			m_thSocket.join(1000);
		} catch (Exception e) {
			Log.i("LoginActivity", "2. login socket thread join Exception");

		}

		Intent in = new Intent();
		setResult(RESULT_OK, in);

		finish();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	// 스레드

	private final Thread m_thSocket = new Thread() {

		// Reads one 40-byte header at a time, takes pads from bytes 34 and 35 and the count from
		// bytes 36 to 39, then reads the body that command carries so the next header starts in
		// place. A RuntimeException skips only that message; an IOException, such as the one
		// caused by closing the socket, leaves the loop.
		public void run() {
			byte bCmd, bWho, bPad1, bPad2;
			int nCount;
			byte[] c = new byte[40];
			try {
				while (m_bIsThreadRun) {
					m_isData.readFully(c, 0, 40);
					try {
					bCmd = c[0];
					bWho = c[1];
					bPad1 = c[32 + 2];
					bPad2 = c[32 + 3];
					nCount = (c[32 + 7] << 24) & 0xFF000000 | (c[32 + 6] << 16) & 0x00FF0000 | (c[32 + 5] << 8) & 0x0000FF00 | (c[32 + 4] << 0) & 0x000000FF;

					if (bCmd == KHCMD_GETLIST) {
						// nCount is the body length, read into this fixed buffer; header bytes 2
						// onward hold the client count as decimal text.
						byte[] data1 = new byte[212992];
						byte[] byReceivedData = new byte[32];
						for (int i = 0; i < 32; i++) {
							byReceivedData[i] = c[i + 2];
							if (byReceivedData[i] == 0)
								break;
						}
						String strReceivedData = new String(byReceivedData, "KSC5601");
						strReceivedData = strReceivedData.trim();
						m_nClientCount = Integer.parseInt(strReceivedData);
						int nGetListSize = nCount;
						m_isData.readFully(data1, 0, nGetListSize);
						byte[] data2 = myDecrypt(MC_KEY, MC_C1, MC_C2, data1, nGetListSize);
						final ArrayList<ClientInfo> listNew = new ArrayList<ClientInfo>();
						long nSeq;
						long nRoom;
						// 고객 한 명당 104바이트
						for (int i = 0; i < m_nClientCount; i++) {
							byte[] byClientID = new byte[32];
							byte[] byPublicIP = new byte[16];
							byte[] byCenterID = new byte[16];
							byte[] byCenterPass = new byte[16];
							// Record layout at i*104: 0-3 sequence and 4-7 room (both
							// little-endian), 8-39 client ID, 56-71 public IP, 72-87 center ID,
							// 88-103 center password; bytes 40-55 are skipped. For i = 1 the
							// client ID starts at byte 112.
							nSeq = (data2[i * 104 + 3] << 24) & 0xFF000000 | (data2[i * 104 + 2] << 16) & 0x00FF0000 | (data2[i * 104 + 1] << 8) & 0x0000FF00 | (data2[i * 104 + 0] << 0) & 0x000000FF;
							nRoom = (data2[i * 104 + 7] << 24) & 0xFF000000 | (data2[i * 104 + 6] << 16) & 0x00FF0000 | (data2[i * 104 + 5] << 8) & 0x0000FF00 | (data2[i * 104 + 4] << 0) & 0x000000FF;

							for (int j = 0; j < 32; j++) {
								byClientID[j] = data2[j + 8 + i * 104];
								if (byClientID[j] == 0)
									break;
							}

							// Copying stops after the first zero and the rest of the array stays
							// zero; trim strips those NUL characters along with spaces.
							String strClientID = new String(byClientID, "KSC5601");
							strClientID = strClientID.trim();

							for (int k = 0; k < 16; k++) {
								byPublicIP[k] = data2[k + 56 + i * 104];
								if (byPublicIP[k] == 0)
									break;
							}
							String strPublic = new String(byPublicIP, "KSC5601");
							strPublic = strPublic.trim();

							for (int k = 0; k < 16; k++) {
								byCenterID[k] = data2[k + 72 + i * 104];
								if (byCenterID[k] == 0)
									break;
							}
							String strCenterID = new String(byCenterID, "KSC5601");
							strCenterID = strCenterID.trim();

							for (int k = 0; k < 16; k++) {
								byCenterPass[k] = data2[k + 88 + i * 104];
								if (byCenterPass[k] == 0)
									break;
							}
							String strCenterPass = new String(byCenterPass, "KSC5601");
							strCenterPass = strCenterPass.trim();

							System.out.println("strClientID " + strClientID + " strPublic " + strPublic);

							// A one-character filter is ignored and every client is kept; longer
							// text keeps only IDs containing it, case-sensitively.
							if (m_SearchText.length() > 1) {
								if (strClientID.contains(m_SearchText)) {
									ClientInfo clt = new ClientInfo(nSeq, nRoom, strClientID, strCenterID, strCenterPass, strPublic);
									listNew.add(clt);
								}
							} else {
								ClientInfo clt = new ClientInfo(nSeq, nRoom, strClientID, strCenterID, strCenterPass, strPublic);
								listNew.add(clt);
							}
						}
						// The filter is cleared here, so it applies to this one list.
						m_SearchText = "";
						// The list is built on this thread and swapped into the adapter's list on
						// the UI thread, so the adapter never sees a half-filled list.
						m_myHandler.post(new Runnable() {
							public void run() {
								m_listClient.clear();
								m_listClient.addAll(listNew);
								updateClientList.run();
							}
						});
					} else if (bCmd == KHCMD_LOGO_DISPLAY) {
						// The body is read even for types that are ignored, which keeps the stream
						// aligned on the next header. A count of 0 or less, for any type, shows
						// the no-WOL-list toast.
						if (0 < nCount) {
							// 총 길이만큼 데이터를 읽는다.
							byte[] buf = new byte[nCount];

							// 종류를 읽는다.
							byte[] byType = new byte[32];

							// 일단 count만큼 읽고
							m_isData.readFully(buf, 0, nCount);

							int i = 0;

							for (i = 0; i < 32; i++) {
								byType[i] = c[i + 2];
								if (byType[i] == 0)
									break;
							}

							String strType = new String(byType, "KSC5601");
							strType = strType.trim();

							if (strType.equals("LOGO_GIF")) {

							} else if (strType.equals("LOGO_JPG")) {

							} else if (strType.equals("LOGO_SWF")) {

							} else if (strType.equals("LOG_1")) {

							} else if (strType.equals("GET_WOL")) {
								// "이름 MAC" 쌍의 목록
								g_listWol.clear();
								long id = 0;
								// The body is decoded as UTF-8. For the body "Office PC
								// AA:BB:CC:DD:EE:FF\nSpare", one entry is made (id 0, name "Office
								// PC", MAC "AA:BB:CC:DD:EE:FF"); "Spare" has no space and is
								// skipped.
								String str = new String(buf, "UTF-8");
								str = str.trim();
								String[] aStr = str.split("\n");
								int nLen = aStr.length;
								String strName, strMac;
								for (i = 0; i < nLen; i++) {
									String strLine = aStr[i].trim();
									int nSpace = strLine.lastIndexOf(' ');
									if (nSpace < 0) // MAC이 없는 줄
										continue;
									strName = strLine.substring(0, nSpace).trim();
									strMac = strLine.substring(nSpace + 1);
									WolList wol = new WolList(id, strName, strMac);
									g_listWol.add(wol);
									id++;
								}

								// The screen is started from this reader thread; the flag keeps
								// the resulting pause from logging out.
								m_bPreventLogout = true;
								Intent intent = new Intent(pThis, WolActivity.class);
								intent.putExtra(ServerDbAdapter.KEY_ADDR, m_strAddr);

								startActivity(intent);
							}
						} else {
							m_myHandler.post(warnNoWolList);
						}
					} else if (bCmd == KHCMD_CHAT)
					{

					} else if (bCmd == KHCMD_AUDIO)
					{

					} else if (bCmd == KHCMD_REMOTE) {

					} else if (bCmd == KHCMD_REMOTE_REPLY) {
						// This reply carries a second 40-byte block, which is decrypted unlike the
						// outer header; its count and text sit at the same offsets as in a header.
						byte[] byReceivedData2 = new byte[32];
						byte[] byData = new byte[40];
						m_isData.readFully(byData, 0, 40);

						byte[] byData2 = myDecrypt(MC_KEY, MC_C1, MC_C2, byData, 40);

						nCount = (byData2[39] << 24) & 0xFF000000 | (byData2[38] << 16) & 0x00FF0000 | (byData2[37] << 8) & 0x0000FF00 | (byData2[36] << 0) & 0x000000FF;

						if (nCount < 0)
							nCount += 256;
						for (int j = 0; j < 32; j++) {
							byReceivedData2[j] = byData2[j + 2];
							if (byReceivedData2[j] == 0)
								break;
						}
						String strPass = new String(byReceivedData2, "KSC5601");
						strPass = strPass.trim();

						if (nCount == 100) // 고객 승인 응답
						{
							// Only the exact text YES$$ starts the viewer; any other text with
							// count 100 is ignored.
							if (strPass.equals("YES$$"))
								startVncViewer();
						} else if (nCount == 200) // Standby 비밀번호 확인 요청
						{
							// Stored for MyPasswordListener to compare against, and the dialog is
							// shown on the UI thread.
							m_strStandbyPass = strPass;
							m_myHandler.post(verfyStanbyPassword);
						}
					} else if (bCmd == KHCMD_ALIVE) {
						// Example: count 0x000A0C81 has low half 3201 and sub-command 10, the IO
						// password result.
						if ((0xFFFF & nCount) == KHCMD_ALIVE_GET_UB)
						{
							short nCmd = (short) ((nCount >> 16) & 0xFFFF);
							Log.d("LoginActivity", "HHHHH KHCMD_ALIVE_GET_UB - wCmd = " + nCmd + ", pad1 = " + bPad1 + ", pad2 = " + bPad2);
							if (nCmd == 1) {
								SetLEDStatus(bPad2);
							} else if (nCmd == 2) {
								SetLEDStatus(bPad2);
							} else if (nCmd == 3) {
								SetLEDStatus(bPad2);
							} else if (nCmd == 4) {
								SetLEDStatus(bPad2);
							} else if (nCmd == 10) // Jaltafen IO 장비 비밀번호 인증 결과
							{
								if (bPad1 == 1) {
									Log.d("LoginActivity", "HHHHH KHCMD_ALIVE - Jaltafen IO 장비비밀번호 인증 성공 , pad1 = " + bPad1 + ", pad2 = " + bPad2);
									// 비밀번호 인증에 성공된 경우, Jaltafen IO 제어 화면으로 전이
									startJaltafenIO(bPad1, bPad2);
								} else {
									Log.d("LoginActivity", "HHHHH KHCMD_ALIVE - Jaltafen IO 장비비밀번호 인증 실패 , pad1 = " + bPad1 + ", pad2 = " + bPad2);
									m_myHandler.post(JaltafenIOAuthFail); // 비밀번호 인증 실패
								}
								SetLEDStatus(bPad2); // Jaltafen IO 장비 패드값이 들어온다.
							} else if (nCmd == 11) {
								SetLEDStatus(bPad2); // Jaltafen IO 장비 패드값이 들어온다.
							}
						}
					}
					} catch (RuntimeException e) {
						// 읽을 수 없는 메시지는 건너뛰고 다음 메시지를 읽는다.
					}
				}
			} catch (Exception e) {

			}

		}
	};

	/**
	 * Posted by the reader when the IO password check fails, because Toasts are shown from the UI
	 * thread.
	 */
	private final Runnable JaltafenIOAuthFail = new Runnable() {
		public void run() {
			Toast.makeText(LoginActivity.this, "Jaltafen IO 장비 비밀번호 인증 실패.", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Posted after m_listClient is refilled, so the adapter refreshes on the UI thread.
	 */
	private final Runnable updateClientList = new Runnable() {
		public void run() {
			Log.d("LoginActivity", "updateClientList ........ %^&*()^%$%^&*()(*&^%^&*(777777)");
			m_adapterClient.notifyDataSetChanged();
		}
	};

	private final Runnable warnNoWolList = new Runnable() {
		public void run() {
			Toast.makeText(LoginActivity.this, "등록된 WOL목록이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	};

	private final Runnable verfyStanbyPassword = new Runnable() {
		public void run() {
			showPasswordAlert();
		}
	};

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// 리스너들

	public class ConnectListener implements DialogInterface.OnClickListener {
		/**
		 * Only the positive button acts: portrait is forced, quality is read from the "Setting"
		 * preferences (QUALITY_LOW when unset), and connect sends the request. startVncViewer
		 * reads both values when the client agrees.
		 */
		public void onClick(DialogInterface dialog, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_POSITIVE) { // 연결.
				m_nOrientation = ORIENTATIN_PORTRAIT; // 항상 세로모드로 연결
				SharedPreferences setting = getSharedPreferences("Setting", MODE_PRIVATE);
				m_nQuality = setting.getInt("Quality", QUALITY_LOW);
				connect();
			}
		}
	}

	public class EmptyListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int buttonId) {
		}
	}

	/**
	 * OK on any login-failure dialog ends the activity through processLogout.
	 */
	public class LoginAlertListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			processLogout();
		}
	}

	/**
	 * OK closes the current socket and retries with bForce true; if the socket is null, nothing
	 * happens. Cancel logs out.
	 */
	public class ConfirmReloginListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_POSITIVE) { // 다시 접속.
				try {
					if (m_sockLogin != null) {
						m_sockLogin.close();
						new Thread() { public void run() { loginToServer(true); } }.start();
					}
				} catch (Exception e) {

				}
			} else {
				LoginActivity.this.processLogout();
			}
		}
	}

	/**
	 * Hides the keyboard for either button. The typed text gets "$$" appended to match the suffix
	 * in the stored standby text. A match sends count 300 and opens the viewer after one second; a
	 * mismatch or Cancel sends 400.
	 */
	public class MyPasswordListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int buttonId) {
			EditText editPassword = (EditText) m_vwPass.findViewById(R.id.editPassword);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);

			if (buttonId == DialogInterface.BUTTON_POSITIVE) {
				try {
					String strPass = editPassword.getText().toString();
					strPass += "$$";

					if (m_strStandbyPass.equals(strPass)) {
						// 200 standby 비밀번호 일치
						sendKHHeader(KHCMD_REMOTE_REPLY, KHWHO_MANAGER, m_strCurrentClientID, 300 + 0);

						// 1초의 delay를 주기 위함.
						Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							public void run() {
								Log.d("Log", "1.0sec");
								startVncViewer();
							}
						}, 1000);
					} else {
						// 400 standby 비밀번호 불일치
						sendKHHeader(KHCMD_REMOTE_REPLY, KHWHO_MANAGER, m_strCurrentClientID, 300 + 100);
						Toast.makeText(pThis, "비밀번호 인증에 실패 하였습니다.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

				}
			} else { // Cancel 버튼을 누른 경우. 400
				try {
					sendKHHeader(KHCMD_REMOTE_REPLY, KHWHO_MANAGER, m_strCurrentClientID, 300 + 100);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Acts only on the positive button, by m_nPasswordMode. Modes 1 to 3 check the typed text
	 * against the login password held here, then send a KHCMD_ALIVE header whose count is the
	 * action code and refresh the list. Mode 4 sends the IO password, and the result arrives as a
	 * status message in m_thSocket.
	 */
	public class MyPasswordListener2 implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int buttonId) {
			try {
				if (buttonId == DialogInterface.BUTTON_POSITIVE) {
					EditText et = (EditText) m_vwPass.findViewById(R.id.editPassword);
					String strPass = et.getText().toString();

					if (m_nPasswordMode == 1) // 1: 강제퇴장, 2: standby 강제해제,
												// 3: 재연결, 4: Jaltafen IO
					{
						if (m_strPass.equals(strPass)) {
							sendKHHeader(LoginActivity.KHCMD_ALIVE, LoginActivity.KHWHO_MANAGER, m_strCurrentClientID, LoginActivity.KHCMD_ALIVE_DISCONNECT);
							sendGetClientListMessage();
						} else
							Toast.makeText(pThis, "비밀번호 인증에 실패 하였습니다.", Toast.LENGTH_SHORT).show();
					} else if (m_nPasswordMode == 2) {
						if (m_strPass.equals(strPass)) {
							sendKHHeader(LoginActivity.KHCMD_ALIVE, LoginActivity.KHWHO_MANAGER, m_strCurrentClientID, LoginActivity.KHCMD_ALIVE_FORCECLEAR);
							sendGetClientListMessage();
						} else
							Toast.makeText(pThis, "비밀번호 인증에 실패 하였습니다.", Toast.LENGTH_SHORT).show();
					} else if (m_nPasswordMode == 3) {
						if (m_strPass.equals(strPass)) {
							sendKHHeader(LoginActivity.KHCMD_ALIVE, LoginActivity.KHWHO_MANAGER, m_strCurrentClientID, LoginActivity.KHCMD_ALIVE_REBOOT);
							sendGetClientListMessage();
						} else
							Toast.makeText(pThis, "비밀번호 인증에 실패 하였습니다.", Toast.LENGTH_SHORT).show();
					} else if (m_nPasswordMode == 4) // Jaltafen IO 장비 비밀번호 인증
					{
						m_strCenterID = m_strID;
						m_strIOPass = strPass;
						m_bRelay1IsOn = false;
						m_bRelay2IsOn = false;
						m_bSensor1IsOn = false;
						m_bSensor2IsOn = false;
						Log.d("HHHHH", "Jaltafen IO 비번인증");
						// 마지막 10은 Jaltafen IO 장비비밀번호 인증 명령이다.
						String strSend = m_strID + "$" + strPass + "$10";
						// The header count must be the payload's byte length because the payload
						// follows with no terminator; ID "abc" and password "1234" give
						// "abc$1234$10", 11 bytes.
						int nLen = strSend.getBytes("KSC5601").length;
						sendKHHeader(KHCMD_CHAT, KHWHO_MANAGER, m_strCurrentClientID, nLen);
						sendWiznetMessage(strSend);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Position 0 sends the same remote request as connect(), positions 1 to 3 record the action in
	 * m_nPasswordMode and ask for the login password, and position 4 falls through.
	 */
	public class MyConnectMenuListener implements DialogInterface.OnClickListener {
		private void connect() {
			try {
				sendKHHeader(LoginActivity.KHCMD_REMOTE, LoginActivity.KHWHO_MANAGER, m_strCurrentClientID, 300 + 1);
				byte[] bID = new byte[32];
				byte[] buffer = m_strID.getBytes("KSC5601");
				int nLen = buffer.length;
				for (int i = 0; i < nLen; i++) {
					bID[i] = buffer[i];
				}
				bID = myEncrypt(MC_KEY, MC_C1, MC_C2, bID, 32);
				m_osData.write(bID, 0, bID.length);
			} catch (Exception e) {

			}
		}

		public void onClick(DialogInterface dialog, int buttonId) { // 연결하기...
			if (buttonId == 0) {
				try {
					sendKHHeader(LoginActivity.KHCMD_REMOTE, LoginActivity.KHWHO_MANAGER, m_strCurrentClientID, 300 + 1);
					byte[] bID = new byte[32];
					byte[] buffer = m_strID.getBytes("KSC5601");
					int nLen = buffer.length;
					for (int i = 0; i < nLen; i++) {
						bID[i] = buffer[i];
					}
					bID = myEncrypt(MC_KEY, MC_C1, MC_C2, bID, 32);
					m_osData.write(bID, 0, bID.length);
				} catch (Exception e) {

				}
			} else if (buttonId == 1) { // 강제퇴장
				// The mode is set before the dialog opens because MyPasswordListener2 reads it
				// only when OK is pressed.
				m_nPasswordMode = 1;

				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				m_vwPass = li.inflate(R.layout.password_layout, null);

				AlertDialog.Builder adPassword = new AlertDialog.Builder(LoginActivity.pThis);
				adPassword.setTitle("강제퇴장\n상담원  비밀번호");
				adPassword.setView(m_vwPass);

				LoginActivity.MyPasswordListener2 pass = new LoginActivity.MyPasswordListener2();
				adPassword.setPositiveButton("OK", pass);
				adPassword.setNegativeButton("Cancel", pass);
				adPassword.create();
				adPassword.show();
			} else if (buttonId == 2) { // Standby 강제해제
				m_nPasswordMode = 2;

				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				m_vwPass = li.inflate(R.layout.password_layout, null);

				AlertDialog.Builder adPassword = new AlertDialog.Builder(LoginActivity.pThis);
				adPassword.setTitle("Standby 강제해제\n상담원  비밀번호");
				adPassword.setView(m_vwPass);

				LoginActivity.MyPasswordListener2 pass = new LoginActivity.MyPasswordListener2();
				adPassword.setPositiveButton("OK", pass);
				adPassword.setNegativeButton("Cancel", pass);
				adPassword.create();
				adPassword.show();
			} else if (buttonId == 3) { // 재부팅후 재연결
				m_nPasswordMode = 3;

				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				m_vwPass = li.inflate(R.layout.password_layout, null);

				AlertDialog.Builder adPassword = new AlertDialog.Builder(LoginActivity.pThis);
				adPassword.setTitle("재부팅후 재연결\n상담원  비밀번호");
				adPassword.setView(m_vwPass);

				LoginActivity.MyPasswordListener2 pass = new LoginActivity.MyPasswordListener2();
				adPassword.setPositiveButton("OK", pass);
				adPassword.setNegativeButton("Cancel", pass);
				adPassword.create();
				adPassword.show();
			}
		}
	}

	/**
	 * Only position 0 acts: it sets mode 4 and asks for the device password.
	 */
	public class MyConnectMenuListener_IO implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int buttonId) { // IO 장비전용
			if (buttonId == 0) { // Jaltafen IO 제어
				m_nPasswordMode = 4;

				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				m_vwPass = li.inflate(R.layout.password_layout, null);

				AlertDialog.Builder adPassword = new AlertDialog.Builder(LoginActivity.pThis);
				adPassword.setTitle("Jaltafen IO\n장비  비밀번호");
				adPassword.setView(m_vwPass);

				LoginActivity.MyPasswordListener2 pass = new LoginActivity.MyPasswordListener2();
				adPassword.setPositiveButton("OK", pass);
				adPassword.setNegativeButton("Cancel", pass);
				adPassword.create();
				adPassword.show();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	// Option Menus
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.loginLogout:
			m_bPreventLogout = false;
			processLogout();
			return true;
		case R.id.loginRefresh:
			sendGetClientListMessage();
			return true;
		case R.id.loginWol:
			sendGetWOLMessage();
			return true;
		case R.id.loginSort:

			// Sorting reorders only the list held now, and the next list from the server replaces
			// it. With the flag false, the first press sorts Z to A case-insensitively, and each
			// later press flips the order.
			if (bSortAscending == true) {
				bSortAscending = false;
				Collections.sort(m_listClient,new Comparator<ClientInfo>() {
					@Override
					public int compare(ClientInfo obj1, ClientInfo obj2) {
						Log.d("LoginActivity", "obj1 clientID : "+obj1.getClientID());
						Log.d("LoginActivity", "obj2 clientID : "+obj2.getClientID());
						return obj1.getClientID().compareToIgnoreCase(obj2.getClientID());
					}
				});
			} else {
				bSortAscending = true;
				Collections.sort(m_listClient,new Comparator<ClientInfo>() {
					 @Override
					 public int compare(ClientInfo obj1, ClientInfo obj2) {
					 	Log.d("LoginActivity", "obj1 clientID : "+obj1.getClientID());
					 	Log.d("LoginActivity", "obj2 clientID : "+obj2.getClientID());
						 return obj2.getClientID().compareToIgnoreCase(obj1.getClientID());
					 }
				 });
			}
			for(int i=0; i<m_listClient.size();i++){
				ClientInfo ci = m_listClient.get(i);
				Log.d("LoginActivity", "clientID : "+ci.getClientID());
			}
			
			m_adapterClient.notifyDataSetChanged();
			return true;
		case R.id.loginSearch:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Title");

			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			builder.setView(input);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The reader applies this text when the requested list arrives, then clears
					// it.
					m_SearchText = input.getText().toString();
					System.out.println(m_SearchText);
					sendGetClientListMessage();
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			builder.show();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
