/*
 * Runs the touch panel firmware updater on the device as one progress job, in forced mode when
 * setForceUpdate(true) was called before run and in auto-update mode otherwise. Each output line
 * is passed to the progress reporter as a job comment until an empty line arrives.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class TouchPanelUpdateStage extends BaseStage implements
		IInstallerStage
{
	private static final String UPDATE_CMD = "/usr/bin/PmTpUpdater";
	private static final String RUNNER_NAME = "Touch Panel Updater";
	/**
	 * Starts false, so run uses --auto-update unless setForceUpdate(true) is called beforehand.
	 */
	private boolean forceUpdate;

	public TouchPanelUpdateStage(INovacomDevice device)
	{
		super(device);
	}

	public void setForceUpdate(boolean force){
		forceUpdate = force;
	}

	public String toString()
	{
		return RUNNER_NAME;
	}

	public void run() throws IOException, NovacomException
	{
		IStageProgressReporter progress = getProgressHandler();
		jobId = progress.startJob(RUNNER_NAME, 100);
		progress.commentOnJob(jobId, "Updating the touch panel firmware");
		INovacomStream stream;
		if(forceUpdate)
			stream = device.runProgram(UPDATE_CMD, new String[]{"-a -f"});
		else
			stream = device.runProgram(UPDATE_CMD, new String[]{"--auto-update"});
		
		
		stream.flush();
		String update = stream.readLine();
		// An empty string from readLine is treated as the end of the updater's output. Every
		// non-empty line becomes a comment on the job.
		while(update.compareTo("") != 0)
		{
			getProgressHandler().commentOnJob(jobId, update);
			update = stream.readLine();
		}
		stream.flush();
		stream.close();
		progress.commentOnJob(jobId, "Done updating the touch panel firmware");
		progress.endJob(jobId);
		
	}

}
