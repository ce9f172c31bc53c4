/*
 * Reads device descriptions from a novacom stream until it ends, wrapping each line in a
 * NovaDeviceInfo, then reports the count and returns the entries as an array.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;

import java.io.IOException;
import java.util.Vector;

public class NovacomDeviceList
{
	Vector<NovaDeviceInfo> devices = new Vector<NovaDeviceInfo>();
	
	protected NovacomDeviceList(INovacomStream nss) throws IOException {	
		while (true) {
			String line = nss.readLine();
			// readLine returns an empty string only at end of stream, since lines keep their
			// newline, so the list runs to stream end.
			if (line.equals(""))
				return; //end of device list
			devices.add(new NovaDeviceInfo(line));
		}		
	}
	
	int getDeviceCount()
	{
		return devices.size();
	}
	
	NovaDeviceInfo[] getDevices()
	{
		return devices.toArray(new NovaDeviceInfo[]{});
	}
}
