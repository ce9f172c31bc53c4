package com.belraria.nova.installer.core;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TarInTarInstallerModel extends TarredInstallerModel {

	String resourceName = null;
	File mastertarFile;
	/*
	 * Creates a model from a tarred file called 'resourceName' in the master tar
	 */
	public TarInTarInstallerModel(File mastertarFile, String resourceName) throws IOException {
		// Both fields are set before parsing, because getInputStreamForTar reads them.
		this.mastertarFile = mastertarFile;
		this.resourceName = resourceName;
		parseInstallerDocument();
	}

	/* (non-Javadoc)
	 * @see com.belraria.nova.installer.core.TarredInstallerModel#getInputStreamForTar()
	 */
	@Override
	public InputStream getInputStreamForTar() throws IOException {
		InputStream returnVal = null;
		
		TarInputStream masterTis = new TarInputStream(new FileInputStream(mastertarFile));
		TarEntry entry = null;
		
		while ( (entry = masterTis.getNextEntry()) != null)
		{	System.out.println(entry.getName());
			// Substring match: the first entry whose name contains resourceName wins. The master
			// stream is returned positioned at that entry's data.
			if (entry.getName().contains(resourceName))
			{
				returnVal = masterTis;
				break;
			}
		}
	    // Null when no entry matches; the archive is closed then.
	    if (returnVal == null)
	        masterTis.close();
	    return returnVal;
	}

}
