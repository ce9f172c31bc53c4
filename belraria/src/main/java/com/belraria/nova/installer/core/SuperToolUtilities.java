/*
 * Runs tools on the device over its Novacom connection. In installer mode it zero-fills the log,
 * var and media partitions with dd. In OS mode it reads the optical and hall slider counts through
 * luna-send. Each method checks the device state first: on a mismatch the wipe only prints a
 * message and the counts return 0. A count is parsed from the first output line by dropping a
 * fixed-length prefix and keeping only its digits.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/*
 * SuperToolUtilities contains a list of device utilities that 
 *  can be invoked from Java for PC.
 */
public class SuperToolUtilities {
	private final INovacomDevice device;
	
	public SuperToolUtilities(INovacomDevice device) throws IOException, NovacomException
	{
		this.device = device;
	}
	
	private void wipe(MountUtils.MountParts path) throws NovacomException, IOException
	{
		INovacomStream command = null;
		// The dd target is the partition path MountUtils gives for this part; dd reads /dev/zero
		// in 64 KiB blocks.
		String logPartition = path.getPartition(true);
		String args = "if=/dev/zero of=" + logPartition + " bs=65536";
		
		
		System.out.println("/bin/dd " + args);
		command = device.runProgram("/bin/dd", new String[]{args});
		
		// Only the first line of dd's output is read and printed before the stream is closed.
		System.out.println(command.readLine());
		command.close();
	}
	
	public void secureWipe() throws NovacomException, IOException
	{
		Novacom.DeviceState deviceState = device.getState();
		if(deviceState == Novacom.DeviceState.INSTALLER) {
			MountUtils mUtil = new MountUtils(device);
			System.out.println(mUtil.toString());
			wipe(MountUtils.MountParts.LOGFS);
			wipe(MountUtils.MountParts.VARFS);
			wipe(MountUtils.MountParts.MEDIAFS);
		}
		else {
			System.out.println("secureWipe not excuted:  not in installer mode");
		}
	}
	
	
	public int getOpticalSliderCount() throws NovacomException, IOException
	{
		Novacom.DeviceState deviceState = device.getState();
		if(deviceState == Novacom.DeviceState.OS) {
			INovacomStream stream = device.runProgram("/usr/bin/luna-send", new String[]{"-n 1 palm://com.belraria.hidd/HidKeypad/OpticalCount {\"mode\":\"get\"}"});
			String line = stream.readLine();
			stream.close();
			
			System.out.println(line);
			int lengthOfHeader = 73;
			
			// Lines of 76 characters or fewer are rejected; longer ones lose their first 73
			// characters, so an 80-character line leaves 7 to scan.
			if(line.length() > (lengthOfHeader+3)) {
				line = line.substring(lengthOfHeader);
			}
			else {
				throw new NovacomException(-1, "optical slider count couldn't be read:" + line);
			}
			
			// Every non-digit is removed, so all remaining digits join into one number; if none
			// remain, parseInt throws NumberFormatException.
			String slideCount = line.replaceAll("\\D", ""); 
	
			return Integer.parseInt(slideCount);
		}
		else {
			return 0;
		}
	}
	
	
	public int getHallSliderCount() throws NovacomException, IOException
	{
		Novacom.DeviceState deviceState = device.getState();
		if(deviceState == Novacom.DeviceState.OS) {
			INovacomStream stream = device.runProgram("/usr/bin/luna-send", new String[]{"-n 1 palm://com.belraria.hidd/HidKeypad/HallCount {\"mode\":\"get\"}"});
			String line = stream.readLine();
			stream.close();
			
			System.out.println(line);
			System.out.println(line);
			
			int lengthOfHeader = 73;
			// Same 73-character prefix rule as the optical count.
			if(line.length() > (lengthOfHeader + 3)) {
				line = line.substring(lengthOfHeader);
			}
			else throw new NovacomException(-1, "hall slider count coudln't be read:" + line);

			String slideCount = line.replaceAll("\\D", ""); 
			return Integer.parseInt(slideCount);
		}
		else {
			return 0;
		}
		
	}

}
