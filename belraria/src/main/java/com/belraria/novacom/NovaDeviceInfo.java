package com.belraria.novacom;

import java.io.IOException;

/**
 * Represents a device as given by the novacomd list in text mode.
 */
public class NovaDeviceInfo
{
	protected int port;
	protected byte[] uid;
	protected String uidString;
	protected String transport;
	protected String name;
	protected String ssid;
	public static final int DEFAULT_CTRL_PORT = 6971;
	/**
	 * The constructor never reads this from the list line, so it starts at 6971.
	 */
	protected int ctrlPort = DEFAULT_CTRL_PORT;

	/** Construct from the lines given by the device list command. **/
	public NovaDeviceInfo(String s)
	{
		// Fields are port, 40-hex-digit UID, transport, name and an optional session id. Splitting
		// on single whitespace means doubled spaces yield empty tokens and shift the fields.
		String[] toks = s.split("\\s");
		port = Integer.parseInt(toks[0]);
		uid = new byte[20];

		// Upper-casing lets hex letters map through c - 'A' + 10, and makes equals ignore the case
		// of the input.
		toks[1] = toks[1].toUpperCase();
		// Checked only with assertions enabled; a shorter UID leaves trailing bytes zero, and
		// non-hex characters are not rejected.
		assert (toks[1].length() == 40);
		uidString = toks[1];
		try {
			byte[] uidtext = toks[1].getBytes("US-ASCII");
			// each UID byte is encoded as two hex digits
			for (int i = 0; i < uid.length && 2 * i + 1 < uidtext.length; ++i) {
				byte[] b = new byte[2];
				for (int j = 0; j < b.length; ++j) {
					byte c = uidtext[2 * i + j];
					if (c >= '0' && c <= '9')
						b[j] = (byte) (c - '0');
					else
						b[j] = (byte) (c - 'A' + 10);
				}
				// High digit first: "1F" gives 1 << 4 | 15 = 31.
				uid[i] = (byte) ((b[0] << 4) | (b[1]));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		transport = toks[2];
		name = toks[3];
		// Without a fifth token the session id stays null.
		if (toks.length > 4)
			ssid = toks[4];
	}

	/** Return the transport name which is in use. **/
	public String getTransport()
	{
		return transport;
	}
	/** Return the device UID. **/
	public byte getUID()[]
	{
		return uid;
	}
	/** Return the device UID in a string. **/
	public String getUIDString()
	{
		return uidString;
	}
	/** Return the device's listen port. **/
	public int getPort()
	{
		return port;
	}
	/** Return the device's control port. **/
	public int getCtrlPort()
	{
		return ctrlPort;
	}
	/** Return the device's name. **/
	public String getName()
	{
		return name;
	}
	/** Return the part of the device's name before the first '-', or the whole name if there is none. **/
	public String getMachineName()
	{
		String[] name_toks = name.split("-");
		if (name_toks == null || name_toks.length <= 1)
			return name;
		return name_toks[0];
	}
	
	public String getSessionId() {
		return ssid;
	}

	public String toString()
	{
		return getUIDString() + " (" + getTransport() + ", " + getName() + ")";
	}
	
	/**
	 * Compare by UID only; port and name are disregarded.
	 */
	public boolean equals(Object other) {
		if(!(other instanceof NovaDeviceInfo))
			return false;
		
		NovaDeviceInfo o = (NovaDeviceInfo) other;
		return uidString.equals(o.getUIDString());
	}

	/**
	 * From the UID alone, as equals is.
	 */
	public int hashCode() {
		return uidString.hashCode();
	}
}
