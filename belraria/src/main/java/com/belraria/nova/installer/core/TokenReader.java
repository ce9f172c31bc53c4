/*
 * Loads the device's tokens into a name/value map once, at construction, choosing the source by
 * device state. In bootloader mode it sends a token dump command and parses comma-separated
 * replies. In installer or OS mode it runs /sbin/tokens --list and parses lines starting with
 * <INFO>. The unknown state throws. Later lookups only read the map.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.HashMap;

public class TokenReader {
	public static final String TOKENS_UTIL = "/sbin/tokens";
	public static final String[] TOKENS_ARGS = {"--list"};
	public static final String TOKENS_BOOTIE = "token dump";

	private HashMap<String, String> tokens = new HashMap<String, String>();
	
	public TokenReader(INovacomDevice device) throws IOException, NovacomException
	{
		Novacom.DeviceState deviceState = device.getState();
		switch(deviceState) {
		case BOOTLOADER:
				bootieTokens(device);
				break;
		case INSTALLER:
		case OS:
				osTokens(device);
				break;
			
		case UNKNOWN:
				 throw new NovacomException(-1,
			                NovacomException.EXIT_TOKENS,
			                "Unable to read device tokens");
		}
	}
	
	private void osTokens(INovacomDevice device) throws NovacomException, IOException
	{
		
		INovacomStream stream = device.runProgram(TOKENS_UTIL, TOKENS_ARGS);
		String line = stream.readLine();
		// Reading stops at the first empty line.
		while(line.length() > 0)
		{
			if(line.indexOf("<INFO>") == 0)
				parseLine(line);
			
			line = stream.readLine();
		}
		
	}
	
	private void parseLine(String line)
	{
		StringBuffer buffer = new StringBuffer(line);
		
		// chop off the <INFO>
		buffer.delete(0, 7);
		
		// Deleting 7 characters drops the <INFO> tag and the space after it; lines without " = "
		// are skipped.
		String[] pair = buffer.toString().split(" = ");
		if (pair == null || pair.length <= 1)
			return;
		
		StringBuffer name = new StringBuffer(StringUtilities.trim(pair[0]));
		StringBuffer value = new StringBuffer(StringUtilities.trim(pair[1]));
		
		// chop off the "
		name.deleteCharAt(0);
		// For example, <INFO> "serial" = "ABC" leaves name serial.
		name.deleteCharAt(name.length() - 1);
		
		// chop off the first "
		value.deleteCharAt(0);
		
		// chop off the trailing "
		while (value.length() > 0) {
			// Characters are removed from the end up to and including the last double quote, so
			// "ABC"x yields ABC; with no quote the value empties.
			int idx = value.length() - 1;
			char val = value.charAt(idx);
			value.deleteCharAt(idx);
			if (val == '"')
				break;
		}
		if (name.length() > 0)
			tokens.put(name.toString(), value.toString());
	}

	private void bootieTokens(INovacomDevice device) throws NovacomException, IOException
	{
		INovacomStream stream;
		
		// The command text is written to this stream, and its output is closed before the replies
		// are read.
		stream = device.runProgram("", null);
		
		byte[] bytes = TOKENS_BOOTIE.getBytes("US-ASCII");

		stream.write(bytes);		
		stream.closeOutput();
		
		String temp;		
		while ((temp = stream.readLine()) != null && temp.length() > 0)
		{
			// Fields 3 and 4 must start with name ' and value '; name 'foo', value 'bar' stores
			// foo=bar, since the prefixes and all single quotes are removed.
			String[] toks = temp.trim().split(", *");
			if (toks.length < 5)
				continue;
			if (!toks[3].startsWith("name '") || !toks[4].startsWith("value '"))
				continue;
			String name, value;
			name = toks[3].substring(5).replaceAll("'", "");
			value = toks[4].substring(6).replaceAll("'", "");
			
			tokens.put(name, value);
		}
		stream.close();
	}
	
	public boolean isTokenPresent(String name)
	{
		String value = tokens.get(name);
		if(null != value)
			return true;
		else
			return false;
		
	}
	
	public String getTokenValue(String name)
	{
		String value = tokens.get(name);
		// A token stored with an empty value looks the same as a missing one here; isTokenPresent
		// tells them apart.
		if(null != value)
			return value;
		else
			return "";
		
	}

}
