package com.belraria.nova.installer.recoverytool.runner;

import com.belraria.nova.installer.core.DesktopDriversMgr;

/**
 * 
 * Check for the desktop drivers, installing them if needed, and return whether the system is usable.
 *
 */
public class SystemCheckRunner extends Runner<Boolean> {
	
	/**
	 * Reports true until the check has run.
	 */
	Boolean systemUsable = true;
	
	public SystemCheckRunner(RunnerCallback callbackClass, int id) {
		super(callbackClass, id);
	}
	
	protected void initThread() {
		thread = new SystemCheckThread();
	}
	
	private class SystemCheckThread extends Thread {
	    public SystemCheckThread() {
	    }
	    
	    public void run() {
	    	long startTime = System.currentTimeMillis();
	        
	        DesktopDriversMgr driverInstall = new DesktopDriversMgr();
	        // Stored before done is called, so getResult inside the finish callback sees it.
	        systemUsable = driverInstall.checkAndInstallDrivers();
			
			// Sleeps a full two seconds, not the remainder: a check taking 0.5 s finishes after
			// about 2.5 s.
			if(System.currentTimeMillis()<startTime + 2000)
			{
				//pause at least 2 s, so that it looks like something happened
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				//No problem
			
				}
			}
			
			done();
	    }
	}

	public Boolean getResult() {
		return systemUsable;
	}
	
	
}
