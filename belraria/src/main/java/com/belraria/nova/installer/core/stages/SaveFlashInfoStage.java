/*
 * Records flash details on the device's root filesystem. run recreates /tmp_rootfs, mounts the
 * root partition (ext3) there, and writes the FlashOptions configuration to etc/palm-install-info.
 * When a host logfile was given it also copies it to etc/palm-install-log, then unmounts. Progress
 * is set to 50 after the configuration and to 100 afterwards.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.FlashOptions;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This stage writes a file with information about the flashing process to the device root
 */
public class SaveFlashInfoStage extends BaseStage {

	private static final String RUNNER_NAME = "SaveFlashInfo";

	private static final String RM = "/bin/rm";
	private static final String MKDIR = "/bin/mkdir";

	private static final String TEMP_ROOT = "/tmp_rootfs";

	private final FlashOptions config;
	private final File logfile;

	public SaveFlashInfoStage(INovacomDevice device, FlashOptions config, File logfile) {
		super(device);

		this.config = config;
		this.logfile = logfile;
	}

	@Override
	public void run() throws IOException, NovacomException
	{
		IStageProgressReporter reporter = getProgressHandler();

		jobId = reporter.startJob(RUNNER_NAME, 100);
		reporter.commentOnJob(jobId, "Write flash configuration info");

		// Removing and recreating the mount point leaves an empty directory before mounting.
		runCommand(RM, new String[] { "-rf", TEMP_ROOT });
        runCommand(MKDIR, new String[] { "-p", TEMP_ROOT });

		MountUtils mountUtils = new MountUtils(device);
		mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOT);

		// The configuration is rendered into memory first so it can be sent as a single byte
		// array.
		StringWriter stringWriter = new StringWriter();
		PrintWriter pw = new PrintWriter(stringWriter);
		config.writeConfigFile(pw);
		pw.close();

		INovacomStream stream = device.putFile("/tmp_rootfs/etc/palm-install-info");
		// getBytes() with no argument uses the host platform's default charset.
		stream.write(stringWriter.toString().getBytes());
		stream.close();
		reporter.updateJob(jobId, 50);

		// A null logfile skips the log copy; progress still goes to 100.
		if (logfile != null)
		{
			reporter.commentOnJob(jobId, "Write install log");
			try
			{
				stream = device.putFile("/tmp_rootfs/etc/palm-install-log");
				stream.write(logfile);
				stream.close();
			}
			catch (IOException e)
			{
				// TODO: Bail on failures here?
				stream.close();
				// An IOException while copying the log only becomes a comment, and the stage
				// continues to unmount.
				reporter.commentOnJob(jobId, "Install log write failed: "+e);
			}
		}

		reporter.updateJob(jobId, 100);

		mountUtils.umount(MountUtils.MountParts.ROOTFS);

		reporter.endJob(jobId);
	}

	@Override
	public String toString() {
		return RUNNER_NAME;
	}
}
