package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.NullProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @brief Base class for all installer stages
 */
public abstract class BaseStage implements IInstallerStage
{
	protected IStageProgressReporter progress;
	protected final INovacomDevice device;
	protected Object jobId = null;
	
	protected BaseStage(INovacomDevice device)
	{
		this.device = device;
	}
	
	/**
	 * Forwards each line of a stream to the progress reporter on its own thread, and records
	 * whether a given substring appeared. It uses the outer progress field directly, so that field
	 * must be set before start().
	 */
	protected class StreamReaderThread extends Thread
	{
		INovacomStream stream;
		Object jobId;
		boolean stringFoundInJobOutput;
		String checkForThisStringInOutput;
		
		public StreamReaderThread(INovacomStream stream, Object jobId)
		{
			this(stream, jobId, null);
		}
		
		public StreamReaderThread(INovacomStream stream, Object jobId, String checkForThisStringInOutput)
		{
			this.stream = stream;
			this.jobId = jobId;
			this.stringFoundInJobOutput = false;
			this.checkForThisStringInOutput = checkForThisStringInOutput;
		}
		
		public void run()
		{
			Logger logger = LoggerUtils.getInstance().getLogger("StreamReaderThread");
			try {
				String line = stream.readLine();
				// An empty string marks end of output, so a blank line also ends the read.
				while(line.compareTo("") != 0)
				{
					// A null search string turns matching off, and the flag then stays false.
					if ((null != checkForThisStringInOutput) && (-1 != line.indexOf(checkForThisStringInOutput))) {
						stringFoundInJobOutput = true;
					}
					progress.commentOnJob(jobId, line);
					line = stream.readLine();
				} 
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.WARNING, "", e);
			}
		}

		/**
		 * Meaningful only after the thread has finished, e.g. after join().
		 */
		boolean didWeFindTheStringWeWereLookingFor() {
			return stringFoundInJobOutput;
		}
	}
	
	/**
	 * @param progress Sets the progress reporter.
	 * @brief Sets the progress reporter.
	 */
	public void setProgressHandler(IStageProgressReporter progress)
	{
		this.progress = progress;
	}
		
	/**
	 * @return Progress reporter.
	 * @brief Gets the progress reporter. If an IStageProgressReporter has not been set, returns a dummy 
	 * progress reporter that can ignore the calls.
	 */
	public IStageProgressReporter getProgressHandler()
	{
		if (progress != null)
			return progress;
		
		// A fresh reporter is returned each time and not stored, so progress stays null. Stages
		// that need one reporter assign the result to progress.
		return new NullProgressReporter();
	}
	
	/**
	 * @brief Runs a program on the device and reports its output.
	 */
	protected void runCommand(String command, String[] args) throws IOException, NovacomException
	{
		// A null args array becomes an empty one.
		if (args == null)
			args = new String[0];

		INovacomStream stream = device.runProgram(command, args);
		stream.flush();
		// The stream is always closed after all output has been reported.
		printStreamToProgressReporter(stream, true);
	}
	
	protected void printStreamToProgressReporter(INovacomStream stream) throws IOException, NovacomException 
	{
		printStreamToProgressReporter(stream, true);
	}

	protected void printStreamToProgressReporter(INovacomStream stream, Boolean closeStream) throws IOException, NovacomException {
		String line = stream.readLine();
		while(line.compareTo("") != 0)
		{
			getProgressHandler().commentOnJob(jobId, line);
			line = stream.readLine();
		}
		// With closeStream false, the caller keeps the stream open and must close it.
		if (closeStream)
		{
			stream.flush();
			stream.close();
		}
		
	}
	
	/**
	 * @return Runner name
	 * @brief Returns the runner name
	 */
	public abstract String toString();
	
	/**
	 * @brief Runs the stage
	 */
	public abstract void run() throws IOException, NovacomException;
}
