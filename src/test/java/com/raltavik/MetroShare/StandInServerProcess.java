/*
 * Makes sure a server answers on local port 80 before the tests that need it. If nothing answers,
 * it launches the server as a child JVM and polls until it answers. ready remembers the first
 * success for the rest of the JVM, and synchronized keeps two threads from launching two servers.
 * log fetches the server's record over HTTP so tests can search it.
 */
package com.raltavik.MetroShare;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server (java stubs/server/StandInServer.java) when nothing answers on port 80
 * yet, waits for it, and stops it when the JVM ends.
 */
public class StandInServerProcess {

	private static boolean ready;

	public static synchronized void ensureRunning() throws Exception {
		if (ready) {
			return;
		}
		if (!answers()) {
			// The child uses this JVM's own java binary to run the source file directly, and both
			// its output streams are appended to one log file in the temp directory.
			final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java")
					.redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "standin-server.log")))
					.start();
			// Only a server that this JVM launched is destroyed at exit; one that was already
			// answering is left running.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Polls every 500 ms up to 120 times, about a minute, and stops early once the server
			// answers or its process exits.
			for (int i = 0; i < 120 && !answers() && server.isAlive(); i++) {
				Thread.sleep(500);
			}
		}
		// A second check covers a server that exited or never answered within the wait.
		if (!answers()) {
			throw new IllegalStateException("the stand-in server does not answer on port 80");
		}
		ready = true;
	}

	static boolean answers() {
		try (Socket socket = new Socket()) {
			// This is a plain TCP connect with a 500 ms timeout; any IOException, timeouts
			// included, counts as not answering.
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** What the server recorded so far (GET /standin/log). */
	public static String log() throws IOException {
		try (InputStream in = new URL("http://www.radio.example/standin/log").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
