/*
 * Measures how long a device takes to return after a reboot. It connects to the default device
 * and, unless it is in bootloader state, runs a program with the argument "reboot", drains its
 * output, and then times waitForDeviceToAppear using wall-clock milliseconds. The connection state
 * is printed before the reboot, right after it and once the device is back. Exceptions propagate
 * out of main.
 */
package com.belraria.novacom.tests;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class CheckStartupTime {

	public static void main(String[] args) throws IOException, NovacomException
	{
		INovacomController controller = Novacom.getController();
		INovacomDevice device = controller.connectDefaultDevice();
    	System.out.println("Check reboot time: reports how fast connection is established after reboot");
    	if(device.getState() != Novacom.DeviceState.BOOTLOADER)
    	{
    		System.out.println("---   device connected: " + device.isConnected());
    		
    		System.out.println("--- rebooting device");
			INovacomStream iStream = device.runProgram("/sbin/tellbootie", new String[]
		        {"reboot"});
			while(iStream.read() > 0);
			iStream.close();
			
			System.out.println("---   device connected: " + device.isConnected());
    		long DeviceTime1 = System.currentTimeMillis();
    		device.waitForDeviceToAppear();
    		long DeviceTime2 = System.currentTimeMillis();
    		System.out.println("--- device started, novacomd online");
    		System.out.println("---   device connected: " + device.isConnected());
    		// Seconds come from integer division, so 23456 ms prints "23456 millisec; (23sec)".
    		System.out.println(" connection established after " + (DeviceTime2 - DeviceTime1) + " millisec; (" + (DeviceTime2 - DeviceTime1)/1000 +"sec)");
    		
    	}
    	else
    		System.out.println("Device must be booted in normal mode");
	}
}
