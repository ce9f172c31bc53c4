package com.belraria.nova.installer.core;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: writes a tar of names and contents (a String, or the bytes of a file).
 */
public class Tars {
	/**
	 * Arguments alternate name and content; an odd count fails on the last name, and content other
	 * than a String or File fails its cast.
	 */
	public static File tar(File file, Object... namesAndContents) throws IOException {
		try (TarOutputStream out = new TarOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				Object content = namesAndContents[i + 1];
				byte[] data = (content instanceof String) ? ((String) content).getBytes("US-ASCII")
						: java.nio.file.Files.readAllBytes(((File) content).toPath());
				TarEntry entry = new TarEntry((String) namesAndContents[i]);
				// The size goes in the entry header, so it is set before putNextEntry.
				entry.setSize(data.length);
				out.putNextEntry(entry);
				out.write(data);
				out.closeEntry();
			}
		}
		return file;
	}
}
