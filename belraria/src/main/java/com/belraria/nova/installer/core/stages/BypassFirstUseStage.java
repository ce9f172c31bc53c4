/*
 * Marks a device so that first use is skipped. It mounts the var, root and log partitions as ext3
 * under temp directories, creates an empty marker file on both the var and root filesystems, and
 * appends a line to a settings log on the log partition before unmounting all three. Each path is
 * built by joining a mount point, a directory and a file name, which is why every directory
 * constant ends in a slash.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class BypassFirstUseStage extends BaseStage
{
    private static final String TEMP_ROOTFS = "/tmp_rootfs";
    private static final String TEMP_VARFS = "/tmp_varfs";
    private static final String TEMP_LOGFS = "/tmp_logfs";
	private static final String RUNNER_NAME = "Bypass FirstUse";
	private static final String RAN_FIRST_USE_PATH = "/luna/preferences/";
	private static final String RAN_FIRST_USE_FILE = "ran-first-use";
	private static final String BYPASSED_FIRST_USE_PATH = "/etc/";
	private static final String BYPASSED_FIRST_USE_FILE = "ndi-skipped-first-use";
	private static final String LOG_PATH = "/";
	private static final String LOG_FILE = "ndi_settings.log";
	private static final String MKDIR = "/bin/mkdir";
	private static final String TOUCH = "/bin/touch";

	public BypassFirstUseStage(INovacomDevice device)
	{
		super(device);
	}

	@Override
	public void run() throws IOException, NovacomException 
	{
		IStageProgressReporter reporter = getProgressHandler();
		jobId = reporter.startJob(RUNNER_NAME, 100);

        MountUtils mountUtils = new MountUtils(device);
		mountUtils.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TEMP_VARFS);
		mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS);
		mountUtils.mount(MountUtils.MountParts.LOGFS, MountUtils.FsType.EXT3, TEMP_LOGFS);
		
		/* put in file in /etc and /luna to bypass the first use process */
		getProgressHandler().commentOnJob(jobId, "Bypassing first use");
		/* varfs */
		runCommand(MKDIR, new String[] {"-p", TEMP_VARFS + RAN_FIRST_USE_PATH});
		// touch creates the file empty, or only updates its time if it already exists. The mkdir
		// -p before it creates the parent directories first.
		runCommand(TOUCH, new String[] {TEMP_VARFS + RAN_FIRST_USE_PATH + RAN_FIRST_USE_FILE});
		/* rootfs */
		runCommand(MKDIR, new String[] {"-p", TEMP_ROOTFS + BYPASSED_FIRST_USE_PATH});
		runCommand(TOUCH, new String[] {TEMP_ROOTFS + BYPASSED_FIRST_USE_PATH + BYPASSED_FIRST_USE_FILE});
		/* logfs via script */
		runCommand(MKDIR, new String[] {"-p", TEMP_LOGFS + LOG_PATH});
		// The whole script is built before upload: one shell line that appends first_use_bypassed
		// to /tmp_logfs/ndi_settings.log, followed by exit 0.
		StringBuffer script = new StringBuffer("#!/bin/sh\n/bin/echo first_use_bypassed >> ");
		script.append(TEMP_LOGFS).append(LOG_PATH).append(LOG_FILE);
		script.append("\nexit 0\n");
	    INovacomStream output = device.putFile("/tmp/writelogfile.sh");
    	output.write(script.toString().getBytes("US-ASCII"));
    	output.closeInput();
    	output.closeOutput();
    	// Waiting for the put's return code before closing and before /bin/sh is started makes the
    	// run begin only after the upload has ended.
    	output.waitForReturnCode();
    	output.close();
    	output = device.runProgram("/bin/sh", new String[] { "-c /tmp/writelogfile.sh"});
       	output.close();
        
 		// Unmounts the partitions in the same order they were mounted.
 		mountUtils.umount(MountUtils.MountParts.VARFS);
		mountUtils.umount(MountUtils.MountParts.ROOTFS);
		mountUtils.umount(MountUtils.MountParts.LOGFS);

		reporter.endJob(jobId);
	}

	@Override
	public String toString() {
		return null;
	}

}
