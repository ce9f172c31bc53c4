/*
 * Exercises the device client against a StandIn process that lists session S1 and accepts the
 * password secret. It covers listing, file transfer, running programs, signals, port bridging,
 * login, reboots between device states and disconnection. One StandIn is shared by the whole
 * class, so files and reboots left by one test persist into the next; the reboot test ends back in
 * the OS state. The disconnection test stops the shared process, because a second one would need
 * the same fixed listening ports, and starts it again when done.
 */
package com.belraria.novacom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's jobs against the device stand-in.
 */
public class NovacomClientTest {
	private static StandIn standIn;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandIn("--session", "S1", "--password", "secret");
	}

	@AfterClass
	public static void stop() throws Exception {
		standIn.close();
	}

	private static String readAll(INovacomStream stream) throws Exception {
		StringBuilder all = new StringBuilder();
		String line;
		// The assertions below expect each readLine result to keep its '\n', so lines are joined
		// with no separator. An empty result ends the loop.
		while ((line = stream.readLine()).length() > 0)
			all.append(line);
		return all.toString();
	}

	@Test
	public void listsAndConnectsTheDevice() throws Exception {
		INovacomController controller = Novacom.getController();
		assertEquals(1, controller.getDeviceListOnUsb().length);
		assertEquals(0, controller.getDeviceListOnTcp().length);
		NovaDeviceInfo info = controller.getDeviceList()[0];
		// Two lookups of the same device must be equal with equal hashes, so the set holds a
		// single entry.
		assertEquals(1, new HashSet<NovaDeviceInfo>(Arrays.asList(info, controller.getDeviceList()[0])).size());
		assertEquals("castle", info.getMachineName());
		assertEquals("S1", info.getSessionId());
		INovacomDevice device = controller.connectToDevice(info);
		assertTrue(device.isConnected());
		assertEquals(Novacom.DeviceState.OS, controller.connectDefaultDevice().getState());
	}

	@Test
	public void putsGetsAndRunsOnTheDevice() throws Exception {
		INovacomDevice device = Novacom.getController().connectDefaultDevice();
		INovacomStream put = device.putFile("/tmp/hello.txt");
		put.write("hello\nworld\n".getBytes("US-ASCII"));
		// Closing output ends the upload. The StandIn writes the file while draining up to that
		// end, and a get of the same path waits for any pending put.
		put.closeOutput();
		assertEquals(0, put.waitForReturnCode());
		put.close();
		assertEquals("hello\nworld\n", readAll(device.getFile("/tmp/hello.txt")));
		// a source that gives its bytes in pieces is sent to its end
		put = device.putFile("/tmp/pieces.txt");
		put.write(new SequenceInputStream(new ByteArrayInputStream("first ".getBytes("US-ASCII")),
				new ByteArrayInputStream("second\n".getBytes("US-ASCII"))));
		put.closeOutput();
		put.waitForReturnCode();
		put.close();
		assertEquals("first second\n", readAll(device.getFile("/tmp/pieces.txt")));
		assertTrue(device.checkFile("/tmp/hello.txt"));
		assertFalse(device.checkFile("/tmp/none.txt"));

		// grep -c o counts the lines holding an 'o'. Both hello and world do, so the output is 2.
		INovacomStream grep = device.runProgram("/bin/grep", new String[] { "-c", "o", "/tmp/hello.txt" });
		assertEquals("2\n", readAll(grep));
		assertEquals(0, grep.waitForReturnCode());
		INovacomStream ls = device.runProgram("/bin/ls", new String[] { "/none" });
		assertTrue(ls.waitForReturnCode() > 0);
		device.runProgramAndWait("/bin/rm", new String[] { "/tmp/hello.txt" });
		assertFalse(device.checkFile("/tmp/hello.txt"));

		assertEquals("from a script\n", readAll(device.runScript("#!/bin/sh\necho from a script\n", "/tmp/s.sh")));
		INovacomStream terminal = device.openTerminal(0);
		// Terminal input lines end in \r, which the StandIn turns into \n for the shell. The exit
		// command ends the shell, and with it the stream.
		terminal.write("echo typed\rexit\r".getBytes("US-ASCII"));
		assertEquals("typed\n", readAll(terminal));
	}

	@Test
	public void aSignalEndsTheProgram() throws Exception {
		INovacomDevice device = Novacom.getController().connectDefaultDevice();
		INovacomStream cat = device.runProgram("/bin/cat", new String[] { "/dev/zero" });
		assertEquals(0, cat.read());
		cat.sendSignal(15);
		// The loop keeps reading while each read fills the 64 KiB buffer. The StandIn passes on
		// its process's exit value, which is 128 + 15 = 143 for a process ended by signal 15.
		while (cat.read(new byte[65536]) == 65536)
			;
		assertEquals(128 + 15, cat.waitForReturnCode());
	}

	@Test
	public void missingFilesAndProgramsAreRefused() throws Exception {
		INovacomDevice device = Novacom.getController().connectDefaultDevice();
		for (String path : new String[] { "/foobar/is/geeky", "/bin/none" }) {
			// The test passes if either call throws with -74. fail is reached only if both calls
			// return normally.
			try {
				device.getFile(path);
				device.runProgram(path, null);
				fail(path);
			} catch (NovacomException e) {
				assertEquals(-74, e.getErrorCode());
			}
		}
	}

	@Test
	public void bridgesADevicePort() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			INovacomStream port = Novacom.getController().connectDefaultDevice().connectDevicePort(server.getLocalPort());
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write("from the port\n".getBytes("US-ASCII"));
				assertEquals("from the port\n", port.readLine());
				port.write("to the port".getBytes("US-ASCII"));
				// Closing output makes the StandIn shut its side of the connection to the port, so
				// the peer's read loop sees end of stream.
				port.closeOutput();
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				int c;
				while ((c = peer.getInputStream().read()) != -1)
					got.write(c);
				assertEquals("to the port", got.toString("US-ASCII"));
			}
		}
	}

	@Test
	public void logsInWithTheSessionHash() throws Exception {
		INovacomDevice device = Novacom.getController().connectDefaultDevice();
		// The StandIn accepts a login only with the hash built from its uid, the password and
		// session id S1, so the wrong password is refused.
		assertFalse(device.devLogin("wrong"));
		assertTrue(device.devLogin("secret"));
		assertTrue(device.devAddToken(null));
		assertTrue(device.devRmToken(null));
		assertTrue(device.devLogout());
	}

	@Test
	public void rebootsThroughTheBootloader() throws Exception {
		INovacomDevice device = Novacom.getController().connectDefaultDevice();
		device.runProgram("/sbin/tellbootie", new String[] { "recover" }).close();
		device.waitForDeviceToAppear();
		assertEquals(Novacom.DeviceState.BOOTLOADER, device.getState());

		// In bootloader state, an empty program path opens the command channel. The StandIn splits
		// "usb print hi there" into at most three words and echoes the third, "hi there".
		INovacomStream bootie = device.runProgram("", null);
		bootie.write("usb print hi there".getBytes("US-ASCII"));
		bootie.closeOutput();
		assertEquals("hi there\n", bootie.readLine());

		INovacomStream ramdisk = device.putInMemory("", true);
		ramdisk.write(new byte[1000]);
		ramdisk.closeOutput();
		ramdisk.close();
		device.waitForDeviceToAppear();
		assertEquals(Novacom.DeviceState.INSTALLER, device.getState());

		device.runProgram("/sbin/tellbootie", new String[] { "reboot" }).close();
		device.waitForDeviceToAppear();
		assertEquals(Novacom.DeviceState.OS, device.getState());
	}

	@Test
	public void aDeviceThatLeftIsReportedDisconnected() throws Exception {
		stop();
		try (StandIn unplugging = new StandIn("--unplug-after", "/bin/true")) {
			INovacomDevice device = Novacom.getController().connectDefaultDevice();
			device.runProgramAndWait("/bin/true", null);
			// The StandIn drops the device once it has served a command line holding /bin/true.
			// The sleep leaves time for that before the check.
			Thread.sleep(200);
			assertFalse(device.isConnected());
			try {
				device.getFile("/etc/tokens.conf");
				fail();
			} catch (NovacomException e) {
				assertEquals(-107, e.getErrorCode());
			}
		} finally {
			start();
		}
	}
}
