/*
 * Runs a device's battery-charging stage on a worker thread and relays its progress reports to the
 * card controller. setDevice must come before run, since it creates the stage and registers this
 * object as its progress handler.
 */
package com.belraria.nova.installer.recoverytool;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.stages.ChargeBatteryStage;
import com.belraria.novacom.INovacomDevice;

import java.util.logging.Logger;

public class BatteryCharger implements Runnable, IStageProgressReporter
{
	Logger logger = Logger.getLogger(RecoveryTool.LOGGER);
	ChargeBatteryStage batteryStage;
	CardController controller;

	public BatteryCharger(CardController controller)
	{
		this.controller = controller;
	}

	public void setDevice(INovacomDevice device)
	{
		batteryStage = new ChargeBatteryStage(device);
		batteryStage.setProgressHandler(this);
	}

	public void commentOnJob(Object aJobId, String aComment)
	{
		logger.info("Battery:"+aComment);
	}

	public void endJob(Object aJobId)
	{
		// Null tells the controller that charging ended without an error.
		this.controller.batteryChargingFinished(null);
		logger.info("Battery Charging Done");
	}

	public Object startJob(String aJobName, int aNumUpdates)
	{
		logger.info("Started:" + aJobName);
		// No method here reads the job id, so null is enough.
		return null;
	}

	public void updateJob(Object aJobId, int aPercentUpdate)
	{
		logger.info("Battery Charging Progress: " +aPercentUpdate );
		this.controller.batteryChargingUpdate(aPercentUpdate);
	}


	public void run()
	{
		try
		{
			this.batteryStage.run();
		}
		catch (Exception e)
		{
			// A failure goes to the same callback as success, with the exception in place of null.
			this.controller.batteryChargingFinished(e);
		}
	}
}
