/*
 * Installer model whose tar archive is a plain file on disk; each getInputStreamForTar call opens
 * a new stream positioned at the start of that file.
 */
package com.belraria.nova.installer.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TarfileInstallerModel extends TarredInstallerModel {
	File tarFile;
	public TarfileInstallerModel(File tarFile) throws IOException {
		this.tarFile = tarFile;
		parseInstallerDocument();
	}

	/* (non-Javadoc)
	 * @see com.belraria.nova.installer.core.TarredInstallerModel#getInputStreamForTar()
	 */
	@Override
	public InputStream getInputStreamForTar() throws IOException {
		return new FileInputStream(tarFile);
	}
}
