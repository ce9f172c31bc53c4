/*
 * Sideloads a .tgz resource onto the device's var partition. run recreates /tmp/sideload, mounts
 * varfs (ext3) at /tmp_varfs, and uploads the model's resource stream there with putFile. It then
 * runs tar to extract the archive into the mount point and unmounts; the archive file itself stays
 * in /tmp/sideload. putFile waits for the remote write to exit before returning, so tar runs only
 * on a complete file.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.nova.installer.core.ResourceInTarInstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This stage copies a .tgz file to the device and unpacks it onto varfs
 */
public class SideloadStage extends BaseStage {

	private static final String RUNNER_NAME = "Sideload";

	private static final String MKDIR = "/bin/mkdir";
	private static final String RM = "/bin/rm";
	private static final String TAR = "/bin/tar";

	private static final String TEMP_VARFS = "/tmp_varfs";
	private static final String TEMP_DIR = "/tmp/sideload";

	private final ResourceInTarInstallerModel installerModel;


	public SideloadStage(INovacomDevice device, ResourceInTarInstallerModel model) {
		super(device);
		this.installerModel = model;
	}

	@Override
	public void run() throws IOException, NovacomException
	{
		IStageProgressReporter reporter = getProgressHandler();

		jobId = reporter.startJob(RUNNER_NAME, 100);
		reporter.commentOnJob(jobId, "flashing sideload file ");

		runCommand(RM, new String[] { "-rf", TEMP_DIR });
		runCommand(MKDIR, new String[] { "-p", TEMP_DIR });

		MountUtils mountUtils = new MountUtils(device);
		mountUtils.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TEMP_VARFS);

		InputStream tis = installerModel.getResourceInputStream();
		// The device path is the temp directory plus the tar entry name; e.g. entry "apps.tgz"
		// gives "/tmp/sideload/apps.tgz".
		String fileOnDevice = TEMP_DIR + "/" + installerModel.getResourceTarEntry();
		putFile(tis, fileOnDevice);
        // run closes the stream it obtained; putFile only reads from it.
        tis.close();

		// "xzf" extracts a gzip-compressed archive, and "-C" makes its paths land relative to the
		// root of the mounted var partition.
		runCommand(TAR, new String[] { "xzf", fileOnDevice, "-C", TEMP_VARFS });
		reporter.commentOnJob(jobId, "sideload file flashed ");

		mountUtils.umount(MountUtils.MountParts.VARFS);

		reporter.endJob(jobId);

	}

	/**
	 * Rejects a null input stream before opening any remote file.
	 */
	private void putFile(InputStream fileStream, String filePathOnDevice ) throws IOException, NovacomException
	{
		if (fileStream == null)
		{
			throw new IllegalArgumentException("fileStream is null!");
		}

		INovacomStream outputStream = null;

		try
		{
			outputStream = device.putFile(filePathOnDevice);
			// The returned byte count is printed to standard output for diagnostics only.
			long written = outputStream.write(fileStream);
			System.out.println("written "+written);

			// Send EOF, then wait for command to exit. This necessarily ensures that
			// all data has been written.
			outputStream.closeOutput();
			// Waiting for command to exit ensures data has been received remotely
			outputStream.waitForReturnCode();
			outputStream.close();
		}
		catch (Exception e)
		{
			// Any failure is printed, commented on the job, logged at WARNING and rethrown; the
			// try block only throws IOException, NovacomException or unchecked exceptions, so
			// rethrowing the caught Exception fits the declared throws clause.
			e.printStackTrace();
			getProgressHandler().commentOnJob(jobId, e.getMessage() );
			Logger logger = LoggerUtils.getInstance().getLogger("SideloadStage");
	        logger.log(Level.WARNING, "", e);
	        throw e;
		}

	}



	@Override
	public String toString() {
		return RUNNER_NAME;
	}
}
