package com.belraria.nova.installer.core;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceInTarInstallerModel extends TarredInstallerModel
{

	String resourceName = null;
	String resourceTarEntryName = null;
	File mastertarFile = null;
	public ResourceInTarInstallerModel(File mastertarFile, String resourceName) throws IOException
	{
		super();
		this.mastertarFile=mastertarFile;
		// The installer document is parsed first, because the default resource name uses
		// getImage() and getTarget().
		parseInstallerDocument();
		if (null!=resourceName)
			this.resourceName=resourceName;
		else
			this.resourceName=(getImage()+"-"+getTarget()+".rootfs.tar.gz");

	}
	
	public InputStream getInputStreamForTar() throws IOException
	{
		return new FileInputStream(mastertarFile);

	}
	
	/**
	 * Returns the master tar stream positioned at the first entry whose name contains
	 * resourceName, or null (the archive closed) if none matches. The caller owns the stream and
	 * must close it.
	 */
	public InputStream getResourceInputStream() throws IOException
	{
		InputStream returnVal = null;
		TarInputStream masterTis = new TarInputStream(new FileInputStream(mastertarFile));
		TarEntry entry = null;
		while ((entry = masterTis.getNextEntry()) != null) 
		{
			System.out.println(entry.getName());
			if (entry.getName().contains(resourceName))
			{
				resourceTarEntryName = entry.getName();
				returnVal = masterTis;
				break;
			}
		}
		if (returnVal == null)
			masterTis.close();
		
		return returnVal;
		
	}

	/**
	 * Stays null until getResourceInputStream has found a match.
	 */
	public String getResourceTarEntry()
	{
		return resourceTarEntryName;
		
	}
	
	
}
