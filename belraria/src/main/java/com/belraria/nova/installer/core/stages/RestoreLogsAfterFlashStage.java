/*
 * Restores logs after flashing by recreating /tmp_media and /tmp_var, mounting the media partition
 * (vfat) and var partition (ext3) there, and running restore_logs.sh while relaying each output
 * line to the reporter. When the script exits with 0, run writes an event script into var's
 * palm/event.d that, when the "finish" job stops, sends /var/wod_logs.tar.gz through rdx_reporter
 * or moves it into /var/misc/wod. Errors while writing that file become job comments, so the stage
 * still reaches the unmounts. A non-zero exit only adds a warning.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.nova.installer.core.MountUtils;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

/**
 * This stage executes a shell script on the device that restores logs previously saved out.
 *
 */
public class RestoreLogsAfterFlashStage extends BaseStage {

	private static final String RUNNER_NAME = "RestoreLogsAfterFlash";
	private static final String RM = "/bin/rm";
	private static final String MKDIR = "/bin/mkdir";
	private static final String TEMP_MEDIAFS = "/tmp_media";
	private static final String TEMP_VAR = "/tmp_var" ;
	private static final String RESTORE_LOGS = "/usr/local/sbin/recovery/restore_logs.sh";

	public RestoreLogsAfterFlashStage(INovacomDevice device) {
		super(device);
	}

	@Override
    public void run() throws IOException, NovacomException
    {
        IStageProgressReporter reporter = getProgressHandler();

        jobId = reporter.startJob(RUNNER_NAME, 100);
        reporter.commentOnJob(jobId, "restoring logs after flashing ");

         // Mount steps:
    	runCommand(RM, new String[] { "-rf", TEMP_MEDIAFS });
    	runCommand(MKDIR, new String[] { "-p", TEMP_MEDIAFS });
    	runCommand(RM, new String[] { "-rf", TEMP_VAR });
    	runCommand(MKDIR, new String[] { "-p", TEMP_VAR });

    	MountUtils mountUtils = new MountUtils(device);
    	mountUtils.mount(MountUtils.MountParts.MEDIAFS, MountUtils.FsType.VFAT, TEMP_MEDIAFS);
    	mountUtils.mount(MountUtils.MountParts.VARFS, MountUtils.FsType.EXT3,  TEMP_VAR);

    	reporter.commentOnJob(jobId, "mounted mediafs and varfs sucessfully");

      // Run the script and handle the resulting errors exceptions (if any).
        INovacomStream stream = device.runProgram(RESTORE_LOGS, new String[]{});
        stream.flush();
        String line = stream.readLine();
        // An empty line from readLine is taken as the end of the script's output; each non-empty
        // line becomes a job comment.
        while(line.compareTo("") != 0){
            reporter.commentOnJob(jobId, line);
            line = stream.readLine();
        }
        stream.flush();
        // The return code is collected only after the output has been drained.
        int retCode = stream.waitForReturnCode();
        stream.close();
        if (retCode == 0) {
        	// Add a script that uploads the restored logs
        	StringBuffer script = new StringBuffer("start on stopped finish\n");
        	script.append("script\n");
        	script.append("  if [ -f /var/wod_logs.tar.gz ]; then\n");
        	script.append("    if [ -x /usr/bin/rdx_reporter ]; then\n");
        	script.append("      /usr/bin/rdx_reporter -C 'wod' -c 'wod' -d 'wod' -f /var/wod_logs.tar.gz -p wods_logs.tar.gz\n");
        	script.append("      /bin/rm -f /var/wod_logs.tar.gz\n");
        	// "else if" opens a nested if, which is why two "fi" lines close it.
        	script.append("    else if [ -d /var/misc ]; then\n");
        	script.append("      mv /var/wod_logs.tar.gz /var/misc/wod\n");
        	script.append("    fi\n");
        	script.append("    fi\n");
        	script.append("  fi\n");
        	script.append("end script");
        	// Creates palm/event.d on the mounted var partition so putFile has a directory to
        	// write into.
        	runCommand(MKDIR, new String[] { "-p", TEMP_VAR + "/palm/event.d"});

        	try {
				stream = device.putFile(TEMP_VAR + "/palm/event.d/uploadLog");
        		stream.write(script.toString().getBytes("US-ASCII"));
        		// Both directions are closed before waiting, so the remote write finishes and
        		// returns its exit code; a non-zero code only adds a warning.
        		stream.closeInput();
        		stream.closeOutput();
        		retCode = stream.waitForReturnCode();
        		if(retCode != 0) {
        			reporter.commentOnJob(jobId, "WARNING:: Issue with creating uploadLog script in /var/palm/event.d ");
        		}
        		stream.close();
			}
        	catch(IOException e){
        		reporter.commentOnJob(jobId, "Eating IOException when creating uploadLog file");
        	}
        	catch(NovacomException e){
        		reporter.commentOnJob(jobId, "Eating NovacomException when creating uploadLog file");
        	}
        } else {
        	reporter.commentOnJob(jobId, "WARNING:: Issue with restoring logs");
        }

        reporter.commentOnJob(jobId, "Done with RestoreLogs stage");
        mountUtils.umount(MountUtils.MountParts.MEDIAFS);
        mountUtils.umount(MountUtils.MountParts.VARFS);
        reporter.endJob(jobId);
    }

    @Override
    public String toString()
    {
        return "RestoreLogsAfterFlash";
    }
}
