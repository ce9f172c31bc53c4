/*
 * Lists the attached devices through the controller, prints each one, and runs a smoke test on the
 * first. In bootloader state it sends a print command to a program stream, closes the output and
 * reads back one reply line. Otherwise it asks for a path that should not exist. I/O and Novacom
 * exceptions are printed, not rethrown.
 */
package com.belraria.novacom.tests;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class BasicTests {
    public static void main(String args[])
    {
        System.err.println("Basic Novacom Tests");
        
        INovacomController controller = Novacom.getController();
        
        try {
            NovaDeviceInfo[] devices = controller.getDeviceList();

            for(int i = 0; i < devices.length; i++)
            {
                System.err.println(devices[i].toString());
            }
            
            // The empty case returns here, before devices[0] is indexed.
            if(devices.length <= 0)
            {
                System.err.println("No Devices, No Tests.");
                return;
            }

            INovacomDevice device = controller.connectToDevice(devices[0]);
            if(device.getState() == Novacom.DeviceState.BOOTLOADER)
            {
                System.err.println("BOOTLOADER Test Run");
                INovacomStream stream = device.runProgram("", null);
                String command = "usb print ";
                String data = "Hello World, via NovaCom";
                
                String total_command = command + data;
                // The prefix and payload are joined into one string and sent as US-ASCII bytes.
                byte [] bytes = total_command.getBytes("US-ASCII");
                stream.write(bytes);
                // Output is closed before reading, so the reply is read only after the whole
                // command has been written.
                stream.closeOutput();
                
                String reply = stream.readLine();
                System.err.print(reply);
                stream.close();
            }
            else
            {
                System.err.println("OS Test Run");
                System.err.println("Get a file that doesn't exist.");
                // The stream is closed without being read, and any failure reaches the handlers
                // below.
                INovacomStream stream = device.getFile("/foobar/is/geeky");
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NovacomException e) {
            e.printStackTrace();
        }
    }
}
