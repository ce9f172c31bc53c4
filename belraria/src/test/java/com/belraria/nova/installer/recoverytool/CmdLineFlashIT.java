/*
 * Runs RecoveryTool --auto in a separate JVM against a StandIn, using a payload made by a script.
 * flash gives back the tool's output together with the StandIn's palm-build-info, which shows
 * which build the device ended with.
 */
package com.belraria.nova.installer.recoverytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.novacom.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command line flash, started from the packaged jar, against the device stand-in.
 */
public class CmdLineFlashIT {
	private static Path payload;

	@BeforeClass
	public static void makePayload() throws Exception {
		// a folder whose path holds a space; a copy of the jar sits beside the payload in it
		payload = Files.createTempDirectory("pay load");
		// The script must exit with 0, or no test can run.
		Process make = new ProcessBuilder("bash", "../stubs/payload/make-payload.sh", payload.toString())
				.inheritIO().start();
		assertEquals(0, make.waitFor());
		// The jar is copied into the payload so that the first test runs from the payload alone.
		Files.copy(Paths.get("target/belraria-1.0-SNAPSHOT.jar"), payload.resolve("resources/belraria.jar"));
	}

	private static String flash(int expectedExit, String classPath, String... standInOptions) throws Exception {
		try (StandIn standIn = new StandIn(standInOptions)) {
			File out = File.createTempFile("flash", ".log");
			Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
					"com.belraria.nova.installer.recoverytool.RecoveryTool", "--auto")
					.redirectErrorStream(true).redirectOutput(out).start();
			// The tool's exit code must match what the test expects: 0 for a flash, 2 for a
			// refused device.
			assertEquals(expectedExit, tool.waitFor());
			return new String(Files.readAllBytes(out.toPath()), "UTF-8") + standIn.read("parts/store-root/etc/palm-build-info");
		}
	}

	@Test
	public void flashesTheDevice() throws Exception {
		String out = flash(0, payload.resolve("resources/belraria.jar").toString());
		assertTrue(out, out.contains("Done flashing, device is ready for use"));
		assertTrue(out, out.contains("BUILDNUMBER=0100"));
	}

	@Test
	public void refusesADeviceOfAnotherCarrier() throws Exception {
		// The payload folder goes first on the class path, then the built jar; the device keeps
		// build 0001 because the carrier does not match.
		String out = flash(2, payload + File.pathSeparator + "target/belraria-1.0-SNAPSHOT.jar", "--token", "DMCARRIER=att");
		assertTrue(out, out.contains("XXX FATAL XXX err -1 \"TOKEN MISMATCH: Failed to find match for Carrier"));
		assertTrue(out, out.contains("BUILDNUMBER=0001"));
	}
}
