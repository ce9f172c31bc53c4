/*
 * Flashes modem firmware by running the on-device updater program and streaming a firmware file
 * into it. run first checks that the updater exists and that the device has a modem, then asks
 * ModemUtilities for the vendor and fetches the matching firmware stream from the InstallerModel.
 * It starts the updater and hands its output to a StreamReaderThread that looks for a success
 * line, while this thread writes the firmware and closes the output side. After joining the
 * reader, a missing success line ends the job and throws NovacomException. setForceUpdate only has
 * effect if called before run, since run reads the flag once when building the arguments.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.DeviceInfo;
import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.InstallerModel;
import com.belraria.nova.installer.core.ModemUtilities;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;

public class ModemUpdateStage extends BaseStage implements IInstallerStage
{
    /**
     * Checked on the device with checkFile before anything else; if the file is absent the stage
     * ends quietly without querying the device further.
     */
    public static final String MODEM_UPDATER = "/usr/bin/PmModemUpdater";
    public static final String MODEM_POWER = "/usr/bin/pmmodempower";

    private final InstallerModel model;
    /**
     * When true, run passes "-f" alongside "-o" to the updater; it is read only while building the
     * argument array.
     */
    private boolean forceUpdate = false;

    private ModemUtilities modemUtils;

    // Steps & percents for estimating our progress along the way
    private static final int GATHER_DEVICE_DETAILS = 10;

    private static final int MODEM_UTILS = 5;

    private static final int GET_FIRMWARE = 5;

    private static final int START_MODEM_UPDATER = 10;

    /**
     * The five steps add up to 60 (10 + 5 + 5 + 10 + 30), so a successful run ends the job at 60
     * of 100.
     */
    private static final int PUSH_FIRMWARE_TO_DEVICE = 30;

    public ModemUpdateStage(InstallerModel model, INovacomDevice device) throws IOException, NovacomException
    {
        super(device);
        this.model = model;
    }

    public void setForceUpdate(boolean state)
    {
        forceUpdate = state;
    }

    @Override
    public String toString()
    {
        return "Modem Updater";
    }

    /**
     * Running total shared by every updatePercentage call; run does not reset it, so a second run
     * on the same instance starts from the previous total.
     */
    private int currentPercentage = 0;

    /**
     * Adds the increment to currentPercentage and reports the new total, not the increment,
     * because updateJob takes an absolute value.
     */
    private void updatePercentage(IStageProgressReporter progress, Object jobId, int add)
    {
        currentPercentage = currentPercentage + add;
        progress.updateJob(jobId, currentPercentage);
    }

    public void run() throws IOException, NovacomException
    {
        // progress and jobId are inherited fields; they must be set before updatePercentage and
        // the reader thread use them.
        progress = getProgressHandler();

        jobId = progress.startJob("Modem Updater", 100);
        progress.commentOnJob(jobId, "Modem Update Started");

        // Check for the presence of the PmModemUpdater
        progress.commentOnJob(jobId, "Gathering device details...");
        if (! device.checkFile(MODEM_UPDATER))
        {
            progress.commentOnJob(jobId, "No modem update for this device");
            progress.endJob(jobId);
            return;
        }

        DeviceInfo deviceInfo = new DeviceInfo(device);
        if ( !deviceInfo.hasAModem() )
        {
            progress.commentOnJob(jobId, "This device does not have a modem.");
            progress.endJob(jobId);
            return;
        }

        updatePercentage(progress, jobId, GATHER_DEVICE_DETAILS);

        // Get the modem vendor
        modemUtils = new ModemUtilities(device);

        updatePercentage(progress, jobId, MODEM_UTILS);

        String modemType = modemUtils.getModemVendor();
        // A vendor with no firmware yields null here, which is reported after the progress step as
        // an error that ends the job without throwing.
        InputStream firmware = model.getModemUpdaterFileStream(modemType);

        updatePercentage(progress, jobId, GET_FIRMWARE);

        if (firmware == null)
        {
            progress.commentOnJob(jobId, "ERROR: Unable to get firmware for modem type " + modemType + ", cannot flash modem.");
            progress.endJob(jobId);
            return;
        }

        // "-o" is always passed; forcing only adds "-f" after it.
        String[] args =
        { "-o" };
        if (forceUpdate)
        {
            progress.commentOnJob(jobId, "Forcing modem update, no matter the version.");
            args = new String[]
            { "-o", "-f" };
        }

        // Run the modem updater
        final INovacomStream stream = device.runProgram(MODEM_UPDATER, args);

        updatePercentage(progress, jobId, START_MODEM_UPDATER);

        // A sub thread waits for the modem updater to exit and then scans for
        // the right string and error conditions
        final String STRING_FOR_SUCCESS = "$ Your device is ready for use";
        // The reader is started before the firmware is written, so the updater's output is
        // consumed while this thread is still sending data.
        final StreamReaderThread thread = new StreamReaderThread(stream, jobId, STRING_FOR_SUCCESS);
        thread.start();

        // Report the modem type
        progress.commentOnJob(jobId, "Modem Type: " + modemType);

        // Send the firmware to the updater program
        progress.commentOnJob(jobId, "Pushing Firmware to Modem Updater");
        stream.write(firmware);
        // Closing the output side tells the updater the firmware is complete; the reader then
        // finishes once the program's output ends.
        stream.closeOutput();

        updatePercentage(progress, jobId, PUSH_FIRMWARE_TO_DEVICE);

        // Wait for the results to come back, make sure we succeeded, all good!
        try
        {
            progress.commentOnJob(jobId, "Waiting....");
            thread.join();
            progress.commentOnJob(jobId, "Finished!");
            // The stream is closed and the job ended before throwing, so the reporter sees the job
            // finish even on failure.
            if ( !thread.didWeFindTheStringWeWereLookingFor() )
            {
                // The updater program failed, report an error
                stream.close();
                progress.endJob(jobId);
                throw new NovacomException(-1, NovacomException.EXIT_MODEM, "Error Updating Modem Firmware!!!");
            }
        }
        catch (InterruptedException e)
        {
            stream.close();
            progress.endJob(jobId);
            throw new IOException("Reader thread never completed.");
        }

        // Cleanly close the stream
        stream.close();

        progress.endJob(jobId);
    }

}
