/*
 * The StandIn starts in the installer state, and each test runs a stage or utility on the shared
 * device, then checks the files it leaves under the StandIn's root.
 * icssLoadsTheRamdiskFromTheBootloader moves the device into the bootloader and loads the ramdisk,
 * leaving it in the installer state again.
 */
package com.belraria.nova.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.nova.installer.core.stages.FirmwareUpdateStage;
import com.belraria.nova.installer.core.stages.RdxUploadStage;
import com.belraria.nova.installer.core.stages.RestoreLogsAfterFlashStage;
import com.belraria.nova.installer.core.stages.SideloadStage;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;
import com.belraria.novacom.StandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core library's jobs on a device that runs the installer (the ramdisk), on the stand-in.
 */
public class InstallerJobsTest {
	private static StandIn standIn;
	private static INovacomDevice device;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandIn("--state", "installer");
		device = Novacom.getController().connectDefaultDevice();
	}

	@AfterClass
	public static void stop() throws Exception {
		standIn.close();
	}

	@Test
	public void logsGoToTheRdxFolder() throws Exception {
		// The name carries nanoTime so that each run writes a new log file in java.io.tmpdir.
		File log = new File(System.getProperty("java.io.tmpdir"), "PalmWebOsRecoveryToolLog-" + System.nanoTime() + ".log");
		Files.write(log.toPath(), "a log".getBytes("US-ASCII"));
		try {
			new RdxUploadStage(device).run();
			// The upload copies the log under its own name into the wod folder.
			assertEquals("a log", standIn.read("parts/store-var/wod/" + log.getName()));
			new RdxUtils(device).putTriggerFileInRdxFolder();
			assertTrue(standIn.read("parts/store-var/misc/rdx_trigger.txt").startsWith("jvm version is :"));
		} finally {
			// The log is deleted so that it does not sit in the temporary folder after the test.
			log.delete();
		}
	}

	@Test
	public void restoredLogsGetAnUploadJob() throws Exception {
		new RestoreLogsAfterFlashStage(device).run();
		assertTrue(standIn.read("parts/store-var/palm/event.d/uploadLog").contains("/var/wod_logs.tar.gz"));
	}

	@Test
	public void aForcedFirmwareUpdateIsForced() throws Exception {
		StringBuffer comments = new StringBuffer();
		FirmwareUpdateStage stage = new FirmwareUpdateStage(null, device);
		stage.setForceUpdate(true);
		// The reporter keeps every comment, so the test can look for the one that says the
		// firmware was updated.
		stage.setProgressHandler(new NullProgressReporter() {
			public void commentOnJob(Object id, String comment) {
				comments.append(comment);
			}
		});
		stage.run();
		assertTrue(comments.toString(), comments.toString().contains("device firmware updated"));
	}

	@Test
	public void aSideloadWhoseUploadFailsFails() throws Exception {
		// the archive sits in a folder that the device's staging folder does not have
		File master = Tars.tar(File.createTempFile("sideload", ".tar"),
				"installer.xml", "<installer target=\"castle\" image=\"nova\"/>", "apps/apps.tgz", "not sent");
		// The stage must throw; if it returns, the test fails.
		try {
			new SideloadStage(device, new ResourceInTarInstallerModel(master, "apps.tgz")).run();
			fail("the sideload was reported flashed");
		} catch (NovacomException e) {
			// -74 is the error code the failed upload is expected to carry.
			assertEquals(-74, e.getErrorCode());
		}
	}

	@Test
	public void paintsPicturesOnTheScreen() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 10 by 20 ARGB picture, encoded as PNG.
		ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
		ScreenPainter painter = new ScreenPainter(device);
		assertEquals(320, painter.getScreenGeometry().width);
		painter.drawImageCentered(new ByteArrayInputStream(png.toByteArray()));
		// Four bytes per pixel, so 10 * 20 * 4 = 800 bytes reach the screen file.
		assertEquals(10 * 20 * 4, Files.size(standIn.root.resolve("tmp/screen.rgba")));
	}

	@Test
	public void icssLoadsTheRamdiskFromTheBootloader() throws Exception {
		// The wipe runs while the device is still in the installer state, before it is sent to the
		// bootloader.
		new SuperToolUtilities(device).secureWipe();
		device.runProgram("/sbin/tellbootie", new String[] { "recover" }).close();
		device.waitForDeviceToAppear();
		File build = Tars.tar(File.createTempFile("build", ".tar"),
				"installer.xml", "<installer target=\"castle\" ramdisk=\"nova-installer\"/>",
				"nova-installer-castle.uImage", "ramdisk bytes");
		// invokeRamdisk on index 0 gives 1, after which the device comes back running the
		// installer.
		assertEquals(1, new IcssUtilities().invokeRamdisk(build.getPath(), 0));
		device.waitForDeviceToAppear();
		assertEquals(Novacom.DeviceState.INSTALLER, device.getState());
	}
}
