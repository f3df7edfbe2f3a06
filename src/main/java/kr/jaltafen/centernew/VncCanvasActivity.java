/*
 * A background thread opens the socket, sends the relay header and performs the RFB handshake. It
 * then loops over server messages, painting each framebuffer update into one shared bitmap and
 * asking the UI thread, through the handler, to show it. Touches on the image are mapped back to
 * bitmap coordinates and written as pointer events from the UI thread, so both threads write to
 * one stream under a lock. onDestroy raises the closing flag and closes the socket, which ends the
 * blocking read loop without an error message.
 */
package kr.jaltafen.centernew;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

// 고객 PC의 원격화면: 중계서버의 port2로 접속해 RFB 3.8(보안 None, Raw)로 화면을 받고 터치를 마우스 클릭으로 보낸다.
public class VncCanvasActivity extends Activity {
	private String m_strHost;
	private int m_nPort;
	private String m_strCenterID;
	private String m_strClientID;
	private int m_nQuality;

	private ImageView m_ivCanvas;
	private Bitmap m_bmScreen;
	private Handler m_myHandler;
	private Socket m_sockVnc;
	private DataInputStream m_isData;
	private OutputStream m_osData;
	private boolean m_bIsClosing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canvas);
		m_ivCanvas = (ImageView) findViewById(R.id.vnc_canvas);
		m_myHandler = new Handler();

		Bundle extras = getIntent().getExtras();
		// The result of getExtras() is used directly, so the starting intent must carry extras.
		m_strHost = extras.getString(VncConstants.REL_HOST);
		m_nPort = extras.getInt(VncConstants.REL_PORT);
		m_strCenterID = extras.getString(VncConstants.CENTERID);
		m_strClientID = extras.getString(VncConstants.CLIENTID);
		// When no quality extra is given, low quality is used.
		m_nQuality = extras.getInt(VncConstants.QUALITY, LoginActivity.QUALITY_LOW);
		// Any orientation value other than portrait gives landscape.
		if (extras.getInt(VncConstants.ORIENTATION) == LoginActivity.ORIENTATIN_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		m_ivCanvas.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int nAction = event.getActionMasked();
				// Mask 1 holds the first button down while the finger is down or moving; up and
				// cancel send mask 0, so a tap reaches the PC as a press followed by a release.
				int nButton = (nAction == MotionEvent.ACTION_UP || nAction == MotionEvent.ACTION_CANCEL) ? 0 : 1;
				// 화면 좌표를 원격화면(framebuffer) 좌표로 바꾼다.
				Matrix inverse = new Matrix();
				// The image matrix holds how the view draws the bitmap, and its inverse maps a
				// touch back to framebuffer pixels; with only a scale of 2, a touch at (100, 40)
				// maps to (50, 20).
				m_ivCanvas.getImageMatrix().invert(inverse);
				float[] pt = { event.getX(), event.getY() };
				inverse.mapPoints(pt);
				sendPointerEvent(nButton, (int) pt[0], (int) pt[1]);
				return true;
			}
		});

		// Started last, so the handler, the touch listener and every connection field are in place
		// before the thread uses them.
		m_thSocket.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is set before the socket is closed, so the exception that the blocked read then
		// throws is not reported as a failed connection.
		m_bIsClosing = true;
		try {
			if (m_sockVnc != null)
				m_sockVnc.close();
		} catch (Exception e) {
		}
	}

	private void sendPointerEvent(int nButton, int x, int y) {
		// Touches that arrive before the handshake has created the stream and the bitmap are
		// dropped.
		if (m_osData == null || m_bmScreen == null)
			return;
		// Clamps to the framebuffer, e.g. on an 800-pixel-wide screen -3 becomes 0 and 812 becomes
		// 799.
		x = Math.max(0, Math.min(x, m_bmScreen.getWidth() - 1));
		y = Math.max(0, Math.min(y, m_bmScreen.getHeight() - 1));
		// PointerEvent: type 5, the button mask, then x and y as big-endian 16-bit values; for
		// example, x=300 gives the bytes 1 and 44.
		byte[] b = { 5, (byte) nButton, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y };
		write(b);
	}

	private void write(byte[] b) {
		try {
			// Touches on the UI thread and update requests on the socket thread share this stream,
			// and the lock keeps each message's bytes together. Write failures are only logged,
			// because a dead connection surfaces through the read loop.
			synchronized (m_osData) {
				m_osData.write(b, 0, b.length);
			}
		} catch (Exception e) {
			Log.d("VncCanvasActivity", "write failed: " + e);
		}
	}

	private void sendUpdateRequest(boolean bIncremental) {
		int w = m_bmScreen.getWidth(), h = m_bmScreen.getHeight();
		// FramebufferUpdateRequest covering the whole screen from (0,0), with width and height
		// written big-endian; the incremental flag 1 asks only for areas that changed.
		write(new byte[] { 3, (byte) (bIncremental ? 1 : 0), 0, 0, 0, 0, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h });
	}

	// 중계서버에 LoginActivity.connect()와 같은 헤더와 상담원 아이디를 보내 어느 고객의 화면인지 알린다.
	private void sendRelayHeader() throws Exception {
		// The 40-byte header carries the command at 0, the sender kind at 1, the client ID from
		// byte 2 (padded with zeros) and a count at 36-37.
		byte[] buffer = new byte[40];
		buffer[0] = LoginActivity.KHCMD_REMOTE;
		buffer[1] = LoginActivity.KHWHO_MANAGER;
		// A client ID longer than 38 encoded bytes makes arraycopy throw, and the thread then
		// reports a failed connection.
		byte[] bClient = m_strClientID.getBytes("KSC5601");
		System.arraycopy(bClient, 0, buffer, 2, bClient.length);
		// The value 301 is stored low byte first at positions 36 and 37.
		int nCount = 300 + 1;
		buffer[36] = (byte) nCount;
		buffer[37] = (byte) (nCount >> 8);
		// Both blocks are encrypted with the same key constants that LoginActivity uses.
		m_osData.write(LoginActivity.myEncrypt(LoginActivity.MC_KEY, LoginActivity.MC_C1, LoginActivity.MC_C2, buffer, 40));

		// The centre ID is sent as a second block, padded with zeros to 32 bytes.
		byte[] bID = new byte[32];
		byte[] bCenter = m_strCenterID.getBytes("KSC5601");
		System.arraycopy(bCenter, 0, bID, 0, bCenter.length);
		m_osData.write(LoginActivity.myEncrypt(LoginActivity.MC_KEY, LoginActivity.MC_C1, LoginActivity.MC_C2, bID, 32));
	}

	private String readReason() throws IOException {
		// Reads a 32-bit big-endian length and then exactly that many bytes; it is also used to
		// skip the desktop name and cut text.
		byte[] b = new byte[m_isData.readInt()];
		m_isData.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	private void handshake() throws Exception {
		byte[] version = new byte[12];
		// The server speaks first with a 12-byte version string; anything not starting with "RFB "
		// ends the connection.
		m_isData.readFully(version);
		if (!new String(version, "ISO-8859-1").startsWith("RFB "))
			throw new IOException("not an RFB server");
		m_osData.write("RFB 003.008\n".getBytes("ISO-8859-1"));

		int nTypes = m_isData.readUnsignedByte();
		// A count of zero means the server refuses, and a reason string follows.
		if (nTypes == 0)
			throw new IOException(readReason());
		boolean bNone = false;
		for (int i = 0; i < nTypes; i++)
			bNone |= m_isData.readUnsignedByte() == 1;
		if (!bNone)
			throw new IOException("security type None not offered");
		m_osData.write(1);
		// A non-zero SecurityResult is followed by a reason string, which becomes the error
		// message.
		if (m_isData.readInt() != 0)
			throw new IOException(readReason());

		m_osData.write(1); // ClientInit: shared
		// ServerInit: width and height, then 16 bytes of the server's pixel format that are
		// skipped because the client sets its own below.
		int w = m_isData.readUnsignedShort();
		int h = m_isData.readUnsignedShort();
		m_isData.readFully(new byte[16]);
		readReason(); // desktop name
		// The bitmap is sized to the remote desktop; pointer clamping and every update request use
		// its size.
		m_bmScreen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		// SetPixelFormat: 32비트 true colour(고화질) 또는 8비트 3-3-2(저화질)
		if (m_nQuality == LoginActivity.QUALITY_HIGH)
			m_osData.write(new byte[] { 0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		else
			m_osData.write(new byte[] { 0, 0, 0, 0, 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 5, 2, 0, 0, 0, 0 });
		// Only Raw is requested, which is why readUpdate rejects any other encoding.
		m_osData.write(new byte[] { 2, 0, 0, 1, 0, 0, 0, 0 }); // SetEncodings: Raw
		// The first request is non-incremental, so the server sends the whole screen once.
		sendUpdateRequest(false);
	}

	private int toColor(byte[] b, int i) {
		// Four bytes per pixel read as blue, green, red; the bytes 0x10, 0x20, 0x30 give
		// 0xFF302010.
		if (m_nQuality == LoginActivity.QUALITY_HIGH)
			return 0xFF000000 | (b[i * 4 + 2] & 0xFF) << 16 | (b[i * 4 + 1] & 0xFF) << 8 | (b[i * 4] & 0xFF);
		int p = b[i] & 0xFF;
		// The red and green fields have 3 bits and blue has 2 bits, each scaled to 0-255; for
		// example, p=0xE4 gives red 7→255, green 1→36 and blue 0, which is 0xFFFF2400.
		return 0xFF000000 | ((p >> 5) & 7) * 255 / 7 << 16 | ((p >> 2) & 7) * 255 / 7 << 8 | (p & 3) * 255 / 3;
	}

	private void readUpdate() throws IOException {
		// This must match the pixel format chosen in handshake; otherwise the rectangles are read
		// with the wrong length.
		int nBytes = m_nQuality == LoginActivity.QUALITY_HIGH ? 4 : 1;
		// Padding byte after the message type.
		m_isData.readUnsignedByte();
		int nRects = m_isData.readUnsignedShort();
		for (int r = 0; r < nRects; r++) {
			int x = m_isData.readUnsignedShort(), y = m_isData.readUnsignedShort();
			int w = m_isData.readUnsignedShort(), h = m_isData.readUnsignedShort();
			int nEncoding = m_isData.readInt();
			if (nEncoding != 0)
				throw new IOException("unexpected encoding " + nEncoding);
			// The rectangle's size in bytes, e.g. 100×50 is 5000 bytes in low quality and 20000 in
			// high.
			byte[] b = new byte[w * h * nBytes];
			m_isData.readFully(b);
			int[] pixels = new int[w * h];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = toColor(b, i);
			synchronized (m_bmScreen) {
				// Copies the rectangle into the shared bitmap at (x, y), with w pixels per row.
				m_bmScreen.setPixels(pixels, 0, w, x, y, w, h);
			}
		}
		// The server sends an update only in reply to a request, so each processed update is
		// followed by exactly one incremental request, which keeps the screen flowing.
		m_myHandler.post(showScreen);
		sendUpdateRequest(true);
	}

	private final Thread m_thSocket = new Thread() {
		public void run() {
			try {
				m_sockVnc = new Socket();
				// Gives up on the connection after 8 seconds; the 64 KB buffer cuts the number of
				// reads for large Raw rectangles.
				m_sockVnc.connect(new InetSocketAddress(m_strHost, m_nPort), 8000);
				m_isData = new DataInputStream(new BufferedInputStream(m_sockVnc.getInputStream(), 64 * 1024));
				m_osData = m_sockVnc.getOutputStream();
				// The relay has to receive its header before the RFB bytes start; only then does
				// it know which client's screen to pass through.
				sendRelayHeader();
				handshake();
				m_myHandler.post(showScreen);

				while (!m_bIsClosing) {
					// Message types: 0 update, 1 colour map, 2 bell with no body, 3 cut text.
					int nType = m_isData.readUnsignedByte();
					if (nType == 0) {
						readUpdate();
					} else if (nType == 1) { // SetColourMapEntries
						// Skips the padding and first-colour fields, then 6 bytes for each colour
						// entry.
						m_isData.readFully(new byte[3]);
						m_isData.readFully(new byte[m_isData.readUnsignedShort() * 6]);
					} else if (nType == 3) { // ServerCutText
						// Skips three padding bytes, then the length-prefixed text.
						m_isData.readFully(new byte[3]);
						readReason();
					} else if (nType != 2) { // 2: Bell
						// The length of an unknown message cannot be known, so the stream cannot
						// be kept aligned and the session ends.
						throw new IOException("unknown message " + nType);
					}
				}
			} catch (Exception e) {
				// Errors caused by onDestroy closing the socket are not shown.
				if (!m_bIsClosing) {
					// Some exceptions carry no message, so their toString() is shown instead.
					final String strError = e.getMessage() == null ? e.toString() : e.getMessage();
					m_myHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(VncCanvasActivity.this, "원격화면 연결에 실패하였습니다. " + strError, Toast.LENGTH_LONG).show();
							finish();
						}
					});
				}
			}
		}
	};

	private final Runnable showScreen = new Runnable() {
		public void run() {
			// The bitmap is attached once; after that the same bitmap is changed in place, and
			// invalidate() makes the view redraw it.
			if (m_ivCanvas.getDrawable() == null)
				m_ivCanvas.setImageBitmap(m_bmScreen);
			m_ivCanvas.invalidate();
		}
	};
}
