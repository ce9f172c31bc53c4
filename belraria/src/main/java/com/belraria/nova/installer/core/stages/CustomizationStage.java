/*
 * Installs customization packages into the device's root filesystem, then optionally refreshes
 * modem settings. The root partition is mounted under a temp root and the installer's tar is
 * walked entry by entry. Each .ipk is copied into a fresh temp directory and installed by typing
 * an ipkg command into a single terminal, whose output is read only after "exit". If priprlset.sh
 * exists in the mounted root and is not skipped, it runs and must print a known success line, or
 * the stage fails with a modem error.
 */
package com.belraria.nova.installer.core.stages;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.nova.installer.core.TarredInstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

/**
 * @brief Extracts and installs the customizations using "ipkg"
 */
@SuppressWarnings("unused")
public class CustomizationStage extends BaseStage
{
	private static final boolean DEBUG = true;
	private static final String IPKG = "/usr/bin/ipkg";
	private static final String MKDIR = "/bin/mkdir";
	private static final String RM = "/bin/rm";
	private static final String TEMP_ROOTFS = "/tmp_rootfs";
	private static final String TEMP_DIR = "/tmp/customization_ipkgs";
	private static final String RUNNER_NAME = "Customization";
	
	public static final String MODEM_UPDATER = "/usr/bin/PmModemUpdater";

	private final TarredInstallerModel  installerModel;

	/**
	 * Set before run; when true, the PRI/PRL script is not run even if it is present.
	 */
	private boolean skipPriPrlSet = false;

	public CustomizationStage(INovacomDevice device, TarredInstallerModel installerModel)
	{
		super(device);
		this.installerModel = installerModel;
	}
	
	/**
	 * Skip the PRI and PRL set operation, for lost-or-stolen scenario.
	 * @brief Skip the PRI and PRL set operation, for lost-or-stolen scenario.
	 */
	public void setSkipPriPrlSet( boolean skip )
	{
		this.skipPriPrlSet = skip;
	}
	
	@Override
	public void run() throws IOException, NovacomException 
	{
		progress = getProgressHandler();

		jobId = progress.startJob(RUNNER_NAME, 100);

		progress.commentOnJob(jobId, "Creating temp directory for updater files: " + TEMP_DIR );	    
		// Removing and recreating the directory leaves it empty before any packages are copied
		// into it.
		runCommand(RM, new String[] {"-rf", TEMP_DIR});
		runCommand(MKDIR, new String[] {"-p", TEMP_DIR});
		
		MountUtils mountUtils = new MountUtils(device);
		mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS);
		
		progress.commentOnJob(jobId, "Opening terminal to install IPKGs (see bug NOV-28632)");
		INovacomStream terminal = this.device.openTerminal(0);
		
		TarInputStream tis = new TarInputStream(this.installerModel.getInputStreamForTar());
		TarEntry entry = null;
		while ((entry = tis.getNextEntry()) != null)
		{
			progress.commentOnJob(jobId, entry.getName());
			// Entries whose name has a ".." segment are skipped; entries not ending in "ipk" are
			// only listed.
			if (entry.getName().endsWith("ipk") && !isInsideTempDir(entry.getName()))
			{
				progress.commentOnJob(jobId, "Skipping " + entry.getName() + ": path leaves " + TEMP_DIR);
			}
			else if (entry.getName().endsWith("ipk"))
			{
				progress.commentOnJob(jobId, "Installing " + entry.getName());
				// copy the ipk to the device, then install it from the terminal
	            String fileOnDevice = TEMP_DIR + "/" + entry.getName();
	            // The TarInputStream is positioned at the current entry, so reading from it yields
	            // only that entry's bytes.
	            putFile(tis, fileOnDevice);
	            // Single-quotes the path for the shell and turns each ' into '\''. For example,
	            // a'b.ipk becomes '/tmp/customization_ipkgs/a'\''b.ipk'.
	            String quotedFile = "'" + fileOnDevice.replace("'", "'\\''") + "'";
				// ipkg -o installs into the mounted root instead of the running system. Each
				// command ends with a carriage return because it is terminal input.
				terminal.write((IPKG + " -force-overwrite -o " + TEMP_ROOTFS + " install " + quotedFile + "\r").getBytes());
				terminal.flush();
			}
		}
		progress.commentOnJob(jobId, "Closing terminal");
		terminal.write("exit\r".getBytes());
		terminal.flush();
		// Drains all terminal output, including ipkg's, into job comments and closes the terminal.
		printStreamToProgressReporter(terminal);
		
		tis.close();

		/* See if the file exists on the device before trying to run it */
		boolean runPriPrlSetScript = true;
		try
		{
			// Fetching and closing the file only tests that it exists; a NovacomException means it
			// is absent, and the script is then skipped.
			device.getFile(TEMP_ROOTFS + "/usr/lib/modem/priprlset.sh").close();
		} catch (NovacomException ne)
		{
			runPriPrlSetScript = false;
		}
		if (this.skipPriPrlSet)
			progress.commentOnJob(jobId, "skipping update pri/prl script");
			
		if (runPriPrlSetScript && !this.skipPriPrlSet)
		{	
			progress.commentOnJob(jobId, "running update pri/prl script");
			boolean successStringFound = false;
			INovacomStream stream = device.runProgram(TEMP_ROOTFS + "/usr/lib/modem/priprlset.sh", new String[] { TEMP_ROOTFS });
			for (;;)
			{
				String line = stream.readLine();
	    		progress.commentOnJob(jobId, line);
				// An empty line, posted like any other, ends the output; success requires that
				// some earlier line contained the marker.
				if (line.compareTo("") == 0) {
					stream.close();
					if (successStringFound) {
						progress.commentOnJob(jobId, "successfully updated pri/prl");
						break;
					}
					else {
						progress.commentOnJob(jobId, "failed to update pri/prl");
						progress.endJob(jobId);
						throw new NovacomException(-1, NovacomException.EXIT_MODEM,
								"Error Updating Modem PRI/PRL!!!");
					}
				}
				if (-1 != line.indexOf("$ Your device is ready for use")) {
					successStringFound = true;
				}
			}
		}
		
		mountUtils.umount(MountUtils.MountParts.ROOTFS);
		
		progress.endJob(jobId);
	}

	/**
	 * Class name. Used as the progress bar label in the UI.
	 * 
	 * @brief Returns the class name.
	 * @return Class name.
	 */
	public String toString() {
		return RUNNER_NAME;
	}

	private static boolean isInsideTempDir(String entryName) {
		// Splits on "/" and rejects any ".." part: "pkgs/../x.ipk" gives false, while "pkgs/x.ipk"
		// gives true.
		for (String part : entryName.split("/")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	private void putFile(InputStream fileStream, String filePathOnDevice) throws IOException, NovacomException {
	    if(fileStream == null) {
	        throw new IllegalArgumentException("fileStream is null!");
	    }
	    try {
	        INovacomStream outputStream = this.device.putFile(filePathOnDevice);
	        // write copies the stream to the device and returns a byte count. closeOutput and then
	        // waitForReturnCode complete the put before it is closed.
	        long written = outputStream.write(fileStream);
	        progress.commentOnJob(jobId, "written " + written);
	        outputStream.closeOutput();
	        outputStream.waitForReturnCode();
	        outputStream.close();

	    } catch(Exception e) {
	        e.printStackTrace();
	        progress.commentOnJob(jobId, e.getMessage());
	        LoggerUtils.getInstance().getLogger("CustomizationStage")
	            .log(Level.WARNING, "", e);
	        // Failures are logged and reported as a job comment, then rethrown unchanged.
	        throw e;
	    }

	}
	
}
