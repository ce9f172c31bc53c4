/*
 * Loads a ramdisk image into device memory and waits for the device to come back after it boots.
 * run opens a putInMemory stream, starts a 100-unit job, copies the model's ramdisk stream to the
 * device in 64 KiB reads until the byte count from getFileSize reaches zero, then closes both
 * sides and blocks in waitForDeviceToAppear. Progress rises by 20 after the job starts and 30
 * after the upload, so it ends at 50.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;

public class RamdiskLoadingStage extends BaseStage implements IInstallerStage
{
    private InstallerModel model;

    private int percent = 0;

    private static final int GET_RAMDISK = 20;

    private static final int UPLOAD_RAMDISK = 30;

    public RamdiskLoadingStage(InstallerModel model, INovacomDevice device)
    {
        super(device);

        this.model = model;
    }

    @Override
    public String toString()
    {
        return "Ramdisk Loader";
    }

    /**
     * Uses the inherited progress and jobId fields, so it is only valid after run has assigned
     * them.
     */
    private void updateProgress(int add)
    {
        percent += add;
        progress.updateJob(jobId, percent);
    }

    @Override
    public void run() throws IOException, NovacomException
    {
        String filename = model.getRamDiskFilename();

        INovacomStream stream = device.putInMemory("", true);

        // put the ramdisk into memory
        InputStream inputStream = model.getRamDiskFileStream();

        byte[] data = new byte[65536];
        // Bytes still to send; the loop stops on this count rather than on the end of the input
        // stream.
        long count = model.getFileSize(filename);

        progress = getProgressHandler();
        // The job is counted in percent, as updateProgress adds percent steps.
        jobId = progress.startJob("Loading Ramdisk", 100);
        progress.commentOnJob(jobId, "count is " + count);

        updateProgress(GET_RAMDISK);

        int rc;
        long size = count;
        long pct = -1;

        try {
            while (count > 0)
            {
                rc = inputStream.read(data);
                stream.write(data, 0, rc);
                // Maps remaining bytes to a 0–50 bucket and comments only when the bucket changes,
                // about 50 times; e.g. size 1,000,000 with count 980,000 gives p = 49. With a zero
                // size the loop never runs, so no division happens.
                long p = (50 * count) / size;
                if ( p != pct)
                {
                    progress.commentOnJob(jobId, "leftToWrite " + count);
                    pct = p;
                }
                count -= rc;
            }
        } catch (IOException e) {
            inputStream.close();
            stream.close();
            throw e;
        }

        progress.commentOnJob(jobId, "Booting");

        inputStream.close();
        // The output side is closed before the whole stream, ending the data sent to the device.
        stream.closeOutput();
        stream.close();

        updateProgress(UPLOAD_RAMDISK);

        progress.commentOnJob(jobId, "Waiting for device to come back");
        device.waitForDeviceToAppear();
        progress.commentOnJob(jobId, "Ramdisk has booted!");

        progress.endJob(jobId);
    }

}
