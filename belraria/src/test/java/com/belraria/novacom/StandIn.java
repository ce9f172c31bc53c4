/*
 * Starts Novacomd.java from source as a separate Java process, with a new temp folder as the
 * device root, a 100 ms reboot delay and the caller's options appended. The constructor returns
 * only once the client lists a device. close ends the process and waits for it.
 */
package com.belraria.novacom;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the device stand-in of stubs/novacomd, started as the README starts it, with its
 * device tree laid in a folder of its own.
 */
public class StandIn implements AutoCloseable {
	public final Path root;
	private final Process process;

	public StandIn(String... options) throws Exception {
		root = Files.createTempDirectory("device");
		File stubs = new File("../stubs/novacomd");
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", new File(stubs, "Novacomd.java").getPath(),
				"--tree", new File(stubs, "root").getPath(), "--root", root.toString(), "--delay", "100"));
		cmd.addAll(Arrays.asList(options));
		// Output and errors go to a log beside the root folder: a root named device123 logs to
		// device123.log.
		process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(root.resolveSibling(root.getFileName() + ".log").toFile()).start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				if (Novacom.getController().getDeviceList().length > 0)
					return;
			} catch (Exception e) {
				// not up yet
			}
			// Gives up after 60 s, or as soon as the process has exited.
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("the stand-in did not start: " + cmd);
			Thread.sleep(200);
		}
	}

	public String read(String path) throws Exception {
		return new String(Files.readAllBytes(root.resolve(path)), "US-ASCII");
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
