/*
 * Starts a relay process for each test, takes its two listening ports from the first line it
 * prints, and queues every later line for the test to match. The test's own helpers use expect and
 * until to wait on those lines and on the screen while running the main looper, and the static
 * login walks the real screens from server list to LoginActivity.
 */
package kr.jaltafen.centernew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/** For each test, runs stubs/RelayStandIn.java on free ports, as its README command does, and reads what it prints. */
class StandIn extends ExternalResource {
	/**
	 * The relay process; after() destroys it once the test has run.
	 */
	Process proc;
	/**
	 * Filled by a daemon reader thread and emptied by expect or by tests that poll it directly.
	 */
	final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
	int port1, port2;

	@Override
	protected void before() throws Exception {
		File data = File.createTempFile("relay", ".txt");
		List<String> text = Files.readAllLines(Paths.get("stubs/relay-data.txt"));
		// Any "ports" line becomes "ports 0 0", which lets the process take free ports so that
		// tests do not clash.
		text.replaceAll(l -> l.startsWith("ports ") ? "ports 0 0" : l);
		Files.write(data.toPath(), text);
		// The same Java binary that runs the tests launches the relay source file directly.
		String java = ProcessHandle.current().info().command().get();
		proc = new ProcessBuilder(java, "stubs/RelayStandIn.java", data.getPath()).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		// The ports are read from the fourth and sixth words of the first line; any other
		// first-line format breaks parsing.
		String[] first = in.readLine().split(" ");
		port1 = Integer.parseInt(first[3]);
		port2 = Integer.parseInt(first[5]);
		Thread t = new Thread(() -> {
			try {
				for (String l; (l = in.readLine()) != null;)
					lines.add(l);
			} catch (Exception e) {
			}
		});
		// A daemon thread does not keep the JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
	}

	/** Waits, running the main looper, until the stand-in prints a line that holds the text. */
	String expect(String part) {
		String[] found = new String[1];
		until(() -> {
			// Lines that do not match are thrown away, so anything a test expects later must come
			// after the matched line.
			for (String l; (l = lines.poll()) != null;)
				if (l.contains(part)) {
					found[0] = l;
					return true;
				}
			return false;
		});
		return found[0];
	}

	static void until(BooleanSupplier cond) {
		// Fails after 10 seconds; between checks it runs the main looper and sleeps 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// A last idle runs anything posted while the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves a server on the list and chooses "로그인" on its row, as a user does. */
	static LoginActivity login(String addr, int port1, int port2, String id, String pass) {
		JaltafenCenterActivity a = JaltafenCenterActivityTest.launch();
		JaltafenCenterActivityTest.add(a, addr, id, pass, "" + port1, "" + port2);
		// The new server is the last row, and item 0 on its menu starts the login.
		JaltafenCenterActivityTest.chooseOnRow(a, JaltafenCenterActivityTest.rows(a) - 1, 0);
		Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
		// Clears the start queue so that later checks see only what LoginActivity starts.
		shadowOf(a).clearNextStartedActivities();
		return Robolectric.buildActivity(LoginActivity.class, it).setup().get();
	}

	LoginActivity login(String id, String pass) {
		// Logs in to this test's relay on its own two ports.
		return login("127.0.0.1", port1, port2, id, pass);
	}

	@Override
	protected void after() {
		proc.destroy();
	}
}
