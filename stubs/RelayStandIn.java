/*
 * RelayStandIn: a plain stand-in for the Jaltafen relay server, which is not part of this project.
 * It answers the messages that JaltafenCenter sends, from a small data file and its own state, and
 * prints one line for each message it gets. It listens on 127.0.0.1 only.
 *
 *   java stubs/RelayStandIn.java stubs/relay-data.txt
 *
 * port1: centre login (101 while the id is logged in, force login takes over, 104, 106), keep-alive,
 * logout, the client list, connect requests answered as the client would (YES$$, or the standby
 * password question), client commands 9009/9010/9011, Jaltafen IO boards and WOL.
 * port2: reads the remote-screen header and centre id, then pipes bytes both ways to the VNC server
 * that the data file names. Ports 0 take free ones; the first line printed gives them.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;

public class RelayStandIn {
	static final Charset KSC = Charset.forName("EUC-KR");

	static class Center { String id, pass; int room; Session owner; }
	static class Client { String id, center, publicIP, standby; int room; }
	static class Board { String pass; int bits; }

	final Map<String, Center> centers = new LinkedHashMap<>();
	final List<Client> clients = new ArrayList<>();
	final Map<String, Board> boards = new HashMap<>();
	final List<String[]> wols = new ArrayList<>();
	int port1, port2, vncPort;
	String vncHost;

	public static void main(String[] args) throws Exception {
		new RelayStandIn(Files.readAllLines(Paths.get(args[0]))).start();
	}

	RelayStandIn(List<String> lines) {
		for (String line : lines) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#"))
				continue;
			switch (f[0]) {
			case "ports": port1 = Integer.parseInt(f[1]); port2 = Integer.parseInt(f[2]); break;
			case "vnc": vncHost = f[1]; vncPort = Integer.parseInt(f[2]); break;
			case "center": {
				Center c = new Center();
				c.id = f[1]; c.pass = f[2]; c.room = Integer.parseInt(f[3]);
				centers.put(c.id, c);
				break;
			}
			case "client": {
				Client c = new Client();
				c.id = f[1]; c.center = f[2]; c.room = Integer.parseInt(f[3]);
				c.publicIP = none(f[4]); c.standby = none(f[5]);
				clients.add(c);
				break;
			}
			case "board": {
				Board b = new Board();
				b.pass = f[2]; b.bits = Integer.decode(f[3]);
				boards.put(f[1], b);
				break;
			}
			case "wol": wols.add(new String[] { f[1], String.join(" ", Arrays.copyOfRange(f, 2, f.length - 1)), f[f.length - 1] }); break;
			default: throw new IllegalArgumentException("unknown line: " + line);
			}
		}
	}

	static String none(String s) {
		return s.equals("-") ? "" : s;
	}

	synchronized void log(String s) {
		System.out.println(s);
		System.out.flush();
	}

	void start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		ServerSocket ss1 = new ServerSocket(port1, 50, lo);
		ServerSocket ss2 = new ServerSocket(port2, 50, lo);
		log("listening 127.0.0.1 port1 " + ss1.getLocalPort() + " port2 " + ss2.getLocalPort());
		new Thread(() -> accept(ss2, true)).start();
		accept(ss1, false);
	}

	void accept(ServerSocket ss, boolean bScreen) {
		try {
			while (true) {
				Socket s = ss.accept();
				new Thread(() -> {
					try {
						if (bScreen)
							screen(s);
						else
							new Session(s).run();
					} catch (IOException e) {
						log((bScreen ? "port2" : "port1") + " closed: " + e.getMessage());
					}
				}).start();
			}
		} catch (IOException e) {
			log("accept failed: " + e);
		}
	}

	// The relay cipher: each message the app writes is encrypted on its own, from a fresh key.
	static byte[] crypt(byte[] src, boolean bEncrypt) {
		int c = 0xd4c3;
		byte[] dst = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			dst[i] = (byte) (src[i] ^ (c >> 8));
			c = ((c + ((bEncrypt ? dst[i] : src[i]) & 0xff)) * 0xfc51 + 0xe3b2);
		}
		return dst;
	}

	static byte[] header(int cmd, String id, int count, int pad1, int pad2) {
		byte[] h = new byte[40];
		h[0] = (byte) cmd;
		h[1] = 18;
		put(h, 2, id, 32);
		h[34] = (byte) pad1;
		h[35] = (byte) pad2;
		for (int i = 0; i < 4; i++)
			h[36 + i] = (byte) (count >> (8 * i));
		return h;
	}

	static String text(byte[] b, int off, int len) {
		int n = 0;
		while (n < len && b[off + n] != 0)
			n++;
		return new String(b, off, n, KSC);
	}

	static int count(byte[] h) {
		return (h[36] & 0xff) | (h[37] & 0xff) << 8 | (h[38] & 0xff) << 16 | (h[39] & 0xff) << 24;
	}

	static byte[] read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return crypt(b, false);
	}

	class Session {
		final Socket sock;
		final DataInputStream in;
		final OutputStream out;
		Center center;

		Session(Socket s) throws IOException {
			sock = s;
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = s.getOutputStream();
		}

		void send(byte[]... parts) throws IOException {
			synchronized (out) {
				for (byte[] p : parts)
					out.write(p);
				out.flush();
			}
		}

		void run() throws IOException {
			try {
				while (true) {
					byte[] h = read(in, 40);
					if (!message(h[0] & 0xff, text(h, 2, 32), count(h)))
						break;
				}
			} finally {
				release();
				sock.close();
			}
		}

		void release() {
			synchronized (RelayStandIn.this) {
				if (center != null && center.owner == this)
					center.owner = null;
			}
		}

		boolean message(int cmd, String id, int count) throws IOException {
			switch (cmd) {
			case 1:
			case 1 | 32: {
				String s = text(read(in, 32), 0, 32);
				String[] f = s.split("\\$", -1);
				String pass = f.length > 1 ? f[1] : "";
				Center c = centers.get(id);
				int result;
				Session old = null;
				synchronized (RelayStandIn.this) {
					if (c == null)
						result = 106;
					else if (!c.pass.equals(pass))
						result = 104;
					else if (c.owner != null && c.owner != this && cmd == 1)
						result = 101;
					else {
						old = c.owner == this ? null : c.owner;
						c.owner = this;
						center = c;
						result = 1000;
					}
				}
				log("login " + id + (cmd == 1 ? "" : " (force)") + " version " + count + " -> " + (result == 1000 ? "ok, room " + c.room : "" + result));
				if (old != null)
					old.sock.close();
				send(header(1, result == 1000 ? "" + c.room : "", result, 0, 0));
				return true;
			}
			case 66:
				log("logout room " + count);
				return false;
			case 5: {
				List<Client> list = new ArrayList<>();
				synchronized (RelayStandIn.this) {
					for (Client c : clients)
						if (center != null && c.center.equals(center.id))
							list.add(c);
				}
				byte[] body = new byte[104 * list.size()];
				for (int i = 0; i < list.size(); i++) {
					Client c = list.get(i);
					int o = i * 104;
					body[o] = (byte) (i + 1);
					for (int k = 0; k < 4; k++)
						body[o + 4 + k] = (byte) (c.room >> (8 * k));
					put(body, o + 8, c.id, 32);
					put(body, o + 56, c.publicIP, 16);
					put(body, o + 72, c.center, 16);
				}
				log("list " + id + " room " + count + " -> " + list.size() + " clients");
				send(header(5, "" + list.size(), body.length, 0, 0), crypt(body, true));
				return true;
			}
			case 2: {
				String strCenter = text(read(in, 32), 0, 32);
				Client c = client(id);
				String standby = c == null ? "" : c.standby;
				if (standby.isEmpty()) {
					log("connect " + id + " from " + strCenter + " -> YES$$");
					send(header(13, id, 0, 0, 0), crypt(header(13, "YES$$", 100, 0, 0), true));
				} else {
					log("connect " + id + " from " + strCenter + " -> standby password asked");
					send(header(13, id, 0, 0, 0), crypt(header(13, standby + "$$", 200, 0, 0), true));
				}
				return true;
			}
			case 13:
				log("standby reply " + id + " " + count + (count == 300 ? " (password matched)" : " (refused)"));
				return true;
			case 7: {
				Client c = client(id);
				if (count == 9009) {
					synchronized (RelayStandIn.this) {
						clients.remove(c);
					}
					log("force exit " + id);
				} else if (count == 9010) {
					if (c != null)
						c.standby = "";
					log("standby force clear " + id);
				} else if (count == 9011) {
					log("reboot and reconnect " + id);
				} else {
					log("alive " + id);
				}
				return true;
			}
			case 6: {
				String s = text(read(in, count), 0, count);
				String[] f = s.split("\\$");
				int nCmd = Integer.parseInt(f[2]);
				Board b = boards.get(id);
				int pad1 = 0;
				String result;
				synchronized (RelayStandIn.this) {
					if (b == null) {
						result = "no such board";
						b = new Board();
					} else if (nCmd == 10) {
						pad1 = b.pass.equals(f[1]) ? 1 : 0;
						result = pad1 == 1 ? "password ok" : "wrong password";
					} else if (nCmd == 11) {
						result = "status";
					} else if (!b.pass.equals(f[1])) {
						result = "wrong password, refused";
					} else {
						int relay = (nCmd + 1) / 2;
						int bit = new int[] { 0x01, 0x02, 0x10, 0x20 }[relay - 1];
						b.bits = nCmd % 2 == 1 ? b.bits | bit : b.bits & ~bit;
						result = "relay" + relay + (nCmd % 2 == 1 ? " on" : " off");
						nCmd = relay;
					}
				}
				log("io " + id + " " + f[2] + " -> " + result + ", bits 0x" + Integer.toHexString(b.bits));
				send(header(7, id, (nCmd << 16) | 3201, pad1, b.bits));
				return true;
			}
			case 14:
				if (id.equals("GET_WOL")) {
					StringBuilder sb = new StringBuilder();
					for (String[] w : wols)
						if (center != null && w[0].equals(center.id))
							sb.append(w[1]).append(' ').append(w[2]).append('\n');
					byte[] body = sb.toString().getBytes("UTF-8");
					log("wol list -> " + (body.length == 0 ? "none" : sb.toString().trim().replace('\n', ',')));
					send(header(14, "GET_WOL", body.length, 0, 0), body);
				} else {
					log("wake " + id + " (" + count + ")");
				}
				return true;
			default:
				log("unknown command " + cmd + " " + id + " " + count);
				return true;
			}
		}
	}

	static void put(byte[] body, int off, String s, int len) {
		byte[] b = s.getBytes(KSC);
		System.arraycopy(b, 0, body, off, Math.min(b.length, len));
	}

	synchronized Client client(String id) {
		for (Client c : clients)
			if (c.id.equals(id))
				return c;
		return null;
	}

	void screen(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] h = read(in, 40);
		String strCenter = text(read(in, 32), 0, 32);
		log("screen " + text(h, 2, 32) + " for " + strCenter + " (cmd " + h[0] + ", " + count(h) + ") -> " + vncHost + ":" + vncPort);
		Socket vnc = new Socket(vncHost, vncPort);
		new Thread(() -> pipe(in, vnc)).start();
		pipe(vnc.getInputStream(), s);
	}

	static void pipe(InputStream in, Socket to) {
		byte[] b = new byte[65536];
		try {
			for (int n; (n = in.read(b)) > 0;)
				to.getOutputStream().write(b, 0, n);
		} catch (IOException e) {
		}
		try {
			to.close();
		} catch (IOException e) {
		}
	}
}
