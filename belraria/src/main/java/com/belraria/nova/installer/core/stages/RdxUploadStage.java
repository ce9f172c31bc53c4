/*
 * Finds files in the host's temporary directory whose names start with "PalmWebOsRecoveryToolLog"
 * and, when there are any, hands them to RdxUtils to copy to the device's rdx folder. The job is
 * started, commented on and ended without any percentage updates.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IInstallerStage;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.RdxUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Stage which copies all the error logs from the host to the device's rdx folder
 *
 */
public class RdxUploadStage extends BaseStage implements IInstallerStage
{
    private RdxUtils rdxUtils;

    public RdxUploadStage(INovacomDevice device) throws IOException, NovacomException
    {
        super(device);
    }

    @Override
    public String toString()
    {
        return "Rdx upload stage";
    }

    public void run() throws IOException, NovacomException
    {
        IStageProgressReporter progress = getProgressHandler();
        jobId = progress.startJob("rdx upload stage", 100);
        progress.commentOnJob(jobId, "rdx upload started");

        // try looking for PalmWebOsRecoveryToolLog files and rdx copy them
        String tempDir = System.getProperty("java.io.tmpdir");
        // Appends the platform separator unless the path already ends in "/" or "\", so the logged
        // directory always ends with a separator.
        if (!tempDir.endsWith("/") && (!tempDir.endsWith("\\")) )
        {
            tempDir = tempDir+System.getProperty("file.separator");
        }
        progress.commentOnJob(jobId, "Check for error logs " + tempDir);
        File fileDir = new File(tempDir);
        File[] files = fileDir.listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.startsWith("PalmWebOsRecoveryToolLog");
            }
        });
        // RdxUtils is created only when at least one matching file exists; otherwise the job just
        // reports that none were found.
        if (files.length > 0)
        {
            rdxUtils = new RdxUtils(device);
            progress.commentOnJob(jobId, "copying error logs to rdx");
            rdxUtils.putFilesInRdxFolder(files);
        }
        else
        {
            progress.commentOnJob(jobId, "no error logs found");
        }
        progress.endJob(jobId);
    }

}
