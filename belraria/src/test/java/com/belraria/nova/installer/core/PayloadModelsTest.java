/*
 * Checks the installer models that read installer.xml and other files from a folder, from a tar
 * inside a tar, and from a resource inside a tar. It also round-trips FlashOptions through a
 * config file and checks that RdxUtils.saveLogs copies a log. Inputs are built in a
 * TemporaryFolder, except the log, which sits in java.io.tmpdir.
 */
package com.belraria.nova.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PayloadModelsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String XML = "<installer target=\"castle\" image=\"nova\" version=\"2.1\"/>";

	/**
	 * readFully throws unless exactly the given number of bytes arrive, so a short stream fails
	 * the test.
	 */
	private static String read(InputStream in, int bytes) throws Exception {
		byte[] data = new byte[bytes];
		new java.io.DataInputStream(in).readFully(data);
		return new String(data, "US-ASCII");
	}

	@Test
	public void directoryModelReadsItsFolder() throws Exception {
		File dir = folder.newFolder();
		Files.write(new File(dir, "installer.xml").toPath(), XML.getBytes("US-ASCII"));
		Files.write(new File(dir, "boot.bin").toPath(), "kernel".getBytes("US-ASCII"));
		DirectoryInstallerModel model = new DirectoryInstallerModel(dir);
		assertEquals("2.1", model.getVersion());
		// "kernel" is 6 bytes.
		assertEquals(6, model.getFileSize("boot.bin"));
		assertEquals("kernel", read(model.getInputStream("boot.bin"), 6));
		// An absent file reports size 0, but opening it must throw FileNotFoundException.
		assertEquals(0, model.getFileSize("absent.bin"));
		try {
			model.getInputStream("absent.bin");
		} catch (FileNotFoundException e) {
			return;
		}
		// This point is reached only when the absent file opened without an exception.
		throw new AssertionError("an absent file was opened");
	}

	@Test
	public void tarInTarModelReadsTheNamedInnerTar() throws Exception {
		File inner = Tars.tar(folder.newFile(), "installer.xml", XML, "ramdisk.uImage", "ramdisk");
		File master = Tars.tar(folder.newFile(), "other.txt", "other", "cust-castle.tar", inner);
		// The inner tar is chosen by its name without ".tar".
		TarInTarInstallerModel model = new TarInTarInstallerModel(master, "cust-castle");
		assertEquals("castle", model.getTarget());
		// "ramdisk" is 7 bytes.
		assertEquals(7, model.getFileSize("ramdisk.uImage"));
		assertEquals("ramdisk", read(model.getInputStream("ramdisk.uImage"), 7));
	}

	@Test
	public void resourceInTarModelFindsTheRootFileSystem() throws Exception {
		File master = Tars.tar(folder.newFile(), "installer.xml", XML, "nova-castle.rootfs.tar.gz", "rootfs");
		// With no name given, the model finds the entry built from the image and the target, here
		// "nova-castle.rootfs.tar.gz".
		ResourceInTarInstallerModel model = new ResourceInTarInstallerModel(master, null);
		assertEquals("rootfs", read(model.getResourceInputStream(), 6));
		assertEquals("nova-castle.rootfs.tar.gz", model.getResourceTarEntry());
		// A name with no entry in the tar gives a null stream.
		assertEquals(null, new ResourceInTarInstallerModel(master, "none.tar").getResourceInputStream());
	}

	@Test
	public void flashOptionsReadWhatTheyWrote() throws Exception {
		FlashOptions options = new FlashOptions();
		options.doForceModemUpdate(true);
		options.doSkipA6Update(true);
		// These fields are set directly, then checked after the file is read back.
		options.rootfsMargin = 15;
		options.devMode = "usbnet_enable";
		options.verifyRom = false;
		File file = folder.newFile();
		options.writeConfigFile(file);

		FlashOptions read = new FlashOptions(file);
		assertEquals(FlashOptions.SkipCheck.FORCE, read.modemUpdate);
		assertEquals(FlashOptions.SkipCheck.SKIP, read.a6Update);
		// A check that was never set reads back as CHECK.
		assertEquals(FlashOptions.SkipCheck.CHECK, read.touchpanelUpdate);
		assertEquals(15, read.rootfsMargin);
		assertEquals("usbnet_enable", read.devMode);
		assertFalse(read.verifyRom);
	}

	@Test
	public void savesTheLogsOfAFailure() throws Exception {
		String title = "PayloadModelsTestLog" + System.nanoTime();
		File log = new File(System.getProperty("java.io.tmpdir"), title + ".log");
		Files.write(log.toPath(), "what failed".getBytes("US-ASCII"));
		try {
			RdxUtils.saveLogs(title);
			// The copy is expected under palmInstallerError0.log in the same folder.
			File saved = new File(System.getProperty("java.io.tmpdir"), "palmInstallerError0.log");
			assertEquals("what failed", new String(Files.readAllBytes(saved.toPath()), "US-ASCII"));
		} finally {
			log.delete();
		}
	}
}
