package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.BootieUtilities;
import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * @brief The charge battery stage charges the battery of the device using novacom and monitors the status of the battery using
 * a progress bar
 * 
 */
	
public class ChargeBatteryStage extends BaseStage implements IInstallerStage
{
	private static final int REQUIRED_POWER_PERCENTAGE = 25; /* minimum battery percentage to charge to */
	/**
	 * Charging starts only below REQUIRED_POWER_PERCENTAGE - HYSTERESIS = 22%, so a battery at 22%
	 * is left as is and one at 21% is charged.
	 */
	private static final int HYSTERESIS = 3;
	private static final int RECHARGE_RETRY_COUNT = 5;
	/**
	 * This is checked with String.contains on the joined string, so any substring of this list
	 * counts as a match.
	 */
	static final String WALL_CHARGE_DMMODELS = "HSTNH-I30C,HSTNH-I29C,HSTNH-I31C,HSTNH-I32C,HSTNH-I33C";  /* models that only charge from the wall jack */

	/**
	 * This field hides BaseStage.progress, and the inherited helpers read the base field or
	 * getProgressHandler(), not this one.
	 */
	private IStageProgressReporter progress = null;
	private int currentChargeLevel = 0;

	/**
	 * @param device the NovacomDevice
	 * @brief Constructor
	 */
	public ChargeBatteryStage(INovacomDevice device)
	{
		super(device);
	}

	/**
	 * Class name. Used as the progress bar label in the UI.
	 * 
	 * @brief Returns the class name.
	 * @return Class name.
	 */
	public String toString() {
		return "Battery Charger";
	}

	private void chargeBattery(boolean doWait) throws NovacomException, IOException
	{	// start up a run program
		// The command is sent by writing "charging enable 25" on the stream, and output is then
		// closed so the device sees the end of input.
		INovacomStream stream = this.device.runProgram("", null);
		// get the output writer and write the charging enable message
		String command = "charging enable " + REQUIRED_POWER_PERCENTAGE;		   
		byte[] bytes = command.getBytes("US-ASCII");
		stream.write(bytes);
		stream.closeOutput();	
		// Without doWait, charging is enabled and nothing is monitored. The wall-charge path uses
		// this just before failing.
		if (!doWait)
			{
			stream.close();
			return;
			}

		// keep reading from charging monitor and report % charged up
		String streamReturn = stream.readLine();
		int start;
		int end;
		while (true)
		{
			streamReturn = stream.readLine();
			
			// Null means the stream broke and fails with code 5. An empty line means the monitor
			// finished.
			if (streamReturn == null)
			{
				progress.commentOnJob(jobId,"stream interupted");
				throw new NovacomException(-1, NovacomException.EXIT_CONNECT, "stream interupted");
			}
			
			if (streamReturn.length() == 0)
			{
				progress.commentOnJob(jobId, "power charged up");
				break;
			}
			
			// Takes the text between "p=" and the next space, e.g. "p=37 v=4" gives "37". A line
			// with nothing after the number has no space, so it is only echoed.
			if ((start= streamReturn.indexOf("p=")) >= 0 && (end=streamReturn.indexOf(" ",start+2)) >= 2)
			{
				start += 2;
				String strReadBatteryPercentage = streamReturn.substring(start, end);
				try {
					int readBatteryPercentage = Integer.parseInt(strReadBatteryPercentage);

					// currentChargeLevel only rises and persists across retries, so the progress
					// bar never moves back.
					if ((readBatteryPercentage) > currentChargeLevel)
						{
						currentChargeLevel = readBatteryPercentage;
						progress.updateJob(this.jobId, currentChargeLevel);
						progress.commentOnJob(jobId,"battery percentage changed: " + currentChargeLevel);
						}
					Thread.sleep(500);
				}catch (NumberFormatException e){
					progress.commentOnJob(jobId, "+++++" + streamReturn + "-----");
				}
				catch (InterruptedException e){};
			} 
			
			else  
				progress.commentOnJob(jobId, "+++++" + streamReturn + "-----");
         
				stream.flush();
		}
		stream.close();
		return;

	}

	@Override
	public void run() throws NovacomException, IOException
	{
		progress = getProgressHandler();
		jobId = progress.startJob("Battery Charger Stage", 100);
		
		// make sure we are in update mode
		if (this.device.getState() != Novacom.DeviceState.BOOTLOADER)
		{
			// The device is put in the bootloader before BootieUtilities reads power status.
			GoIntoUpdateModeStage go2bootie = new GoIntoUpdateModeStage(this.device);
			go2bootie.run();
		}
		BootieUtilities bootie = new BootieUtilities(this.device);
		int currentPercentage = bootie.checkPowerStatus();
		if ((REQUIRED_POWER_PERCENTAGE - HYSTERESIS) > currentPercentage)
		{
			int count = 0;

			if (WALL_CHARGE_DMMODELS.contains(bootie.getDMModel()))
			{
				chargeBattery(false); /* Charger is not yet enabled. */
				throw new NovacomException(-1, NovacomException.EXIT_CHARGER, "NEED WALL CHARGING: battery will only charge from wall jack");
			}
			
			progress.commentOnJob(jobId, "Battery at " + currentPercentage + "%");
			do {
				progress.commentOnJob(jobId, "Battery Charging Started" );
				progress.commentOnJob(jobId, "Charging to Sufficient Power (25%), this may take a couple of minutes" );
				chargeBattery(true);
				
				// count passes 5 on the sixth charge attempt, which throws code 25 unless that
				// attempt reached the level.
				if (++count > RECHARGE_RETRY_COUNT && (REQUIRED_POWER_PERCENTAGE - HYSTERESIS) > currentChargeLevel)
					throw new NovacomException(-1, NovacomException.EXIT_CHARGE, "failed to charge battery");
			} while ((REQUIRED_POWER_PERCENTAGE - HYSTERESIS) > currentChargeLevel);
		}

		progress.endJob(jobId);
		return;
	}

	 
}
