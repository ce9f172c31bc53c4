package com.belraria.nova.installer.core;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A model that is contained within a tarred file.
 * 
 */
public abstract class TarredInstallerModel extends InstallerModel {
	
	/*
	 * Scan the tar for the file and return its size, or -1 if it is not there.
	 */
	@Override
	long lookForFileSize(String filename) throws IOException {
		long returnVal = -1;
		
		TarInputStream tis = new TarInputStream(this.getInputStreamForTar());
		TarEntry entry = null;
		// Scans every entry without stopping, so if several names end with filename, the last
		// one's size is returned.
		while ( (entry = tis.getNextEntry()) != null)
		{
			if (entry.getName().endsWith(filename))			
				returnVal = entry.getSize();
		}
		tis.close();
		return returnVal;
	}

	/**
	 * Each call must return a new stream at the start of the archive, since every lookup reads the
	 * tar from its first entry.
	 */
	abstract public InputStream getInputStreamForTar() throws IOException;
	
	/*
	 * Parse the file for a particular file tar and return an input stream for it.
	 */
	@Override
	protected InputStream lookForInputStream(String filename) throws IOException {
		InputStream returnVal = null;
		
		TarInputStream tis = new TarInputStream(this.getInputStreamForTar());
		TarEntry entry = null;
		
		while ( (entry = tis.getNextEntry()) != null)
		{
			if (entry.getName().endsWith(filename))
			{
				// The returned stream is positioned at the matching entry's data, and the caller
				// owns closing it.
				returnVal = tis;
				break;
			}
		}
	    // Null when no entry name ends with filename; the archive is closed then.
	    if (returnVal == null)
	        tis.close();
	    return returnVal;
	}

}
