/*
 * Runs the device's firmware updater, if the device has one, inside a progress job, and waits for
 * a StreamReaderThread that handles its output. Progress is raised in fixed steps before the wait.
 * setForceUpdate must be called before run for "-f" to be passed.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class FirmwareUpdateStage extends BaseStage implements IInstallerStage
{
	public static final String FIRMWARE_UPDATER = "/usr/bin/PmFirmwareUpdater";
	
	private boolean forceUpdate = false;
	
	/**
	 * Each step adds 10, so the job shows 10 after gathering details and 20 after starting the
	 * updater.
	 */
	private static final int GATHER_DEVICE_DETAILS = 10;
	private static final int START_FIRMWARE_UPDATER = 10;
	
	public FirmwareUpdateStage(InstallerModel model, INovacomDevice device) throws IOException, NovacomException
	{
		super(device);
	}
	
	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	
	public String toString() {
		return "Firmware Updater";
	}
	
	/**
	 * Running total sent to updateJob; each call adds its step to it rather than replacing it.
	 */
	private int currentPercentage = 0;
	
	private void updatePercentage(IStageProgressReporter progress, Object jobId, int add) {
		currentPercentage += add;
		
		progress.updateJob(jobId, currentPercentage);
	}
	
	public void run() throws IOException, NovacomException
	{
		progress = getProgressHandler();
		
		jobId = progress.startJob(toString(), 100);
		
		// When the updater binary is absent the job ends at once with no progress.
		if (!device.checkFile(FIRMWARE_UPDATER)) {
			progress.commentOnJob(jobId, "No firmware update for this device");
			progress.endJob(jobId);
			return;
		}
		
		progress.commentOnJob(jobId, "Firmware Update Started");
		progress.commentOnJob(jobId, "Gathering device details...");
		
		updatePercentage(progress, jobId, GATHER_DEVICE_DETAILS);

		// Stays null unless forceUpdate is set, in which case the updater gets the single argument
		// "-f".
		String[] args = null;
		
		if (forceUpdate) {
			progress.commentOnJob(jobId, "Forcing firmware update, no matter the version.");
			args = new String[] { "-f" };
		}
			
		progress.commentOnJob(jobId, "Starting " + FIRMWARE_UPDATER);
		
		INovacomStream stream = device.runProgram(FIRMWARE_UPDATER, args);
		
		updatePercentage(progress, jobId, START_FIRMWARE_UPDATER);
		
		StreamReaderThread thread = new StreamReaderThread(stream, jobId);
		
		thread.start();
		
		try {
			progress.commentOnJob(jobId, "Waiting....");
			// Blocks until the reader thread finishes; the stream is closed only after that.
			thread.join();
			progress.commentOnJob(jobId, "Finished!");
		} catch (InterruptedException e) {
			// An interrupt while waiting ends the job and is reported as an IOException.
			progress.endJob(jobId);
			throw new IOException("Reader thread never completed.");
		}
		
		stream.close();
		progress.endJob(jobId);
	}
}
