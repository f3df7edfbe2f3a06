/*
 * Runs VncCanvasActivity against a scripted RFB 3.8 server on a loopback port. start hands the
 * test's script to the peer thread, then launches the activity aimed at that port. The script
 * checks the encrypted relay header, performs the handshake and sends updates, asserting each
 * message the viewer writes back. Tests then check the drawn bitmap, toasts, or further bytes read
 * on the same thread.
 */
package kr.jaltafen.centernew;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The remote screen against a scripted RFB 3.8 peer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VncCanvasActivityTest {
	/**
	 * One thread, so reads submitted later run after the script, in order, on the streams it
	 * opened.
	 */
	final ExecutorService peer = Executors.newSingleThreadExecutor();
	ServerSocket server;
	DataInputStream in;
	DataOutputStream out;

	@After
	public void stop() throws Exception {
		peer.shutdownNow();
		server.close();
	}

	/** Starts the viewer with the extras of LoginActivity.startVncViewer, the peer answering on its own thread. */
	VncCanvasActivity start(int quality, Callable<Object> script) throws Exception {
		// Port 0 takes a free port, which is passed on as REL_PORT.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Future<Object> done = peer.submit(() -> {
			Socket s = server.accept();
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			return script.call();
		});
		Intent it = new Intent(RuntimeEnvironment.getApplication(), VncCanvasActivity.class);
		it.putExtra(VncConstants.CONNECTION, "jaltafen.kr");
		it.putExtra(VncConstants.CENTERID, "center1");
		it.putExtra(VncConstants.CLIENTID, "pc-01");
		it.putExtra(VncConstants.REL_HOST, "127.0.0.1");
		it.putExtra(VncConstants.REL_PORT, server.getLocalPort());
		it.putExtra(VncConstants.ORIENTATION, LoginActivity.ORIENTATIN_PORTRAIT);
		it.putExtra(VncConstants.QUALITY, quality);
		VncCanvasActivity a = Robolectric.buildActivity(VncCanvasActivity.class, it).setup().get();
		// Waits for the script to end; get rethrows any assertion it failed on the peer thread.
		StandIn.until(done::isDone);
		done.get();
		return a;
	}

	byte[] read(int n) throws Exception {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/** Relay header and centre id, as LoginActivity.connect() sends them, then the RFB version. */
	void relayHeaderAndVersion() throws Exception {
		// Must decrypt to 2, 18, the client id from byte 2, and 301 in bytes 36 and 37, low byte
		// first.
		byte[] h = LoginActivity.myDecrypt(LoginActivity.MC_KEY, LoginActivity.MC_C1, LoginActivity.MC_C2, read(40), 40);
		assertEquals(2, h[0]);
		assertEquals(18, h[1]);
		assertEquals("pc-01", new String(h, 2, 5, "KSC5601"));
		assertEquals(301, (h[36] & 0xff) | (h[37] & 0xff) << 8);
		byte[] id = LoginActivity.myDecrypt(LoginActivity.MC_KEY, LoginActivity.MC_C1, LoginActivity.MC_C2, read(32), 32);
		assertEquals("center1", new String(id, 0, 7, "KSC5601"));
		assertEquals(0, id[7]);
		out.write("RFB 003.008\n".getBytes());
		assertEquals("RFB 003.008\n", new String(read(12)));
	}

	/** Security None, ClientInit, a 4x2 ServerInit; returns the SetPixelFormat the viewer asked for. */
	byte[] handshake(int bpp) throws Exception {
		relayHeaderAndVersion();
		// Security types 2 and 1 are offered and None (1) must be chosen; result 0 is OK, then
		// ClientInit 1 asks for a shared session.
		out.write(new byte[] { 2, 2, 1 });
		assertEquals(1, in.read());
		out.writeInt(0);
		assertEquals(1, in.read());
		// ServerInit: 4x2, 32 bpp, depth 24, little-endian true colour, maxima 255, shifts 16, 8,
		// 0, three padding bytes.
		out.write(new byte[] { 0, 4, 0, 2, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		out.writeInt(4);
		out.write("test".getBytes());
		// Byte 4 of SetPixelFormat is the bits per pixel the viewer chose for its quality.
		byte[] format = read(20);
		assertEquals(bpp, format[4]);
		// SetEncodings with Raw only, then a non-incremental update request for the whole screen.
		assertArrayEquals(new byte[] { 2, 0, 0, 1, 0, 0, 0, 0 }, read(8));
		assertArrayEquals(new byte[] { 3, 0, 0, 0, 0, 0, 0, 4, 0, 2 }, read(10));
		return format;
	}

	/** Bell and a colour map to skip, then a 2x1 Raw rectangle at (1,1). */
	void update(byte[] pixels) throws Exception {
		// Bell, then a one-entry colour map the viewer must read past to stay in step.
		out.write(new byte[] { 2, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
		// One Raw rectangle: x 1, y 1, 2 wide, 1 high.
		out.write(new byte[] { 0, 0, 0, 1, 0, 1, 0, 1, 0, 2, 0, 1, 0, 0, 0, 0 });
		out.write(pixels);
		assertArrayEquals(new byte[] { 3, 1, 0, 0, 0, 0, 0, 4, 0, 2 }, read(10));
	}

	static Bitmap screen(VncCanvasActivity a) {
		StandIn.until(() -> ((ImageView) a.findViewById(R.id.vnc_canvas)).getDrawable() != null);
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.vnc_canvas)).getDrawable()).getBitmap();
	}

	@Test
	public void highQualityShowsTrueColourAndPassesTapsOn() throws Exception {
		VncCanvasActivity a = start(LoginActivity.QUALITY_HIGH, () -> {
			handshake(32);
			update(new byte[] { 0x30, 0x20, 0x10, 0, (byte) 0xff, 0, 0, 0 });
			return null;
		});
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		Bitmap bmp = screen(a);
		assertEquals(4, bmp.getWidth());
		// Read little-endian with the server's shifts, 30 20 10 00 gives red 0x10, green 0x20,
		// blue 0x30.
		assertEquals(0xff102030, bmp.getPixel(1, 1));
		assertEquals(0xff0000ff, bmp.getPixel(2, 1));
		assertEquals(0, bmp.getPixel(0, 0));

		ImageView iv = (ImageView) a.findViewById(R.id.vnc_canvas);
		// Expected as PointerEvent type 5 with mask 1 on down, 0 on up, at x 3, y 1.
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 1, 0));
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 3, 1, 0));
		assertEquals("[5, 1, 0, 3, 0, 1]", Arrays.toString(peer.submit(() -> read(6)).get()));
		assertEquals("[5, 0, 0, 3, 0, 1]", Arrays.toString(peer.submit(() -> read(6)).get()));
	}

	@Test
	public void lowQualityAsksFor332AndDecodesIt() throws Exception {
		VncCanvasActivity a = start(LoginActivity.QUALITY_LOW, () -> {
			byte[] f = handshake(8);
			// Maxima 7, 7, 3 and shifts 5, 2, 0: a 3-3-2 pixel in one byte.
			assertArrayEquals(new byte[] { 0, 7, 0, 7, 0, 3, 5, 2, 0 }, Arrays.copyOfRange(f, 8, 17));
			// 0xe0 is red 7 of 7, so full red; 0x03 is blue 3 of 3, so full blue.
			update(new byte[] { (byte) 0xe0, 0x03 });
			return null;
		});
		Bitmap bmp = screen(a);
		assertEquals(0xffff0000, bmp.getPixel(1, 1));
		assertEquals(0xff0000ff, bmp.getPixel(2, 1));
	}

	@Test
	public void refusedHandshakeClosesTheScreen() throws Exception {
		VncCanvasActivity a = start(LoginActivity.QUALITY_HIGH, () -> {
			relayHeaderAndVersion();
			// Zero security types, then length 7 and a reason; the viewer must finish and show the
			// reason.
			out.write(new byte[] { 0, 0, 0, 0, 7 });
			out.write("refused".getBytes());
			return null;
		});
		StandIn.until(a::isFinishing);
		assertEquals("원격화면 연결에 실패하였습니다. refused", ShadowToast.getTextOfLatestToast());
	}
}
