/*
 * Builds a TarfileInstallerModel whose tar holds boot.bin (5 bytes) and the rootfs (12 bytes),
 * with a minimum root size of 1000. It wraps this in a TrenchcoatModel with margin 10 plus
 * mass-storage data, then parses the XML to check sizes, order and tokens.
 */
package com.belraria.nova.installer.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TrenchcoatModelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void xmlNamesEachStreamedFileWithItsSizeInOrder() throws Exception {
		TarfileInstallerModel base = new TarfileInstallerModel(Tars.tar(folder.newFile(),
				"installer.xml", "<installer target=\"castle\" image=\"nova\" version=\"1.2\" bootfile=\"boot.bin\">"
						+ "<BatteryCheck token=\"BC\"/><RootFilesystem min=\"1000\"/></installer>",
				"boot.bin", "12345",
				"nova-castle.rootfs.tar.gz", "rootfs-bytes"));
		File massStorage = folder.newFile();
		java.nio.file.Files.write(massStorage.toPath(), "abc".getBytes("US-ASCII"));

		// A margin of 10 turns the minimum of 1000 into 1100.
		TrenchcoatModel model = new TrenchcoatModel(base, null, 10);
		model.initDmSetsToken("NONE", "NONE");
		model.initBatteryCheckToken();
		model.addMassStorageData(massStorage.getPath());
		String xml = model.toXMLString();

		// The XML must have no newline, and a second call must give the same text.
		assertEquals(-1, xml.indexOf('\n'));
		assertEquals(xml, model.toXMLString());
		assertArrayEquals(new String[] { "nova-castle.rootfs.tar.gz", "boot.bin", massStorage.getPath() },
				model.getFilesInOrder());
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		assertEquals("1100", root.getAttribute("rootfsSize"));
		assertEquals("BC", root.getAttribute("batteryCheck"));
		NodeList files = root.getElementsByTagName("file");
		// "rootfs-bytes" is 12 bytes, "12345" is 5 and "abc" is 3, in streaming order.
		String[] sizes = { "12", "5", "3" };
		for (int i = 0; i < sizes.length; i++) {
			Element file = (Element) files.item(i);
			assertEquals(model.getFilesInOrder()[i], file.getAttribute("name"));
			assertEquals(sizes[i], file.getAttribute("size"));
		}
	}
}
