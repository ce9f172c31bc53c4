package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * @brief Runs the A6 firmware updater on the device.
 */
public class A6UpdateStage extends BaseStage implements IInstallerStage
{
	/**
	 * The updater prints this path in its invalid-option message, which tryUpdate matches in full,
	 * so renaming it means changing that prefix too.
	 */
	private static final String UPDATE_CMD	= "/usr/bin/PmA6Updater";
	private static final String UPDATE_FILE	= "/lib/firmware/a6_firmware.txt";
	private static final String RUNNER_NAME	= "A6 Updater";	
	
	private boolean forceUpdate = false;
	
	public A6UpdateStage(INovacomDevice device) 
	{
		super(device);
	}
	
	/**
	 * @param forceUpdate the forceUpdate to set
	 */
	public void setForceUpdate(boolean forceUpdate) 
	{
		this.forceUpdate = forceUpdate;
	}

	/**
	 * Class name. Used as the progress bar label in the UI.
	 * 
	 * @brief Returns the class name.
	 * @return Class name.
	 */
	@Override
	public String toString() {
		return RUNNER_NAME;
	}

	/**
	 * Makes the update to A6.
	 * 
	 * @brief Updates A6.
	 * @return void
	 * @throws IOException, NovacomException
	 */
	@Override
	public void run() throws IOException, NovacomException 
	{
		progress = getProgressHandler();

		jobId = progress.startJob(RUNNER_NAME, 100);

		/* There is no A6 processor on these devices, so don't do this update */
		String machineType = this.device.getDeviceInfo().getMachineName();
		// These machine names have no A6, so the job is ended with a comment and no updater runs.
		// Names are compared exactly.
		if( machineType.contentEquals("castle") || machineType.contentEquals("pixie") || machineType.contentEquals("roadrunner") )
		{
			progress.commentOnJob(jobId, "Not updating A6 firmware: no A6 on the device");
			progress.endJob(jobId);
			return;
		}

		/* Nothing to do if the updater isn't on the device */
		if( ! this.device.checkFile(UPDATE_CMD) )
		{
			progress.commentOnJob(jobId, "No A6 update for this device");
			progress.endJob(jobId);
			return;			
		}

		progress.commentOnJob(jobId, "Starting the A6 stage");

		// "-a" is always passed, and "-f" is added only when forceUpdate is set.
		String argsOpt[] = { "-a" };
		String argsForce[] = { "-a", "-f" };		
		String[] arguments = argsOpt;
		if( this.forceUpdate )
		{
			progress.commentOnJob(jobId, "Forcing A6 update, no matter the version.");
			arguments = argsForce;		
		}
				
		/* Try to use the new updater options */		
		boolean oldstyle = this.tryUpdate(UPDATE_CMD, arguments);
		
		// When the new options were rejected, retry once with the firmware file path as the only
		// argument. The retry's result is not checked.
		if( oldstyle )
		{
			progress.commentOnJob(jobId, "Retry A6 updater with old options");
			arguments = new String[1];
			arguments[0] = UPDATE_FILE;
			this.tryUpdate(UPDATE_CMD, arguments);
		}
        
		progress.commentOnJob(jobId, "Done with A6 stage");
		progress.endJob(jobId);
	}

	/* Returns true if the updater rejected the given options */
	private final boolean tryUpdate( String command, String args[] ) throws NovacomException, IOException
	{
		boolean badopt = false;
		
		INovacomStream stream = this.device.runProgram( command, args );
		stream.flush();
		
		String line = stream.readLine();
		// An empty string from readLine is taken as end of output, so a blank line from the
		// updater also stops the read.
		while( line.compareTo("") != 0 )
		{
			this.progress.commentOnJob(jobId, line);
			
			// Any one matching line marks the whole run as a bad-option run, whatever the other
			// lines said.
			if( line.startsWith("/usr/bin/PmA6Updater: invalid option -- ") )
				badopt = true;
			
			line = stream.readLine();
		}
		
		stream.flush();
		stream.close();
		return badopt;
	}


}
