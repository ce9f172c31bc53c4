/*
 * Stress-tests repeated file transfers and program runs on the first listed device. CommandCycler
 * connects, stores the device in the field that every helper uses, and runs CommandSequence
 * cycleCount times. Each sequence runs four loops of loopCount passes: delete and upload, download
 * and delete the local copy, list a directory, and upload, download and compare. An exception in
 * any step ends all remaining cycles and is printed.
 */
package com.belraria.novacom.tests;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommandCycle 
{
	/**
	 * Download target on the local machine; it is deleted after each download so every pass starts
	 * without it.
	 */
	private static final String localFileName="/tmp/image.cmp";
	private static final String deviceFileName="/tmp/image.dat";
	/**
	 * Set in CommandCycler; the helpers dereference it, so they may run only after a device is
	 * connected.
	 */
	private INovacomDevice device;

	public static void main(String[] args) 
	{
		System.err.println("Novacom Command Cycle Tests");
		CommandCycle cCycle = new CommandCycle();
		cCycle.CommandCycler();
	}
	
	private static final String RMFILE="/bin/rm";
	/**
	 * Local source file for uploads; it holds the same path text as deviceFileName, but it is
	 * opened on the local machine.
	 */
	private String fileImage = "/tmp/image.dat";
	private int cycleCount=1000;
	/**
	 * With these defaults each cycle makes 400 passes (four loops of 100), or 400000 over all 1000
	 * cycles.
	 */
	private int loopCount=100;
	
	public void CommandCycler() 
	{   
           try
        	{
            INovacomController controller = Novacom.getController();

            NovaDeviceInfo[] devices = controller.getDeviceList();

            for ( int i=0; i<devices.length; i++)
            {
               System.err.println(devices[i].toString());
            }

            if (devices.length<=0)
            {
              System.err.println("No Devices, No Tests."); 
              return; 
            }

            device = controller.connectToDevice(devices[0]);
            // Only a device in OS state is used; any other state stops before the cycles start.
            if (device.getState()!= Novacom.DeviceState.OS)
            { 
                System.err.println("Requires OS mode"); 
      	    		return;
            }   

             for ( int i=0; i<cycleCount; i++)
             {
            	 System.out.println("-------------------------------------------");  	
            	 System.out.println("sequence "+(i+1));
            	 System.out.println("-------------------------------------------");  	
            	 CommandSequence();
            }
        } 
        catch (IOException e) 
        {
           e.printStackTrace();
        } 
        catch (NovacomException e) 
        {
           e.printStackTrace();
        }
    }

    private void CommandSequence() throws IOException, NovacomException
    {
    	File lFile = new File(localFileName);
    	
     	// Put file
       	System.out.println("Put file test");
    	for(int i=0; i<loopCount; i++)
    	{
    		// The device file is removed before each upload; rm's return code is not checked, so a
    		// missing file does not stop the loop.
    		runProgram(RMFILE, new String[] { deviceFileName });
    		putFile(fileImage,deviceFileName);
			System.out.print(".");
		}
		System.out.println("");
		// Get file
    	System.out.println("Get file test");
    	for(int i=0; i<loopCount; i++)
    	{
    		getFile(localFileName,deviceFileName);
			lFile.delete();
			System.out.print(".");
    	}
		System.out.println("");
	    // Run program
    	System.out.println("Run test");
		for(int i=0; i<loopCount; i++)
	     {
		   // Output is read and discarded until end of stream or an empty line, then the stream is
		   // closed.
		   INovacomStream dIStream = device.runProgram("/bin/ls", new String[] { "-l /bin" });
		   String lsLine=null;
		   while ((lsLine = dIStream.readLine()) != null  && lsLine.length()!=0);
		   dIStream.close();
		   
		   System.out.print(".");
	     }
    	System.out.println("");
		// Put/Get/Compare test
    	System.out.println("Put/Get/Compare test");
	    for(int i=0; i<loopCount; i++)
	    {
	    	runProgram(RMFILE, new String[] { deviceFileName });
			putFile(fileImage,deviceFileName);
			getFile(localFileName, deviceFileName);
			// A mismatch throws, which ends every remaining cycle through the catch in
			// CommandCycler.
			if (!compareFiles(fileImage, localFileName))
				throw new IOException(localFileName + " differs from " + fileImage);
			lFile.delete();
			System.out.print(".");
	     }
		System.out.println("");

    }
    
    /**
     * Files of different lengths return false at once. Otherwise bytes are read in step until they
     * differ or either stream ends, and the result is true only if both reached -1 together. For
     * example, "ab" and "ac" match on 97, then read 98 against 99, so the result is false.
     */
    private boolean compareFiles(String f1, String f2) throws IOException 
	{
		File fFile1 = new File(f1);
		File fFile2 = new File(f2);   

        // Compare lengths.
        if (fFile1.length() != fFile2.length()) 
        {
            return false;
        }

		FileInputStream fInStream1 = new FileInputStream(fFile1);
		FileInputStream fInStream2 = new FileInputStream(fFile2);
		BufferedInputStream fBuffStream1 = new BufferedInputStream(fInStream1);
		BufferedInputStream fBuffStream2 = new BufferedInputStream(fInStream2);
	
		// Compare image byte by byte 
        int i1=0, i2=0;
        do
        {
            i1 = fBuffStream1.read(); 
            i2 = fBuffStream2.read(); 
        }
        while ( i1==i2 && i1!=-1 && i2!=-1);

		fBuffStream1.close();
		fBuffStream2.close();
		fInStream1.close();
		fInStream2.close();

		if (i1==-1 && i2==-1)
			return true;
		else
			return false;
	}
    
    /**
     * The whole local stream is written, the output side is closed to end the upload, and the
     * return code is awaited but discarded, so the transfer finishes before the next step starts.
     */
    private void putFile(String lFile, String dFile) throws IOException, NovacomException 
	{
		FileInputStream fStream = new FileInputStream(lFile);
		INovacomStream iStream = device.putFile(dFile);
		iStream.write(fStream);
		iStream.closeOutput();
		iStream.waitForReturnCode();
		iStream.close();
		fStream.close();
	}

	/**
	 * Reads in chunks of 1048576 bytes, and the loop continues only while a read fills the whole
	 * buffer. With full reads, a 2.5 MiB file is written as 1 MiB, 1 MiB and 0.5 MiB, and the loop
	 * stops after the short third read; a -1 result ends it without writing.
	 */
	private void getFile(String lFile, String dFile)  throws IOException, NovacomException 
	{
		FileOutputStream fStream = new FileOutputStream(lFile);
		INovacomStream iStream = device.getFile(dFile);
		byte[] buf = new byte[1048576];
		int nbr_read = 0;
	
		do
		{
		   nbr_read = iStream.read(buf);
		
		   if (nbr_read==-1) break;
	
		   fStream.write(buf, 0, nbr_read);
		} 
		while (nbr_read>=buf.length);
	
		fStream.close();
		iStream.close();
	}

	private void runProgram(String prog, String[] args) throws IOException, NovacomException 
	{
     // The call blocks until the program exits; its return code is discarded.
     INovacomStream iStream = device.runProgram(prog, args);
     iStream.waitForReturnCode();
     iStream.close();
	}
	
	
}
