/*
 * Brings the device into bootloader update mode. If it is not already in the bootloader, run
 * starts tellbootie with "recover" and waits for the device to reappear. The job is started with a
 * total of 1 and only receives comments.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;

public class GoIntoUpdateModeStage extends BaseStage implements IInstallerStage
{
    private static final String TELLBOOTIE = "/sbin/tellbootie";
    
    public GoIntoUpdateModeStage(INovacomDevice device)
    {
        super(device);
    }

    public String toString() {
        return "Go Into Update Mode";
    }
    
    public void run() throws IOException, NovacomException
    {
        progress = getProgressHandler();
        
        jobId = progress.startJob("Getting Into Update Mode", 1);
        
        if (device.getState() == Novacom.DeviceState.BOOTLOADER) {
            progress.commentOnJob(jobId, "Already in bootloader, update can continue");
        } else  {
            progress.commentOnJob(jobId, "Rebooting into update mode");
            try {
                // The stream is closed right after starting; a NovacomException from this call is
                // logged as a warning rather than thrown, so the wait below still happens.
                INovacomStream stream = device.runProgram(TELLBOOTIE, new String[] {"recover"});
                stream.close();
            } catch (NovacomException e) {
                LoggerUtils.getInstance().getLogger(
                        GoIntoUpdateModeStage.class.getSimpleName())
                        .log(Level.WARNING,
                                "rebooting probably caused this exception", e);
            }
            progress.commentOnJob(jobId, "Waiting for device to come back");
            // Blocks until the device shows up again after the reboot.
            device.waitForDeviceToAppear();
        }
        
        progress.commentOnJob(jobId, "Finished");
        
        progress.endJob(jobId);
    }
}
