/*
 * Saves the existing logs before flashing by running save_logs.sh on the device. run first checks
 * that the script exists and ends the job right away if it does not. Otherwise it recreates
 * /tmp_media and /tmp_log, mounts the media partition (vfat) and log partition (ext3) there,
 * relays each output line to the reporter, warns on a non-zero exit code, then unmounts both. The
 * job gets comments but no percentage updates.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * This stage executes a shell script on the device that saves logs from the existing version
 * before flashing.
 *
 */
public class SaveLogsBeforeFlashStage extends BaseStage {

    private static final String RUNNER_NAME = "SaveLogsBeforeFlash";
    private static final String RM = "/bin/rm";
    private static final String MKDIR = "/bin/mkdir";
    private static final String TEMP_MEDIAFS = "/tmp_media";
    private static final String TEMP_LOG = "/tmp_log";
    private static final String COLLECT_LOGS = "/usr/local/sbin/recovery/save_logs.sh";

    public SaveLogsBeforeFlashStage(INovacomDevice device) {
    super(device);
    }

    @Override
    public void run() throws IOException, NovacomException {

        IStageProgressReporter reporter = getProgressHandler();
        jobId = reporter.startJob(RUNNER_NAME, 100);

        // Prerun test
        if(!device.checkFile(COLLECT_LOGS)){
            reporter.commentOnJob(jobId, "No recovery utilities for this device.. not saving logs");
            reporter.endJob(jobId);
            return;
        }
        reporter.commentOnJob(jobId, "saving logs before flashing ");

        // Mount steps:
        runCommand(RM, new String[] { "-rf", TEMP_MEDIAFS });
        runCommand(MKDIR, new String[] { "-p", TEMP_MEDIAFS });
        runCommand(RM, new String[] { "-rf", TEMP_LOG });
        runCommand(MKDIR, new String[] {"-p", TEMP_LOG });

        MountUtils mountUtils = new MountUtils(device);
        mountUtils.mount(MountUtils.MountParts.MEDIAFS, MountUtils.FsType.VFAT, TEMP_MEDIAFS);
        mountUtils.mount(MountUtils.MountParts.LOGFS, MountUtils.FsType.EXT3,  TEMP_LOG);

        reporter.commentOnJob(jobId, "mounted mediafs and logfs sucessfully");

        // Run the script and handle the resulting errors exceptions (if any).
        INovacomStream stream = device.runProgram(COLLECT_LOGS, new String[]{});
        stream.flush();
        String line = stream.readLine();
        // An empty line from readLine ends the loop; every earlier line is passed through as a job
        // comment.
        while(line.compareTo("") != 0){
            reporter.commentOnJob(jobId, line);
            line = stream.readLine();
        }
        stream.flush();
        int retCode = stream.waitForReturnCode();
        // A failing script only adds a warning; the stage still unmounts and ends normally.
        if(retCode != 0) reporter.commentOnJob(jobId, "WARNING:: Issue with saving logs");
        stream.close();

        reporter.commentOnJob(jobId, "Done with SaveLog stage");
        mountUtils.umount(MountUtils.MountParts.MEDIAFS);
        mountUtils.umount(MountUtils.MountParts.LOGFS);
        reporter.endJob(jobId);
    }

    @Override
    public String toString()
    {
        return RUNNER_NAME;
    }
}
