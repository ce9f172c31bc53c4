/*
 * Mounts the device's root filesystem, with the boot filesystem inside it, at a temporary root and
 * runs integcheck against it for ipkg. printStreamToProgressReporter passes output lines to the
 * job and turns any "VERIFICATION FAILED" line into an EXIT_ROM_VERIFY exception. Both mounts are
 * released in a finally block.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class VerifyRomStage extends BaseStage
{	
	private static final String TEMP_ROOTFS	= "/tmp_rootfs";
	private static final String RUNNER_NAME	= "ROM Verifyer";
	private static final String INTEGCHCK = "/usr/sbin/integcheck";
	
	public VerifyRomStage(INovacomDevice device){
		super(device);
	}
	
	public void run() throws IOException, NovacomException {
		progress = getProgressHandler();
		jobId = progress.startJob(RUNNER_NAME, 100);
		
		MountUtils mountUtils = new MountUtils(device);
		mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS, true);
		// Boot is mounted inside the root mount point, so it must be mounted after root and
		// unmounted before it, as the finally block does.
		mountUtils.mount(MountUtils.MountParts.BOOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS + "/boot", true);
		
		progress.commentOnJob(jobId, "Starting Check of ROM");
		
		try {
			runCommand(INTEGCHCK, new String[]{"-r", TEMP_ROOTFS, "ipkg"});
		} finally {
			mountUtils.umount(MountUtils.MountParts.BOOTFS);
			mountUtils.umount(MountUtils.MountParts.ROOTFS);
		}
		
		progress.endJob(jobId);
	}
	
	public String toString(){
		return RUNNER_NAME;
	}
	
	protected void printStreamToProgressReporter(INovacomStream stream, Boolean closeStream) throws IOException, NovacomException
	{
		String update = stream.readLine();

		// Each line is commented before it is checked, so the failure line shows in progress. The
		// stream is closed before throwing, whatever closeStream is.
		while (update.compareTo("") != 0)
		{
			getProgressHandler().commentOnJob(jobId, update);
			if(update.contains("VERIFICATION FAILED")) {
				stream.close();
				throw new NovacomException(-1, NovacomException.EXIT_ROM_VERIFY, "Base ROM Failed Verification");
			}
			
			update = stream.readLine();
		}

		// On normal completion the stream is flushed and closed only when closeStream is true;
		// otherwise the caller keeps it open.
		if (closeStream == true)
		{
			stream.flush();
			stream.close();
		}
	}
}
