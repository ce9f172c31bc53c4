/*
 * Each test runs against one StandIn, started for the class with the token PalmSN=SN123, and one
 * device connected through the Novacom controller. Because the tests share that device, any test
 * that changes it must restore it. icssReportsAFailedFlash closes the class StandIn, runs its own,
 * and restarts the class StandIn in finally. tokensAndPowerInTheOsAndTheBootloader moves the
 * device into the bootloader, then resets it to the OS.
 */
package com.belraria.nova.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core library's device jobs that the tool itself does not call, on the device stand-in in
 * the OS state.
 */
public class DeviceJobsTest {
	private static StandIn standIn;
	private static INovacomDevice device;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandIn("--token", "PalmSN=SN123");
		device = Novacom.getController().connectDefaultDevice();
	}

	@AfterClass
	public static void stop() throws Exception {
		standIn.close();
	}

	@Test
	public void deviceInfoReadsTheDevice() throws Exception {
		// a modem info package newer than 1.0.0-34 spares the modem its power cycle
		Files.write(standIn.root.resolve("usr/lib/ipkg/status"), "pmmodeminfo - 1.0.0-100 - modem\n".getBytes("US-ASCII"));
		StringBuffer logged = new StringBuffer();
		// The handler collects the messages of the DeviceInfo logger so that the test can check
		// that the power cycle was skipped.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.append(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger("DeviceInfo").addHandler(handler);
		DeviceInfo info;
		try {
			info = new DeviceInfo(device, true);
		} finally {
			// The handler is removed even when DeviceInfo throws, so it does not stay on the
			// shared logger for later tests.
			Logger.getLogger("DeviceInfo").removeHandler(handler);
		}
		// The logged text doubles as the failure message, so a failing run shows what was logged.
		assertTrue(logged.toString(), logged.toString().contains("skipping modem power cycle"));
		assertEquals("0001", info.getBuildVersion());
		assertEquals("wifi", info.getCarrierName());
		assertTrue(info.hasAModem());
		assertEquals("CDMA", info.getModemType());
		assertEquals("A0000012345678", info.getModemMeidOrImei());
		assertEquals("0x2a", info.getTouchPanelFwVersion().trim());
		assertEquals("castle-dvt3", info.getDeviceName());
		assertEquals("production", info.getSwUpdateServerFile());
		assertEquals(80, info.getBatteryPercentage());
	}

	@Test
	public void superToolCountsTheSliders() throws Exception {
		SuperToolUtilities superTool = new SuperToolUtilities(device);
		assertEquals(42, superTool.getOpticalSliderCount());
		assertEquals(17, superTool.getHallSliderCount());
	}

	@Test
	public void icssFindsTheDeviceByIndex() throws Exception {
		IcssUtilities icss = new IcssUtilities();
		// Index 0 is the connected device and gives 1; index 1 has no device and gives 0.
		assertEquals(1, icss.checkConnection(0));
		assertEquals(0, icss.checkConnection(1));
		assertEquals(0, icss.resetDevice(1));
		assertEquals("SN123", icss.getHwVersion());
		assertEquals(1, icss.modemPowerCycle());
	}

	@Test
	public void icssReportsAFailedFlash() throws Exception {
		// The class StandIn is closed first, so the one started here, with DMCARRIER=att and a
		// full battery, is the only device.
		stop();
		try (StandIn otherCarrier = new StandIn("--token", "DMCARRIER=att", "--battery", "100")) {
			File cust = Tars.tar(File.createTempFile("cust", ".tar"),
					"installer.xml", "<installer target=\"castle\" ramdisk=\"nova-installer\"/>",
					"nova-installer-castle.uImage", "ramdisk bytes");
			// The build tar holds the same customization tar under two names; 0 is the expected
			// result of the flash.
			File build = Tars.tar(File.createTempFile("build", ".tar"), "cust-castle.tar", cust, "sprint-castle.tar", cust);
			assertEquals(0, new IcssUtilities().invokeSoftwareDownload(build.getPath(), 0));
		} finally {
			// Restarting the class StandIn and device keeps the tests that run later working.
			start();
		}
	}

	@Test
	public void tokensAndPowerInTheOsAndTheBootloader() throws Exception {
		TokenReader os = new TokenReader(device);
		assertEquals("P101UNA", os.getTokenValue("DMMODEL"));
		assertTrue(os.isTokenPresent("DMCARRIER"));
		assertFalse(os.isTokenPresent("NOSUCH"));
		assertEquals("", os.getTokenValue("NOSUCH"));

		// tellbootie recover moves the device into the bootloader; the wait is needed before any
		// further call reaches it.
		device.runProgram("/sbin/tellbootie", new String[] { "recover" }).close();
		device.waitForDeviceToAppear();
		try {
			assertEquals("SN123", new TokenReader(device).getTokenValue("PalmSN"));
			BootieUtilities bootie = new BootieUtilities(device);
			// In the bootloader the battery is read from the "p=NN " reply, and here gives 15.
			assertEquals(15, bootie.checkPowerStatus());
			assertEquals("P101UNA", bootie.getDMModel());
		} finally {
			// The reset goes over the bootloader's command channel: the word is written, output is
			// closed, and one reply line is read before waiting for the device to return.
			INovacomStream reset = device.runProgram("", null);
			reset.write("reset".getBytes("US-ASCII"));
			reset.closeOutput();
			reset.readLine();
			device.waitForDeviceToAppear();
		}
		// resetDevice on index 0 gives 1, and afterwards the device must be back in the OS state.
		assertEquals(1, new IcssUtilities().resetDevice(0));
		device.waitForDeviceToAppear();
		assertEquals(Novacom.DeviceState.OS, device.getState());
	}
}
