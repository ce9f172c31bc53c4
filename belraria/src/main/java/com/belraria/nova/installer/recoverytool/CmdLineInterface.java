/*
 * Runs a flash with no user interaction: the constructor builds a MainFlasher, which waits for a
 * device, then configures its flasher thread, overrides some options for command-line use, starts
 * the thread and blocks until it ends. The same object is the IFlasherLogger that the flasher
 * reports to, so log text goes to the logger and a FAILED event ends the process. cmdLineMain
 * parses the flags and chooses the exit status: 1 from usage, 2 on any fatal error and 0
 * otherwise.
 */
package com.belraria.nova.installer.recoverytool;

import com.belraria.nova.installer.core.IFlasherLogger;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CmdLineInterface implements IFlasherLogger  {

    Logger logger;
    /**
     * Set once from the constructor argument; when true it is passed on to the flasher thread
     * before the thread starts.
     */
    private boolean goBackFlag=false;
    
    public CmdLineInterface(boolean goBack) {
        logger = LoggerUtils.getInstance().getLogger("CmdLineInterface");
        goBackFlag=goBack;        
        try {
            MainFlasher mainFlasher = new MainFlasher(this);
            mainFlasher.configureFlasherThread();
            // These setters run after configureFlasherThread, which sets its own defaults such as
            // save and restore logs to true, so the values here replace them. They must also come
            // before runFlasherThread, because the thread reads them once it is running.
            mainFlasher.getFlasherThread().setDeveloperMode("novacom_enable");
            mainFlasher.getFlasherThread().setCheckFlash(false);
            // no saving/restoring of logs in cmdline mode
            mainFlasher.getFlasherThread().setSaveLogsStage(false);
            mainFlasher.getFlasherThread().setRestoreLogsStage(false);
            mainFlasher.getFlasherThread().setCmdLineModeFlag(true);
            if(goBackFlag)
            {
                mainFlasher.getFlasherThread().setGoBackFlag(true);
            }
            mainFlasher.getFlasherThread().setDataMigrationStages(true);
            // ramdisk loading is not used in cmdline mode
            mainFlasher.getFlasherThread().setLoadRamdisk(false);
            // join blocks this constructor until the flash finishes; on a FAILED event
            // postFlashEvent calls System.exit, so join does not return in that case.
            Thread thread = mainFlasher.runFlasherThread();
            thread.join();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            logger.log(Level.WARNING, "", ioe);
            logger.warning("ioexception setting up flash");
            System.err.println("XXX FATAL XXX "+ioe.toString());
            System.exit(2);
        } catch (NovacomException novE) {
            novE.printStackTrace();
            logger.log(Level.WARNING, "", novE);
            logger.warning("novacom exception setting up flash");
            System.err.println("XXX FATAL XXX "+novE.toString());
            System.exit(2);
        } catch (InterruptedException ine) { 
            ine.printStackTrace();
            logger.log(Level.WARNING, "", ine);
            logger.warning("interrupted exception while flashing");
            System.err.println("XXX FATAL XXX "+ine.toString());
            System.exit(2);
        }
    }

    /**
     * Every line the flasher prints goes to the logger at INFO level.
     */
    public void logPrint(String data) { 
        logger.info(data);
    }

    public void logPrintln(String data) { 
        logPrint(data+"\n");
    }

    /**
     * obj must match the event: an Exception for FAILED and an Integer for PERCENT_UPDATE, or the
     * casts throw ClassCastException. Any other event is ignored.
     */
    public void postFlashEvent(IFlasherLogger.FlashEvents event, Object obj) {
        switch (event) {
            case COMPLETED:
                logger.info("Flash End time (Success)"+
                        System.currentTimeMillis());
                break;
            case FAILED:
                Exception e = (Exception) obj;
                logger.log(Level.WARNING, "Flash Failure ", e);
                logger.info("Flash End time (Fail) "+
                        System.currentTimeMillis());
                System.err.println("XXX FATAL XXX "+e.toString());
                // Ends the process with status 2 from the flasher's own thread, so the blocked
                // join and the success message in cmdLineMain are never reached.
                System.exit(2);
                break;
            case PERCENT_UPDATE:
                int percent = ((Integer)obj).intValue();
                logger.log(Level.INFO, "Percent update {0}", percent);
                break;
        }
    }

    /**
     * Exits with status 1, so cmdLineMain never continues past a help request.
     */
    public static void usage() {
        System.out.println("WebOS Dr. CLI mode ");
        System.out.println("Required parameter - ");
        System.out.println(" --auto");
        System.out.println(" --goback");
    
        System.exit(1);
    }

    public static void cmdLineMain(String[] args) {
        boolean auto=false;
        boolean goback=false;

        System.out.println("WebOS Dr CLI mode");
        // No arguments, or a single -h or --help in any case, prints usage and exits.
        if (args.length == 0  ||
                (args.length == 1 && (args[0].equalsIgnoreCase("-h") || 
                                      args[0].equalsIgnoreCase("--help")))) {
            usage();
        }
        // Each argument is trimmed in place and compared ignoring case; unknown arguments are
        // ignored. For example, "--goback" alone leaves auto false, so nothing is flashed and the
        // exit status is still 0.
        for(int i = 0; i < args.length; i++) {
            args[i] = args[i].trim(); // remove surrounding whitespace
            if("--auto".equalsIgnoreCase(args[i]))
            {               
                auto=true;              
            }
            if("--goback".equalsIgnoreCase(args[i]))
            {
                goback=true;
            }   
        }
        if(auto){
        try { 
            
                new CmdLineInterface(goback);
            } catch(Exception e) {
                e.printStackTrace();
                
                
                System.err.println("XXX FATAL XXX "+e.toString());
                System.exit(2);
            }
        System.out.println("Done flashing, device is ready for use");
        }else
        {
            System.out.println("no flashing attempted");
        }
        System.exit(0);
    }
}
