package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * Requests to a device that runs the bootloader, sent over its command channel.
 */
public class BootieUtilities {
	public static final String POWER_COMMAND = "battery";
	public static final String DMMODEL = "DMMODEL";
	/**
	 * What getDMModel gives for a device without a DMMODEL token; it names no model.
	 */
	public static final String NO_DMMODEL = "UNKNOWN";

	private final INovacomDevice device;

	public BootieUtilities(INovacomDevice device) {
		this.device = device;
	}

	/**
	 * Battery level in percent, read from the "p=NN " field of the bootloader's reply.
	 */
	public int checkPowerStatus() throws IOException, NovacomException {
		// The output side is closed after the request and before any reply is read.
		INovacomStream stream = device.runProgram("", null);
		stream.write(POWER_COMMAND.getBytes("US-ASCII"));
		stream.closeOutput();

		String line;
		try {
			// Reading stops at the first empty line. For example, the line "v=4 p=87 t=30" yields
			// 87, and a line without "p=" is skipped.
			while ((line = stream.readLine()).length() > 0) {
				int start = line.indexOf("p=");
				int end = (start >= 0) ? line.indexOf(" ", start + 2) : -1;
				// At least one character must lie between "p=" and the next space. When "p=" is
				// absent, end is -1 and this test fails.
				if (end > start + 2) {
					try {
						return Integer.parseInt(line.substring(start + 2, end));
					} catch (NumberFormatException e) {
						// not the power line, keep reading
					}
				}
			}
		} finally {
			stream.close();
		}
		throw new NovacomException(-1, NovacomException.EXIT_DEVICE_BATTERY,
				"unable to read the battery level from the bootloader");
	}

	/**
	 * The DMMODEL token, or NO_DMMODEL when the device has none.
	 */
	public String getDMModel() throws IOException, NovacomException {
		TokenReader tokens = new TokenReader(device);
		String model = tokens.getTokenValue(DMMODEL);
		// An empty token value is reported as NO_DMMODEL.
		return (model.length() > 0) ? model : NO_DMMODEL;
	}
}
