/*
 * Polls the local novacom daemon from a background thread about once a second until a USB device
 * accepts a connection or the optional timeout passes, then reports through done(). Runner.start()
 * calls initThread, which clears the previous result and creates a fresh thread. defaultDevice is
 * written by that thread and read through getResult, which gives the connected device, or null
 * after a timeout.
 */
package com.belraria.nova.installer.recoverytool.runner;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Poll novacomd until a USB device can be connected to, or the timeout elapses.
 *
 */
public class DeviceDiscoveryRunner extends Runner<INovacomDevice> {
	
    /**
     * Stays null until a connection succeeds; it is cleared again on each start and on timeout.
     */
    INovacomDevice defaultDevice = null;
    Logger logger;
    Long timeout = null;
    
    public DeviceDiscoveryRunner(RunnerCallback callbackClass, int id) {
        super(callbackClass, id);
        
        logger = Logger.getLogger("com.belraria.recoverytool");
    }
    
    /**
     * Time out in msec. null means never
     * 
     * @param timeout
     */
    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }
    
    protected void initThread() {
        // Cleared so that a run which times out cannot return a device from an earlier run.
        defaultDevice = null;
        thread = new DeviceDiscoveryThread();
    }
    
    private class DeviceDiscoveryThread extends Thread {
        public DeviceDiscoveryThread() {
        }
        
        public void run() {
            long startTime = System.currentTimeMillis();
            
            while(true) {
                try {
					// The sleep comes first, so even the first attempt waits one second; an
					// interrupt only shortens the wait and does not end the loop.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					//no big deal
				}
				
            	try {
            		INovacomController controller = Novacom.getController();
            		logger.info("got controller");
            		NovaDeviceInfo[] devices = controller.getDeviceListOnUsb();
            		logger.info("got devices "+devices.length);
            		// Only the first device in the list is tried.
            		if(devices.length > 0) {
            			defaultDevice = controller.connectToDevice(devices[0]);
            		}
            		if(defaultDevice!=null) {
            			logger.fine("got device");
            			break;
            		}
				} catch (IOException e) {
					// Both kinds of failure are logged and polling continues, and the timeout
					// below is still checked.
					logger.log(Level.WARNING,"Unable to connect to NovaCOMd -- is it running???",e);
				} catch (NovacomException e) {
					logger.log(Level.WARNING,"NovacomException trying connect to NovaCOMd -- keep trying",e);
				}
				
				if(timeout!=null) {
				    // With timeout 5000 this passes on the check made around the fifth one-second
				    // iteration, giving roughly five connection attempts.
				    if(System.currentTimeMillis()>= startTime + timeout) {
				        logger.info("timed out looking for device");
				        defaultDevice = null;
				        break;
				    }
				}
				
			}
            
            // Reached on both exits, success or timeout.
            done();
        } 
        
    }
    
    public INovacomDevice getResult() {
        return defaultDevice;
    }
}
