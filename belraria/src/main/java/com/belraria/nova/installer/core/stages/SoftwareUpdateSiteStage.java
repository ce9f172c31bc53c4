/*
 * Writes a software update URL into a named file in the OMA DM directory of the device's root
 * filesystem, which is mounted at a temporary point. It then reads the file back to check the
 * write, retrying once. The constructor rejects a missing file name or URL. setSupported and
 * setLabel only affect run if called before it. When the stage is marked unsupported, run also
 * mounts the log partition and runs a generated shell script that appends a warning with the
 * label, URL and file path to a settings log. Root is unmounted at the end, or before throwing
 * when verification fails.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class SoftwareUpdateSiteStage extends BaseStage
{	
	private static final String OMADIR		= "/usr/share/omadm/";
    private static final String TEMP_ROOTFS	= "/tmp_rootfs";
    private static final String TEMP_LOGFS	= "/tmp_logfs";
	private static final String RUNNER_NAME	= "Software Update Site Stage";
	private static final String MKDIR = "/bin/mkdir";
 
    private static final String LOG_PATH = "/";
    private static final String LOG_FILE = "ndi_settings.log";

	/**
	 * Defaults to true, so the log-partition branch of run is skipped unless setSupported(false)
	 * is called first.
	 */
	private boolean isSupported = true;
	
	private final String siteFileName;
	private final String siteUrl;
	/**
	 * Used only in the unsupported-site log text; if never set it stays null and shellQuote writes
	 * it as 'null'.
	 */
	private String siteLabel;

	public SoftwareUpdateSiteStage(INovacomDevice device,
			String siteFileName, String siteUrl) throws NovacomException
	{
		super(device);

		this.siteFileName = siteFileName;
		// A null or empty name or URL fails with EXIT_COMMAND_ERROR before any device work.
		// Because of this, run never builds a path that ends in the directory itself.
		if (null == siteFileName || 0 == siteFileName.length())
		{
			throw new NovacomException(-1, NovacomException.EXIT_COMMAND_ERROR, "SiteName not given");
		}
		
		if (null == siteUrl || 0 == siteUrl.length())
		{
			throw new NovacomException(-1, NovacomException.EXIT_COMMAND_ERROR, "Site Url not given");
		}
		this.siteUrl = siteUrl;
	}
	
	public void run() throws IOException, NovacomException {
		IStageProgressReporter progress = getProgressHandler();
		jobId = progress.startJob(RUNNER_NAME, 100);
		
        System.out.println("about to instance mount");
        MountUtils mountUtils = new MountUtils(device);
		
		// mount rootfs
        System.out.println("about to mount");
		mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TEMP_ROOTFS);
		
        System.out.println("moving to set URL");
		// run command
        getProgressHandler().commentOnJob(jobId, "Setting software update site to \"" + siteFileName + "\"");
        
        // The -p flag creates /tmp_rootfs/usr/share/omadm/ and any missing parents, and does not
        // fail if the directory already exists, so putFile below has a directory to write into.
        runCommand(MKDIR, new String[] { "-p", TEMP_ROOTFS + OMADIR});
        
        // For example, a file name of "site.txt" gives /tmp_rootfs/usr/share/omadm/site.txt, which
        // is /usr/share/omadm/site.txt once the root filesystem is mounted normally.
        String siteFullPathAndName = TEMP_ROOTFS + OMADIR + siteFileName;
        
        INovacomStream stream = device.putFile(siteFullPathAndName);
        // The URL is written as US-ASCII with no trailing newline. Any non-ASCII character is
        // encoded as '?', so the exact comparison after the read-back would not match.
        stream.write(siteUrl.getBytes("US-ASCII"));
        stream.closeOutput();
        stream.close();
        
        // read the file back to verify the write
        stream = device.getFile(siteFullPathAndName);
        String verifyString = stream.readLine();
        stream.closeInput();
        stream.close(); 
        
        // Only the first line read back is compared, and it must equal siteUrl exactly. A null
        // result (nothing read) counts as a mismatch.
        if (verifyString == null || !verifyString.equals(siteUrl))
        {   // sleep and try again
            progress.commentOnJob(jobId, "sleeping and trying to verify urlString again");
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
              // An interrupted sleep is only reported; the second read still happens at once.
              progress.commentOnJob(jobId, "sleep interupted");
            }

            stream = device.getFile(siteFullPathAndName);
            verifyString = stream.readLine();
            stream.closeInput();
            stream.close(); 

            // After a second mismatch, root is unmounted before EXIT_UPDATE_SITE is thrown, so the
            // temporary mount is not left behind on failure.
            if (verifyString == null || !verifyString.equals(siteUrl))
            {
            	progress.commentOnJob(jobId, "FAILED to write Software update URL");
            	mountUtils.umount(MountUtils.MountParts.ROOTFS);
            	throw new NovacomException(-1, NovacomException.EXIT_UPDATE_SITE, "FAILED to write Software update URL");
            }          	
        }
        progress.commentOnJob(jobId, "Verified Software Update URL");
        
        if (!isSupported)
        {
            mountUtils.mount(MountUtils.MountParts.LOGFS, MountUtils.FsType.EXT3, TEMP_LOGFS);           
            
            runCommand(MKDIR, new String[] { "-p", TEMP_LOGFS + LOG_PATH });
            
            // Every echo appends with >>, so earlier contents of ndi_settings.log on the log
            // partition are kept.
            StringBuffer script = new StringBuffer("#!/bin/sh\n/bin/echo WARNING: unsupported update site selected >> " + TEMP_LOGFS + "/" + LOG_FILE + "\n");
            
            // The label, URL and file name go through shellQuote, so spaces, $ or quotes in them
            // are echoed literally rather than read by the shell.
            script.append("/bin/echo label is " + shellQuote(siteLabel) + " >>" + TEMP_LOGFS + "/" + LOG_FILE + "\n");
            script.append("/bin/echo url is " + shellQuote(siteUrl) + " >>" + TEMP_LOGFS + "/" + LOG_FILE + "\n");
            script.append("/bin/echo file name is " + shellQuote(OMADIR + siteFileName) + " >>" + TEMP_LOGFS + "/" + LOG_FILE + "\n");

            // This line spells out /tmp_logfs instead of using TEMP_LOGFS, so the two must be
            // changed together.
            script.append("/bin/echo search https://wiki.example/display/systemsoftware/Troubleshoot+flashing+problems+with+NDI for CWS-902 >>/tmp_logfs/"
               + LOG_FILE + "\n");
            script.append("\nexit 0\n");
            
            // The script is placed in /tmp, outside both temporary mounts. Waiting for the
            // upload's return code makes sure the file is complete before /bin/sh runs it.
            INovacomStream output = device.putFile("/tmp/writelogfile.sh");
            output.write(script.toString().getBytes("US-ASCII"));
            output.closeInput();
            output.closeOutput();
            output.waitForReturnCode();
            output.close();
            output =
                  device.runProgram("/bin/sh", new String[]
                  { "-c /tmp/writelogfile.sh" });
            output.close();           

            
            // The log partition is unmounted here, inside the branch, before root is unmounted
            // below.
            mountUtils.umount(MountUtils.MountParts.LOGFS);
        }
        
        // umount rootfs
		mountUtils.umount(MountUtils.MountParts.ROOTFS);
		
		progress.endJob(jobId);
	}

    // wraps a value in single quotes so the shell echoes it literally
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoted string, adds an escaped quote and reopens the
        // string; for example, it's becomes 'it'\''s'. String.valueOf turns null into the text
        // null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public String toString() {
        return RUNNER_NAME;
    }
    
    public void setSupported(boolean s){
        isSupported = s;
    }
    
    public void setLabel(String l){
        siteLabel = l;
    }
}
