/*
 * Creates flag files on the device's var partition that enable Novacom USB support, but only when
 * a developer mode is given. It mounts the partition as ext3 at a temporary path, creates the
 * gadget directory and touches the flags, then always unmounts.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class EnableNovacomUsbByDefaultStage extends BaseStage
{
    private static final String USBCTRL_PATH = "/gadget/";
    private static final String TEMP_VARFS = "/tmp_rootfs";
    private static final String RUNNER_NAME = "Novacom Enabler";
    private static final String MKDIR = "/bin/mkdir";
    private static final String TOUCH = "/bin/touch";
    /**
     * Null or empty means run does nothing, and no job is started; only the exact value
     * "usbnet_enable" adds a second flag file.
     */
    private final String developerMode;

    public EnableNovacomUsbByDefaultStage(INovacomDevice device, String developerMode) 
    {   
        super(device);
        this.developerMode = developerMode;
    }
    public void run() throws IOException, NovacomException
    {
        if (null != developerMode && 0 < developerMode.length()) 
        {
            IStageProgressReporter reporter = getProgressHandler();
            jobId = reporter.startJob(RUNNER_NAME, 100);

            MountUtils mountUtils = new MountUtils(device);
            mountUtils.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3, TEMP_VARFS);
            getProgressHandler().commentOnJob(jobId, "Enabling Novacom support");

            try {
                // Example: TEMP_VARFS + USBCTRL_PATH is "/tmp_rootfs/gadget/", so the flag file
                // below is "/tmp_rootfs/gadget/novacom_enabled".
                runCommand(MKDIR, new String[]{"-p", TEMP_VARFS + USBCTRL_PATH});
                runCommand(TOUCH, new String[]{TEMP_VARFS + USBCTRL_PATH + "novacom_enabled"});

                if (developerMode.equals("usbnet_enable"))
                {
                    runCommand(TOUCH, new String[]{TEMP_VARFS + USBCTRL_PATH + "usbnet_enabled"});
                }
            } finally {
                // Unmounts even if a command throws; the exception then propagates and endJob is
                // not reached.
                mountUtils.umount(MountUtils.MountParts.VARFS);
            }
			reporter.endJob(jobId);
        }
    }
    public String toString() {
        return RUNNER_NAME;
    }
}
