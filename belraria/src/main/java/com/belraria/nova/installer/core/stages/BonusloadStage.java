/*
 * Unpacks each bonus load onto the device's root filesystem. All partitions are mounted under one
 * temp root, and for each InstallerModel the image is streamed into a remote tar that extracts
 * into the model's destination below that root. The job total is the number of loads and advances
 * by one per finished load, while write adds byte-count comments within a load. A model with no
 * image or no destination aborts the stage with a bonus error.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @brief Loads Bonus Material
 */
public class BonusloadStage extends BaseStage
{
	private static final String RUNNER_NAME = "Bonusload";
	
	private static final String TAR = "/bin/tar";
	private static final String TEMP_ROOTFS = "/tmp_rootfs";

	private final InstallerModel[] bonusLoads;
	
	public BonusloadStage(INovacomDevice device, InstallerModel[] loads) 
	{
		super(device);
		this.bonusLoads = loads;
	}
	
	@Override
	public void run() throws IOException, NovacomException 
	{
		progress = getProgressHandler();

		this.jobId = this.progress.startJob(RUNNER_NAME, this.bonusLoads.length);
		this.progress.commentOnJob(jobId, "flashing bonus material");
		
		MountUtils mountUtils = new MountUtils(device);
		mountUtils.mountAll(TEMP_ROOTFS);
		
		// The root partitions are unmounted even when a bonus load fails.
		try {
			for (int i = 0; i < this.bonusLoads.length; ++i)
			{
				InstallerModel model = this.bonusLoads[i];
				String name = model.getName();
				// A missing name falls back to the image name, which is used only in messages.
				if (name == null || name.length() == 0)
					name = model.getImage();
				String image;
				if ((image = model.getImage()) == null || image.length() == 0)
					throw new NovacomException(-1, NovacomException.EXIT_BONUS_ERR, "Image property not set in bonus file " + name);
				String destdir;
				if ((destdir = model.getDestination()) == null || destdir.length() == 0)
					throw new NovacomException(-1, NovacomException.EXIT_BONUS_ERR, "destination property not set in bonus file " + name);
			
				// Destinations are paths relative to the mounted root, so "/usr/share" becomes
				// "/tmp_rootfs/usr/share".
				destdir = TEMP_ROOTFS + destdir;
			
				InputStream tis = model.getInputStream(image);
				this.progress.commentOnJob(jobId, "Unpacking file " + image + " to " + model.getDestination());
				// tar reads a gzip archive from standard input ("-") and extracts into destdir, so
				// write supplies the image bytes on the stream.
				INovacomStream stream = this.device.runProgram(TAR, new String[] {"xzf", "-", "-C", destdir});
				long count = write(stream, tis, model.getFileSize(image));
				tis.close();
				stream.close();
			
				this.progress.commentOnJob(jobId, "Sent " + count + " bytes");
			
				this.progress.commentOnJob(jobId, "bonus file " + name + " flashed ");

				this.progress.updateJob(jobId, i + 1);			
			}
		} finally {
			mountUtils.umountAll();
		}
		this.progress.endJob(jobId);		
	}
	
	// Copies the data in chunks so that progress can be reported every 5%.
	private long write( INovacomStream out, InputStream in, long size ) throws IOException
	{
		BufferedInputStream buffstream = new BufferedInputStream( in, 1048576 );
		byte[] buffer = new byte[16384];
		
		long count = 0;
		long total = 0;
		long pct = 0;
		// The loop ends once size bytes have been sent; with a size of 0 it never runs, 0 is
		// returned and the division below is never reached.
		while (total < size) 
		{
			count = buffstream.read( buffer );
			if (count == -1) // did not read all bytes --> error?
				break;

			out.write( buffer, 0, (int) count );
			
			total += count;
			
			// Scales bytes sent to twentieths of size. With size 1,000,000 and 16384-byte reads,
			// three chunks give 983040/1000000 = 0, and the fourth gives 1310720/1000000 = 1, so
			// "sent 65536 bytes -- 5%" is posted.
			long p = (total*20)/size;
			if( p != pct ) // only print every 5%
			{
				pct = p;
				this.progress.commentOnJob( this.jobId, "sent " + total + " bytes -- " + pct*5 + '%' );
			}
		}

		return total;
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
}
