/*
 * Runs the device's data-save script and relays its output into this stage's progress job. run
 * starts the script, and a daemon Consumer thread feeds its lines one at a time through a
 * SynchronousQueue back to run. run reports each line, keeps the process id, and stops on an end
 * marker or after 30 seconds of silence. On silence it runs the cleanup script with that id.
 * Otherwise a return code of 0 is passed on to the flasher, 1 is reported, and 2 or 3 throw a
 * NovacomException. The stream and stageFail are shared by both threads.
 */
package com.belraria.nova.installer.core.stages;

import com.belraria.nova.installer.core.FlasherThread;
import com.belraria.nova.installer.core.IStageProgressReporter;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class DataSaveStage extends BaseStage
{
    private static final String RUNNER_NAME = "DataSaveStage";
    private static final String DATA_SAVE = "/usr/local/sbin/recovery/data_save.sh";
    private static final String CLEANUP_SCRIPT = "/usr/local/sbin/recovery/cleanup_script.sh";
    /**
     * Wait per line in milliseconds; 30000 ms is the 30-second window in the timeout message.
     */
    private static final int timeOut = 30000;
    /**
     * Becomes true only on timeout; the Consumer checks it when a read fails.
     */
    private boolean stageFail = false;
    /**
     * Filled from a "pid is" line and used as the cleanup script's argument; null if none came.
     */
    private String pid = null;
    /**
     * Compared with ==, so it is recognised by identity and never confused with a line read from
     * the stream.
     */
    private static final String EOF = new String();
    /**
     * Hand-off with no buffer: each put blocks until run polls.
     */
    private final SynchronousQueue<String> pipe = new SynchronousQueue<String> ();
    INovacomStream stream;
    private FlasherThread flasher;

    public DataSaveStage(INovacomDevice device)
    {   
        super(device);
    }
    public void run() throws IOException, NovacomException
    {
        IStageProgressReporter reporter = getProgressHandler();
        jobId = reporter.startJob(RUNNER_NAME, 100);

        // A device without the save script gets an ended job and a normal return.
        if (!device.checkFile(DATA_SAVE)) 
        {
            reporter.commentOnJob(jobId, "No recovery utilities for this device.. not saving data");
            reporter.endJob(jobId);
            return;
        }
        reporter.commentOnJob(jobId, "starting save data stage");

        // run the save program; read stdout and stderr and set the statuses.
        stream = device.runProgram(DATA_SAVE, new String[0]);

        stream.flush();
        try { 
            Thread t = new Consumer();
            t.start();
            while(true)
            {  
                // A null result means timeOut elapsed with no line.
                String line = pipe.poll(timeOut, TimeUnit.MILLISECONDS);
                if(line == EOF)
                {
                    break; 
                }
                
                if (line == null) {
                    reporter.commentOnJob(jobId, "no status updates within the 30sec window, closing stream and exiting stage!!");
                    // The Consumer is interrupted so it stops at its next loop check or when its
                    // blocked put is interrupted.
                    t.interrupt();
                    stageFail = true;
                    break;
                }
                if(line.contains("pid is"))
                {
                    // Example: "pid is 305" gives tokens "pid", "is", "305"; index 2 is "305".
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
            // No return code is awaited here; cleanup runs with whatever pid was recorded.
            killProcessAndCleanup(pid);
            reporter.commentOnJob(jobId, "stageFail true");
        }
        else
        {
            int retCode = stream.waitForReturnCode();
            if (retCode == 0)
            {
                // Requires setFlasher to have been called before run.
                flasher.retCodeFromDataSaveStage(true);
                reporter.commentOnJob(jobId, "DataSaveStage stage completed sucessfully!");
            }
            else if (retCode == 1)
            {
                String msg = "WARNING:: Issue with DataSaveStage stage. ReturnCode is: " + retCode;
                reporter.commentOnJob(jobId, msg);
            }
            else if (retCode == 2)
            {
                String msg = "WARNING:: Issue with DataSaveStage stage. ReturnCode is: " + retCode;
                reporter.commentOnJob(jobId, msg);
                // Closed before throwing, since the throw skips the close at the end of run.
                stream.close();
                throw new NovacomException(-1, "MIGRATION ERROR: device cannot be recovered by DataSaveStage");
            }
            else if (retCode == 3)
            {
                String msg = "WARNING:: Issue with DataSaveStage stage. ReturnCode is: " + retCode;
                reporter.commentOnJob(jobId, msg);
                stream.close();
                throw new NovacomException(-1, "MIGRATION ERROR: device cannot be recovered by DataSaveStage");
            }

        }
        // Also reached for codes outside 0 to 3, which take no branch.
        stream.close();
        reporter.commentOnJob(jobId, "Done with DataSaveStage stage");
        reporter.endJob(jobId);
    } 
    /**
     * Must precede any run that reaches return code 0.
     */
    public void setFlasher(FlasherThread ft)
    {
            flasher = ft;
    }
    public String toString() {
        return RUNNER_NAME;
    }
    /**
     * A daemon reader thread, so that run can give up after 30 seconds without a line.
     */
    private class Consumer extends Thread {
        Consumer() {
                setDaemon(true);
        }

        public void run() {
            IStageProgressReporter reporter = getProgressHandler();
            while(!Thread.interrupted()) {
               String line = null;
               try
               {
                  line = stream.readLine();

               } catch (IOException ex) {
                    // A read error before timeout ends this thread with a RuntimeException, and
                    // run then times out; after timeout it is only reported, line stays null, and
                    // EOF is queued.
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
                    // Both an empty line and end of stream end reading.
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
                    // Reached when run interrupts after a timeout; no EOF is sent.
                    return;
                }
            }
        }
    }

    /**
     * Runs the cleanup script with pid as its single argument and copies its output until a null
     * or empty line. Errors are swallowed so that run still ends the job.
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
