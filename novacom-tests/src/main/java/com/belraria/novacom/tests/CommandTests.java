/*
 * Connects to the default device, runs ls with the single argument string "-1 /var/minicores/",
 * and prints each output line until end of stream or an empty line; exceptions are printed, not
 * thrown.
 */
package com.belraria.novacom.tests;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * Sample/Test program to do basic commands in a one-shot manner.
 */
public class CommandTests {

	public static void main(String[] args) {
		System.err.println("Command Line Novacom Tests");

		INovacomController controller = Novacom.getController();

		try {
			INovacomDevice device = controller.connectDefaultDevice();

			INovacomStream iStream = device.runProgram("/bin/ls",
					new String[] { "-1 /var/minicores/" });

			String test = null;
			// An empty line ends the listing just as end of stream does.
			while ((test = iStream.readLine()) != null && test.length() != 0) {
				System.out.println(test);
			}

			iStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NovacomException e) {
			e.printStackTrace();
		}
	}
}
