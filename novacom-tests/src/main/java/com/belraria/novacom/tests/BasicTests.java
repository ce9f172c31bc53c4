/*
 * Runs a fixed series of manual checks against the first device the controller lists, printing
 * results to the console. If that device is in bootloader state, one command is written and its
 * reply printed. Otherwise the OS checks run in order, separated by marker lines: fetching a
 * missing file, reading a program's output and then signalling it, uploading a text file and
 * reading it back, checking a return code, writing after a signal, reading from a device port, and
 * reading after a manual disconnect. An IOException or NovacomException that no inner catch
 * handles skips every later check.
 */
package com.belraria.novacom.tests;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.net.SocketException;

public class BasicTests {

	public static void main(String[] args) {
		System.err.println("Basic Novacom Tests");

		INovacomController controller = Novacom.getController();

		try {
			NovaDeviceInfo[] devices = controller.getDeviceList();

			for (int i = 0; i < devices.length; i++) {
				System.err.println(devices[i].toString());
			}

			// The list is printed before this check, so with no devices nothing is printed before
			// the message.
			if (devices.length <= 0) {
				System.err.println("No Devices, No Tests.");
				return;
			}

			// Only the first listed device is tested; any others are only printed.
			INovacomDevice device = controller.connectToDevice(devices[0]);
			if(device.getState() == Novacom.DeviceState.BOOTLOADER)
			{
				System.err.println("BOOTLOADER Test Run");
				// The program name is empty and the arguments null; the command is sent as written
				// bytes instead.
				INovacomStream usb = device.runProgram("", null);
				String from = "usb print ";
				String theValue = "Hello World, via NovaCom";
				String theString = from + theValue;
				byte[] toWrite = theString.getBytes("US-ASCII");
				usb.write(toWrite);
				// Output is closed before the reply is read, so the command bytes are finished
				// before readLine blocks.
				usb.closeOutput();
				String reply = usb.readLine();
				System.err.print(reply);
				usb.close();
				return;
			}
			System.out.println("[test]-----------------------");
			System.err.println("OS Test Run");
			// Test error
			{
				System.err.println("Get a file that doesn't exist.");
				// Only NovacomException is caught here; an IOException from the missing path would
				// reach the outer catch and skip every later check.
				try {
					INovacomStream iStream = device
							.getFile("/foobar/is/geeky");
					iStream.close();
				} catch (NovacomException e) {
					System.out.println(e);
				}
			}

			System.out.println("[test]-----------------------");
			// randomDump
			{
				INovacomStream iStream = device.runProgram("/bin/cat",
						new String[] { "/dev/urandom" });

				// Each read returns a single value as an int, so fifty values are printed on one
				// line.
				for (int i = 0; i < 50; i++) {
					int value = iStream.read();
					System.out.print(" " + value);
				}
				System.out.println("");
				iStream.sendSignal(2);
				// Reading continues while values are positive, and each one prints a line, showing
				// output that still arrived after the signal.
				while (iStream.read() > 0) {
					System.out.println("Still alive");
				}
				// The exit status is collected after output stops, so it reflects the signalled
				// program.
				System.out.println("Got returncode "
						+ iStream.waitForReturnCode());
				iStream.close();
			}

			System.out.println("[test]-----------------------");
			// randomDump 2
			{
				INovacomStream iStream = device.runProgram("/bin/cat",
						new String[] { "/dev/urandom" });

				for (int i = 0; i < 50; i++) {
					int value = iStream.read();
					System.out.print(" " + value);
				}
				System.out.println("");
				// Same steps as the block above with a different signal number, so the two printed
				// return codes can be compared.
				iStream.sendSignal(7);
				while (iStream.read() > 0) {
					System.out.println("Still alive");
				}
				System.out.println("Got returncode "
						+ iStream.waitForReturnCode());
				iStream.close();
			}
			System.out.println("[test]-----------------------");
			// upload to text file
			{
				String from = "Hello World, via NovaCom :";
				INovacomStream iStream = device
						.putFile("/tmp/hello_world.txt");

				for (int i = 0; i < 10; i++) {
					// Each line is the prefix, the loop index and a newline, for example "Hello
					// World, via NovaCom :3\n"; ten lines are written.
					String theString = from + i + "\n";
					byte[] toWrite = theString.getBytes("US-ASCII");
					iStream.write(toWrite);
				}
				// The upload is ended on the output side before the stream is closed.
				iStream.closeOutput();
				iStream.close();
			}
			System.out.println("[test]-----------------------");
			{
				INovacomStream iStream = device
						.getFile("/tmp/hello_world.txt");
				String test = null;
				// Reading stops at end of stream or at the first empty line.
				while ((test = iStream.readLine()) != null
						&& test.length() != 0) {
					System.out.print(test);
				}
				iStream.close();
			}
			// testReturnCode
			{
				System.out.println("\n\"return code\" test");
				// The arguments go as one array element, "-l /mamba"; a return code above 0 counts
				// as correct and 0 or below as incorrect.
				INovacomStream stream = device.runProgram("/bin/ls",
						new String[]{ "-l /mamba"});
				int returnCode = stream.waitForReturnCode();
				stream.close();
				if(returnCode > 0)
					System.out.println("Correct return code "+ returnCode);
				else
					System.err.println("Incorrect return code!!!");
			}
			System.out.println("[test]-----------------------");
			//testBrokenPipe
			{
				System.out.println("\n\"Broken pipe\" test");
				INovacomStream iStream = device.runProgram("/bin/cat", new String[]
		    	        {""});
		    	    String from = "Hello World";
		    	    byte[] toWrite = from.getBytes("US-ASCII");
		    	    for (int i = 0;  i< 5; i++) {
		        		// Five writes of the 11-byte string go to the program before it is
		        		// signalled.
		        		iStream.write(toWrite);
		    	    }
		    	    iStream.sendSignal(7);
		    	    try {
		    		// Up to 50000 writes with 10 ms pauses, about 500 seconds at most; a
		    		// SocketException is printed and ends the loop, while any other IOException
		    		// goes to the outer catch.
		    		for (int i = 0;  i< 50000; i++) {
		        		iStream.write(toWrite);
		        		Thread.sleep(10);
		    	    }
		    	    } catch (SocketException eS) {
		    		System.out.println("exception:");
		    		eS.printStackTrace();
		    	    } catch (InterruptedException e) {}
		    	    iStream.close();
			}
			System.out.println("[test]-----------------------");
			//connectDevicePort
			{
				System.out.println("connectDevicePort: 5858");
				try {
					INovacomStream iStream = device.connectDevicePort(5858);
					String test = null;
					for (int i = 0; i < 5; i++) {
		        		// Five lines are read regardless of content; a null result is printed as
		        		// "null".
		        		test = iStream.readLine();
		        		System.out.print(test);
		        	    }
					iStream.closeOutput();
					iStream.closeInput();
					iStream.close();
				} catch (NovacomException e) {
					System.out.println("unable to connect to device port ");
					e.printStackTrace();
				}
			    
			}
			// testGetAfterDisconnect
			{
				System.out.println("[test]-----------------------");
				System.out.println("Exception check on command handling: please DISCONNECT device within 10sec");
				try {
					// Gives the user 10000 ms to unplug the device before its state is checked.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				if(device.isConnected() == false)
		        {
				// This runs only when the device reports it is disconnected, so a failure here
				// reaches the outer catch and is printed.
				INovacomStream iStream = device
						.getFile("/tmp/hello_world.txt");
				String test = null;
				while ((test = iStream.readLine()) != null
						&& test.length() != 0) {
					System.out.print(test);
				}
				iStream.close();
		    	}
		    	else
		    		System.out.println("device is connected, skip test...");
			}

		} catch (IOException e) {
			// Both outer catches print the trace and end the run, skipping any checks after the
			// failing one.
			e.printStackTrace();
		} catch (NovacomException e) {
			e.printStackTrace();
		}
	}
}
