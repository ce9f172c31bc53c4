/*
 * Drives a connected device through service steps: choosing a device by list index, reading
 * versions, power-cycling the modem, rebooting, loading the ramdisk and flashing a full build.
 * Most methods return the int codes ERROR (0) or SUCCESS (1) and store the device they connect to
 * in a shared field. The class is its own IFlasherLogger: invokeSoftwareDownload hands itself to a
 * FlasherThread, and postFlashEvent records COMPLETED so success can be judged after the thread
 * ends. getModemUtilities returns null until invokeRamdisk has run.
 */
package com.belraria.nova.installer.core;

import com.belraria.nova.installer.core.stages.RamdiskLoadingStage;
import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class IcssUtilities implements IFlasherLogger
{

    private INovacomDevice device = null;

    ModemUtilities modemobj = null;

    /**
     * Set when the flasher of invokeSoftwareDownload posts COMPLETED.
     */
    private volatile boolean flashCompleted = false;

    private static int ERROR = 0;

    private static int SUCCESS = 1;

    /**
     * One Date shared by every instance; logPrint and logPrintln set it to the current time before
     * printing.
     */
    static Date date = new Date();

    /**
     * Returns null rather than throwing when the index is past the end of the device list. With
     * one device attached, index 0 connects and index 1 gives null.
     */
    private INovacomDevice getDevice(int index) throws NovacomException, IOException
    {
        INovacomController controller = Novacom.getController();
        NovaDeviceInfo[] devices = controller.getDeviceList();
        if (devices.length <= index)
        {
            return null;

        }
        return controller.connectToDevice(devices[index]);
    }

    /**
     * Besides the code, this leaves the connected device (or null) in the device field for later
     * calls.
     */
    public int checkConnection(int index) throws NovacomException, IOException
    {
        device = getDevice(index);
        if (device == null)
        {
            return ERROR;
        }
        return SUCCESS;
    }

    public String getSwVersion() throws NovacomException, IOException
    {
        // Connects to the first listed device, whatever index earlier calls used.
        device = getDevice(0);
        DeviceInfo devinfo = new DeviceInfo(device);
        return devinfo.getProductVersion() + " (" + devinfo.getBuildVersion() + ")";
    }

    // Power cycle the modem
    public int modemPowerCycle() throws NovacomException, IOException
    {
        try
        {
            INovacomController controller = Novacom.getController();
            // Uses the controller's default device, not the device field.
            INovacomDevice device = controller.connectDefaultDevice();

            // Call "pmmodempower"
            String args[] = { "cycle" };
            INovacomStream stream = device.runProgram("/usr/bin/pmmodempower", args);

            // Close the application stream (it will return immediately)
            stream.close();

            // Waits five seconds after closing the stream before reporting success. Any exception,
            // including an interrupted sleep, becomes ERROR.
            Thread.sleep(5000);
        }
        catch (Exception ex1)
        {
            return ERROR;
        }

        return SUCCESS;
    }

    public int resetDevice(int index) throws NovacomException, IOException
    {
        try
        {
            device = getDevice(index);

            if (device == null)
                return ERROR;

            INovacomStream stream = device.runProgram("/sbin/tellbootie", new String[] { "reboot" });

            try {
                // Waits for tellbootie to exit before closing its stream, but the return code is
                // not inspected. Only NovacomException maps to ERROR; an IOException is thrown to
                // the caller.
                stream.waitForReturnCode();
            } finally {
                stream.close();
            }
        }
        catch (NovacomException e)
        {
            return ERROR;
        }
        return SUCCESS;
    }

    public int invokeRamdisk(String buildFilename, int index) throws NovacomException,
            IOException
    {
        try
        {
            device = getDevice(index);

            if (device == null)
                return ERROR;

            if (device.getState() == Novacom.DeviceState.BOOTLOADER)
            {
            }

            InstallerModel baseModel = new TarfileInstallerModel(new File(buildFilename));

            // The ramdisk is loaded and the image drawn only when the device is in the bootloader;
            // in any other state the method goes straight to creating ModemUtilities.
            if (device.getState() == Novacom.DeviceState.BOOTLOADER)
            {
                RamdiskLoadingStage ramdiskStage = new RamdiskLoadingStage(baseModel, device);
                ramdiskStage.run();
                ScreenPainter painter = new ScreenPainter(device);
                painter
                        .drawImage(0, 0, this.getClass().getResourceAsStream(
                            ("/resources/PalmIcss.png")));
            }

            modemobj = new ModemUtilities(device);

        }
        catch (NovacomException ex3)
        {
            // Both failure types are rethrown as the same EXIT_RAMDISK_ERR exception, and the
            // original cause is not attached.
            throw new NovacomException(-1, NovacomException.EXIT_RAMDISK_ERR, "Ramdisk download error");
        }
        catch (IOException ex2)
        {
            throw new NovacomException(-1, NovacomException.EXIT_RAMDISK_ERR, "Ramdisk download error");
        }

        return SUCCESS;
    }

    public ModemUtilities getModemUtilities()
    {
        return modemobj;
    }

    public int invokeSoftwareDownload(String buildFilename, int index) throws NovacomException,
            IOException
    {
        FlasherThread flasherThread = null;
        Thread thread = null;
        try
        {
            device = getDevice(index);

            if (device == null)
                return ERROR;

            // Both models read from the same build file: the base from its "cust-castle" entry and
            // the customization from "sprint-castle".
            InstallerModel baseModel = new TarInTarInstallerModel(new File(buildFilename),
                    "cust-castle");
            TarredInstallerModel custModel = new TarInTarInstallerModel(
                new File(buildFilename), "sprint-castle");
            flasherThread = new FlasherThread(baseModel, custModel);

            flasherThread.setMainWindow(this);

            // ROM verification and a forced modem update are switched on for every run started
            // here.
            flasherThread.doVerifyRom(true);
            flasherThread.doForceModemUpdate(true);

            flasherThread.setScreenPicture("/resources/PalmIcss.png");

            flasherThread.setDevice(device);

            // Reset before the thread starts, so a COMPLETED from an earlier run cannot make this
            // one count as successful.
            flashCompleted = false;
            thread = new Thread(flasherThread);
            thread.start();

            // Blocks until flashing ends; only a flash that posted COMPLETED counts as SUCCESS.
            thread.join();
            if (!flashCompleted)
                return ERROR;
        }
        catch (NovacomException ex3)
        {
            throw new NovacomException(-1, "Error during download");
        }
        catch (InterruptedException ex2)
        {
            throw new NovacomException(-1, "Error during download");
        }

        return SUCCESS;
    }

    /*
     * Returns the device's PalmSN token, or "ENG" if it is not present.
     */
    public String getHwVersion() throws NovacomException, IOException
    {
        INovacomController controller = Novacom.getController();
        INovacomDevice device = controller.connectDefaultDevice();
        TokenReader tokenReader = new TokenReader(device);
        if (tokenReader.isTokenPresent("PalmSN"))
        {
            return tokenReader.getTokenValue("PalmSN");
        }
        else
        {
            return "ENG";
        }
    }

    public void logPrint(String data)
    {
        date.setTime(System.currentTimeMillis());
        System.out.print("icss-print (" + date.toString() + "): " + data);
    }

    public void logPrintln(String data)
    {
        date.setTime(System.currentTimeMillis());
        System.out.println("console-println (" + date.toString() + "): " + data);
    }

    /**
     * Only COMPLETED is acted on; FAILED, PERCENT_UPDATE and the data argument are ignored.
     */
    public void postFlashEvent(FlashEvents event, Object data)
    {
        if (event == FlashEvents.COMPLETED)
            flashCompleted = true;
    }

}
