package com.belraria.nova.installer.core;

import java.io.IOException;
import java.io.InputStream;

public class TarInJarInstallerModel extends TarredInstallerModel {
	
	String resourceName = null;

	/*
	 * Creates a model from a tarred file called 'resourceName' in the .jar.
	 * See 'getResourceAsStream'
	 */
	public TarInJarInstallerModel(String resourceName) throws IOException {
		// Assigned before parseInstallerDocument, because getInputStreamForTar depends on this
		// name.
		this.resourceName = resourceName;
		parseInstallerDocument();
	}

	/* (non-Javadoc)
	 * @see com.belraria.nova.installer.core.TarredInstallerModel#getInputStreamForTar()
	 */
	@Override
	public InputStream getInputStreamForTar() throws IOException {		
	    // Resolved relative to this class's package unless the name starts with "/". The result is
	    // null when the resource is absent.
	    InputStream in = this.getClass().getResourceAsStream(resourceName);
	    return in;
	}

}
