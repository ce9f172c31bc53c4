package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the modem details from the device's modem info tool, which prints "KEY: VALUE" lines
 * (FW VERSION, MODEM MODEL, MODEM VENDOR, MEID, IMEI, HW RADIO TYPE).
 */
public class ModemUtilities {
	public static final String MODEM_INFO = "/usr/bin/PmModemInfo";
	public static final String MODEM_VENDOR = "MODEM VENDOR";

	private final HashMap<String, String> modemInfo = new HashMap<String, String>();

	public ModemUtilities(INovacomDevice device) throws IOException, NovacomException {
		getModemInfo(device, modemInfo);
	}

	/**
	 * The vendor name, "unknown" when the tool does not give one.
	 */
	public String getModemVendor() {
		String vendor = modemInfo.get(MODEM_VENDOR);
		return (vendor != null) ? vendor : "unknown";
	}

	/**
	 * Puts every "KEY: VALUE" line of the modem info tool into info. A device without the tool
	 * gives a NovacomException.
	 */
	public static void getModemInfo(INovacomDevice device, HashMap<String, String> info)
			throws IOException, NovacomException {
		// The tool is run with no arguments.
		INovacomStream stream = device.runProgram(MODEM_INFO, null);
		try {
			String line;
			// Reading stops at the first empty line.
			while ((line = stream.readLine()).length() > 0) {
				// Keys and values are trimmed, so " MEID : x " gives key "MEID" and value "x".
				// Lines that have no colon or start with one are skipped, and a repeated key keeps
				// its last value.
				int colon = line.indexOf(':');
				if (colon > 0)
					info.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		} finally {
			stream.close();
		}
	}
}
