/*
 * Runs the device's data-restore script and relays its output into this stage's progress job. A
 * daemon Consumer thread reads the script's lines and passes each one to run through a
 * SynchronousQueue. run reports each line, records the process id, and stops at an end marker or
 * after 30 seconds without a line. A timeout leads to the cleanup script. Otherwise the return
 * code decides between reporting success, reporting a warning, or throwing a NovacomException.
 * Both threads share the stream and stageFail.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class DataRestoreStage extends BaseStage
{
    private static final String RUNNER_NAME = "DataRestoreStage";
    private static final String DATA_RESTORE = "/usr/local/sbin/recovery/data_restore.sh";
    private static final String CLEANUP_SCRIPT = "/usr/local/sbin/recovery/cleanup_script.sh";
    /**
     * Milliseconds to wait for each line; 30000 ms matches the 30-second message below.
     */
    private static final int timeOut = 30000;
    /**
     * Set only when run times out; decides in the Consumer whether a read error is rethrown or
     * merely reported.
     */
    private boolean stageFail = false;
    /**
     * Process id taken from a "pid is" line and handed to the cleanup script; null if no such line
     * was seen.
     */
    private String pid = null;
    /**
     * Marker matched by reference with ==, so it differs from every real line by identity, not by
     * content.
     */
    private static final String EOF = new String();
    /**
     * A zero-capacity hand-off: the Consumer's put waits until run takes the line.
     */
    private final SynchronousQueue<String> pipe = new SynchronousQueue<String> ();
    INovacomStream stream;

    public DataRestoreStage(INovacomDevice device) {   
        super(device);
    }
    public void run() throws IOException, NovacomException
    {
        IStageProgressReporter reporter = getProgressHandler();
        jobId = reporter.startJob(RUNNER_NAME, 100);

        // If the restore script is absent the job ends at once and run returns without error.
        if (!device.checkFile(DATA_RESTORE)) 
        {
            reporter.commentOnJob(jobId, "No recovery utilities for this device.. not restoring data");
            reporter.endJob(jobId);
            return;
        }
        reporter.commentOnJob(jobId, "restoring migrated data stage");
        // run the "RESTORE" program; read stdout and stderr and set the statuses.   
        stream = device.runProgram(DATA_RESTORE, new String[0]);

        stream.flush();
        try { 
            Thread t = new Consumer();
            t.start();
            while(true)
            {  
                // null here means nothing arrived for timeOut milliseconds.
                String line = pipe.poll(timeOut, TimeUnit.MILLISECONDS);
                if(line == EOF)
                {
                    break; 
                }

                if (line == null) {
                    reporter.commentOnJob(jobId, "no status updates within the 30sec window, closing stream and exiting stage!!");
                    // Interrupting stops the Consumer at its next loop check or blocked put, since
                    // run no longer takes lines.
                    t.interrupt();
                    stageFail = true;
                    break;
                }
                if(line.contains("pid is"))
                {
                    // Example: "pid is 77" splits on single spaces into "pid", "is", "77", so
                    // index 2 yields "77".
                    String[] vars = line.split(" ");
                    pid = vars[2];
                } 
                reporter.commentOnJob(jobId, line);
            }
        } 
        catch(InterruptedException ie)
        {
            throw new IOException(ie.getMessage());
        }
        stream.flush();
        if (stageFail == true)
        {
            // The return code is skipped on timeout; cleanup uses the last pid seen.
            killProcessAndCleanup(pid);
            reporter.commentOnJob(jobId, "stageFail true");
        }
        else
        {
            int retCode = stream.waitForReturnCode();
            if (retCode == 0)
            {
                reporter.commentOnJob(jobId, "DataRestoreStage stage completed sucessfully!");
            }
            else if (retCode == 1)
            {
                // Code 1 is only reported and the stage still ends normally.
                String msg = "WARNING:: Issue with DataRestoreStage stage. ReturnCode is: " + retCode;
                reporter.commentOnJob(jobId, msg);
            }
            else if (retCode == 2)
            {
                String msg = "WARNING:: Issue with DataRestoreStage stage. ReturnCode is: " + retCode;
                reporter.commentOnJob(jobId, msg);
                // The stream is closed here because the throw bypasses the close at the end of
                // run.
                stream.close();
                throw new NovacomException(-1, "MIGRATION ERROR: device cannot be recovered by DataRestoreStage");
            }
            else if (retCode == 3)
            {
                String msg = "WARNING:: Issue with DataRestoreStage stage. ReturnCode is: " + retCode;
                reporter.commentOnJob(jobId, msg);
                stream.close();
                throw new NovacomException(-1, "MIGRATION ERROR: device cannot be recovered by DataRestoreStage");
            }
        }
        // Also reached for return codes outside 0 to 3, which match no branch.
        stream.close();
        reporter.commentOnJob(jobId, "Done with DataRestoreStage stage");
        reporter.endJob(jobId);
    } 
    public String toString() {
        return RUNNER_NAME;
    }

    /**
     * Reads on a separate daemon thread so that run can detect 30 seconds of silence.
     */
    private class Consumer extends Thread {
        Consumer() {
                setDaemon(true);
        }

        @Override
        public void run() {
            IStageProgressReporter reporter = getProgressHandler();
            while(!Thread.interrupted()) {
               String line = null;
               try
               {
                  line = stream.readLine();

               } catch (IOException ex) {
                    // Before a timeout a read error becomes a RuntimeException that ends this
                    // thread, and run later times out. After a timeout it is reported, line stays
                    // null, and EOF is queued.
                    if(!stageFail)
                    {
                        throw new RuntimeException(ex);
                    }
                    else
                    {
                        reporter.commentOnJob(jobId, "Swallowing the readline IOexception when time has expired!!");
                    }
                }
                try 
                {
                    // Null or empty lines both mean end of output.
                    if(line != null && line.length() != 0) 
                    {
                        pipe.put(line);
                    } 
                    else
                    {
                        pipe.put(EOF);                         
                        break;
                    }
                } 
                catch(InterruptedException ex)
                {
                    // An interrupt from run ends the thread without sending EOF.
                    return;
                }
            }
        }
    }

    /**
     * Starts the cleanup script with pid as its only argument and copies its output to the job
     * until a null or empty line. Failures are swallowed so that run can still finish the job.
     */
    private void killProcessAndCleanup(String pid)
    {
        IStageProgressReporter reporter = getProgressHandler();
        String line = "";
        INovacomStream stream = null;
        try
        {
            stream = device.runProgram(CLEANUP_SCRIPT, new String[]{pid});
            stream.flush();
            line = stream.readLine();

            while(line != null && line.compareTo("") != 0)
            {
                reporter.commentOnJob(jobId, line);
                line = stream.readLine();
            }
            stream.flush();
            stream.close();
        }
        catch(IOException e){}
        catch(NovacomException e){}
    }
}
