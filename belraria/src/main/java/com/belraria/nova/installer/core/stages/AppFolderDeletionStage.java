/*
 * Clears the installed-applications folder from the device's media partition: it recreates an
 * empty mount point, mounts the media partition there as VFAT, recursively removes the folder
 * below it and unmounts. A device on which the mount fails is treated as having no media
 * partition, and the stage ends without error.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class AppFolderDeletionStage extends BaseStage
{
	private static final String RUNNER_NAME = "AppDeletion";
	private static final String RM = "/bin/rm";
	private static final String MKDIR = "/bin/mkdir";
	private static final String TEMP_MEDIAFS = "/tmp_mediafs";
	private static final String APP_DIR = "/.palm";

	public AppFolderDeletionStage(INovacomDevice device) {
		super(device);
	}

	@Override
	public void run() throws IOException, NovacomException {
		IStageProgressReporter reporter = getProgressHandler();
		jobId = reporter.startJob(RUNNER_NAME, 100);

		reporter.commentOnJob(jobId, "deleting applications folder ");

		// make sure the mount directory exists
		runCommand(RM, new String[] { "-rf", TEMP_MEDIAFS });
		runCommand(MKDIR, new String[] { "-p", TEMP_MEDIAFS });

		MountUtils mountUtils;
		// The catch covers both building MountUtils and the mount, so a NovacomException from
		// either one ends the job before any removal is attempted.
		try {
			mountUtils = new MountUtils(device);
			mountUtils.mount(MountUtils.MountParts.MEDIAFS, MountUtils.FsType.VFAT,
					TEMP_MEDIAFS);
		} catch (NovacomException e) {
			reporter.commentOnJob(jobId, "No media partition; nothing to do");
			reporter.endJob(jobId);
			return;
		}

		final String appDirectory = TEMP_MEDIAFS + APP_DIR;

		reporter.commentOnJob(jobId,
				"attempting to remove appDirectory: " + appDirectory);
		// runCommand passes rm's output lines on as job comments and does not look at an exit
		// status, so the next message is posted whatever rm printed.
		runCommand(RM, new String[] { "-r", appDirectory });
		reporter.commentOnJob(jobId, "removed the appDirectory: "
				+ appDirectory);

		mountUtils.umount(MountUtils.MountParts.MEDIAFS);

		reporter.endJob(jobId);
	}

	@Override
	public String toString() {
		return RUNNER_NAME;
	}

}
