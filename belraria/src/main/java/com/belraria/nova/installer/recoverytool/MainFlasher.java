/*
 * Prepares and starts a device flash. The constructor starts device discovery and waits up to five
 * seconds for the discovery callback to set the device. configureFlasherThread then finds the base
 * and customization payloads, either beside the jar or inside it, decodes the approval values from
 * the config, and builds a FlasherThread with its options set. runFlasherThread runs that
 * FlasherThread on a new thread. The calls must come in that order: before configuration succeeds,
 * getFlasherThread returns null and runFlasherThread throws.
 */
package com.belraria.nova.installer.recoverytool;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.belraria.nova.installer.core.FlasherThread;
import com.belraria.nova.installer.core.IFlasherLogger;
import com.belraria.nova.installer.core.TarInJarInstallerModel;
import com.belraria.nova.installer.core.TarfileInstallerModel;
import com.belraria.nova.installer.core.TarredInstallerModel;
import com.belraria.nova.installer.recoverytool.runner.DeviceDiscoveryRunner;
import com.belraria.nova.installer.recoverytool.runner.RunnerCallback;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class MainFlasher implements RunnerCallback {

    // wait up to 5 seconds for a device to appear
    static final int RUNNER_ID_DEVICE_DISCOVERY   = 1;
    static final int NUM_SECONDS_WAIT_DEVICE      = 5;

    private FlasherThread flashRunner = null;
    private Logger logger = null;
    /**
     * Written on the discovery runner's thread in runnerFinished and read here in the constructor
     * and in configureFlasherThread.
     */
    private volatile INovacomDevice device =  null;
    DeviceDiscoveryRunner deviceDiscoveryRunner;
    IFlasherLogger  flashEventHandler;


    public MainFlasher(IFlasherLogger theHandler) {
        this.flashEventHandler = theHandler;

        logger = Logger.getLogger(RecoveryTool.LOGGER);
        logger.info("+++++MainFlasher");
        deviceDiscoveryRunner = new DeviceDiscoveryRunner(this,
                  RUNNER_ID_DEVICE_DISCOVERY);
        // The runner's 5000 ms timeout matches the polling below, which allows at most five
        // one-second sleeps.
        deviceDiscoveryRunner.setTimeout(5000L);
        deviceDiscoveryRunner.start();
        // Polls once a second and stops early as soon as a device is seen. If none arrives within
        // about five seconds, device stays null and configureFlasherThread later returns -1. An
        // interrupt only cuts the wait short.
        int count = 0;
        try { 
            // device is written from the discovery runner's callback; it is volatile, so this
            // loop sees that write.
            while (null == device && count < NUM_SECONDS_WAIT_DEVICE) {
                Thread.sleep(1000);
                count++;
            }
        } catch (InterruptedException ine) {
            logger.info("warning - did not wait for device as expected");
        }
    }

    /**
     * Configure a flasher thread
     *
     * @throws FileNotFoundException, IOException
     */

    public int configureFlasherThread()
        throws FileNotFoundException, IOException {
        // Returns before any FlasherThread is built, so flashRunner stays null and
        // runFlasherThread will throw.
        if (null == device) {
            logger.severe("cannot configure flasher, no device found");
            return -1;
        }
        logger.info("Start time "+System.currentTimeMillis());

        logger.info("looking for /resources/"+
                    ConfigFileMgr.getInstance().getBaseBuildFilename());
        // Checks whether the base payload is inside the jar. The stream is closed at once, and
        // only whether it was null is used later to choose the in-jar branch.
        InputStream inStream = this.getClass().getResourceAsStream(
                                       "/resources/"+
                                       ConfigFileMgr.getInstance().
                                                     getBaseBuildFilename());
        if (inStream != null) {
            inStream.close();
        }

        String baseFullPathAndName=null;
        String custFullPathAndName=null;
        String prevBaseFullPathAndName = null;
        String prevCustFullPathAndName = null;
        // The approval values are Base64 text of a gzipped tar archive and are decoded below; a
        // null value skips its decoding.
        String sri = ConfigFileMgr.getInstance().getApprovalReleaseHash();
        String carrier = ConfigFileMgr.getInstance().getApprovalCharlieHash();
        String model = ConfigFileMgr.getInstance().getApprovalMikeHash();
        String deviceType = ConfigFileMgr.getInstance().getDeviceType();
        String carrierList = null;
        String modelList = null;
        String buildNumber = ConfigFileMgr.getInstance().getBuildNumber();
        String prodFile = ConfigFileMgr.getInstance().getApprovalBuildName();
         
        TarredInstallerModel baseModel = null;
        TarredInstallerModel custModel = null;
        TarredInstallerModel prevBaseModel=null;
        TarredInstallerModel prevCustModel=null;
        String baseBuildFileName = ConfigFileMgr.getInstance().getBaseBuildFilename();
        String custBuildFileName = ConfigFileMgr.getInstance().getCustomizationFileName();
        String prevBaseBuildFileName = ConfigFileMgr.getInstance().getPrevBaseBuildFilename();
        String prevCustBuildFileName = ConfigFileMgr.getInstance().getPrevCustomizationFileName();

        // Locate the jar (or class directory) this class was loaded from
        URL dir = getClass().getProtectionDomain().getCodeSource().getLocation();
        logger.info(this.getClass().getName() + " is loaded from: " + dir);
        File jarFile = new File(URI.create(dir.toString()));
        logger.info("jarFile path is: " + jarFile);
        // Only a warning: the payload paths below still use the parent of the class directory.
        if (jarFile.isDirectory()) { // running from a class directory
            logger.warning("not running from jar");
        }
        //Create the absolute paths
        baseFullPathAndName = jarFile.getParent()+"/"+baseBuildFileName;
        custFullPathAndName = jarFile.getParent()+"/"+custBuildFileName;
        logger.info("full path of the baseBuild file outside jar is: " + baseFullPathAndName);
        logger.info("full path of the customizationBuild file outside jar is: " + custFullPathAndName);
        // Both files must exist beside the jar for this branch. It loads no earlier payloads, so
        // setPrevBaseAndCust is skipped when the payloads come from outside the jar.
        if (new File(baseFullPathAndName).exists() && new File(custFullPathAndName).exists()) {
            //The tar files exist outside the jar file in a build directory
            logger.info("Loading the base tar from outside the jar with path: "+baseFullPathAndName);
            logger.info("Loading the customization tar from outside the jar with path: "+custFullPathAndName);
            baseModel = new TarfileInstallerModel(new File(baseFullPathAndName)); 
            custModel = new TarfileInstallerModel(new File(custFullPathAndName));
            logger.info("no issues loading baseModel or custModel Tarfiles outside the jar");
        }   
        //Check if the payload does not exist in the directory outside the jar
        //then try loading the payloads from the jar file
        else if(inStream != null)  { 
            // In the jar, the base payload is required, while the customization payload and the
            // two earlier payloads are optional; a null or empty name skips that model.
            logger.info("found resource in jar");
            //Load the base tar file
            baseFullPathAndName = "/resources/"+baseBuildFileName;
            baseModel = new TarInJarInstallerModel(baseFullPathAndName);
            logger.info("Base build file found inside jar and loaded sucessfully");
            //Load the cust tar file
            if (custBuildFileName != null && custBuildFileName.length() >0) {
                custFullPathAndName= "/resources/"+custBuildFileName;
                custModel = new TarInJarInstallerModel(custFullPathAndName);
                logger.info("Customization build file found inside jar and loaded sucessfully");
            }
            else {
                custModel=null;
            }
            
            if(prevBaseBuildFileName != null && prevBaseBuildFileName.length()>0) {
                prevBaseFullPathAndName = "/resources/"+prevBaseBuildFileName;
                prevBaseModel = new TarInJarInstallerModel(prevBaseFullPathAndName);
            }
            if(prevCustBuildFileName != null && prevCustBuildFileName.length()>0) {
                prevCustFullPathAndName = "/resources/"+prevCustBuildFileName;
                prevCustModel = new TarInJarInstallerModel(prevCustFullPathAndName);
            }
        } else if (inStream==null || (!new File(baseFullPathAndName).exists() || !new File(custFullPathAndName).exists())) {
            // Reached only when neither branch found the payloads, so no FlasherThread is built.
            logger.warning("Could not find base and customization tar files inside or next to the jar file");
            throw new FileNotFoundException("Failed to find base/customization build files");
            
        }

        // Decodes in three steps, Base64 then gzip then tar, and replaces sri with the name of the
        // first tar entry. If decoding gives null, sri becomes null; if the archive has no entry,
        // sri keeps the encoded text.
        if( null != sri ) {
            byte bits[]=Base64.decode(sri.getBytes("US-ASCII"));
            if( null != bits ) { 
                TarInputStream ts = new TarInputStream(
                        new GZIPInputStream(
                        new ByteArrayInputStream(bits)));
                TarEntry te = ts.getNextEntry();
                if( null != te ) {
                    sri = te.getName();
                }
            } else {
                sri = null;
            }
        }
        // Decoded the same way as sri, giving the name of the first tar entry or null.
        if( null != prodFile ) {
            byte bits[]=Base64.decode(prodFile.getBytes("US-ASCII"));
            if( null != bits ) {
                TarInputStream ts = new TarInputStream(
                        new GZIPInputStream(
                        new ByteArrayInputStream(bits)));
                TarEntry te = ts.getNextEntry();
                if( null != te ) {
                    prodFile = te.getName();
                }
            } else {
                prodFile = null;
            }
        }

        // Built at this point so that the carrier and model lists decoded below can be stored on
        // it.
        flashRunner = new FlasherThread(baseModel, custModel);

        // The first entry's name is kept. If it ends in "txt", that entry's contents are read,
        // newlines are removed, and the text is lowercased into the carrier list. For example,
        // contents "Foo,\nBar\n" give "foo,bar".
        if( null != carrier ) {
            byte bits[]=Base64.decode(carrier.getBytes("US-ASCII"));
            if( null != bits ) { 
                TarInputStream ts = new TarInputStream(
                        new GZIPInputStream(
                        new ByteArrayInputStream(bits)));
                TarEntry te = ts.getNextEntry();
                if( null != te ) {
                    carrier = te.getName();
                    if(carrier.endsWith("txt")){
                        carrierList = readInputStreamAsString(ts);
                        carrierList = carrierList.replaceAll("\n", "");
                        flashRunner.setCarrierList(carrierList.toLowerCase());
                    }
                }
            }
        }
        // Decoded the same way as the carrier value, giving the model list when the first entry is
        // a txt file.
        if( null != model ) {
            byte bits[]=Base64.decode(model.getBytes("US-ASCII"));
            if( null != bits ) { 
                TarInputStream ts = new TarInputStream(
                        new GZIPInputStream(
                        new ByteArrayInputStream(bits)));
                TarEntry te = ts.getNextEntry();
                if( null != te ) {
                    model = te.getName();
                    if(model.endsWith("txt")){
                        modelList = readInputStreamAsString(ts);
                        modelList = modelList.replaceAll("\n", "");
                        flashRunner.setModelList(modelList.toLowerCase());
                    }
                }
            }
        }

        // The device type is stored in lower case.
        flashRunner.setDeviceType(deviceType.toLowerCase());

        flashRunner.setDomName(sri);
        flashRunner.setProdFile(prodFile);
        // The update-site address is set only when both the decoded sri and SoftwareUpdateSite are
        // present; the placeholder token in the template text is replaced by the decoded sri.
        if (null != sri && null !=
            ConfigFileMgr.getInstance().getSoftwareUpdateSite()) {
            StringBuilder url = new StringBuilder("https://");
            url.append("mypretty@golum.");
            url.append("vendor.example/location-dir/getdomain/");
            flashRunner.setSoftwareUpdateSite(
                    ConfigFileMgr.getInstance().getSoftwareUpdateSite(),
                    url.toString().replace("mypretty@golum", sri));
        }

        // These options are fixed here and do not depend on the config.
        flashRunner.doVerifyRom(true);

        flashRunner.doForceModemUpdate(
            ConfigFileMgr.getInstance().doForceModemUpdate());

        flashRunner.docheckCloud(ConfigFileMgr.getInstance().doCloudCheck());

        flashRunner.doSaveMsmPartition(true);
        flashRunner.setDevice(device);
        flashRunner.setMainWindow(flashEventHandler);
        flashRunner.doVerifyRfsSize(true);
        flashRunner.setBuildNumber(buildNumber);
        flashRunner.setDelAppDir(true);
        flashRunner.setCheckFlash(false);
        // CmdLineInterface turns these two stages off after this method returns.
        flashRunner.setSaveLogsStage(true);
        flashRunner.setRestoreLogsStage(true);
        flashRunner.setDataMigrationStages(true);
        //Hand the previous payloads to the flasher if both
        //prevBaseModel and prevCustModel are non-null
        if(prevCustModel!=null && prevBaseModel!=null) {
            flashRunner.setPrevBaseAndCust(prevBaseModel, prevCustModel);
        } 

        // Returns 1 when the flasher thread is built and -1 when no device was found; a missing
        // payload throws instead.
        return 1;
    }

    /**
     * Run an already configured flash thread.
     *
     * @return The thread that will be running the flash. (Mostly so
     *         the calling method can join the thread to wait for the
     *         finish)
     */
   public Thread runFlasherThread() throws IOException, NovacomException { 
        // make sure we've configured the flasher thread first
        if (null == flashRunner) {
            // Stops a run when configureFlasherThread has not yet built the FlasherThread.
            logger.severe("flasherThread not initialized, cannot continue");
            throw new NovacomException(-1, "flasherThread not initialized, cannot continue");
        }
        Thread thread = new Thread(flashRunner);
        thread.start();
        return thread;
    }

    public FlasherThread getFlasherThread() {
        return flashRunner;
    }


    /**
     * Reads one byte at a time through a buffer until -1, then turns the bytes into text with the
     * platform's default charset. The stream is not closed.
     */
    public static String readInputStreamAsString(InputStream in) 
        throws IOException {

        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = bis.read();
        while(result != -1) {
            byte b = (byte)result;
            buf.write(b);
            result = bis.read();
        }        
         return buf.toString();
    }

    /**
     * No runner sends updates that need handling, so every update is ignored.
     */
    public void runnerHasUpdate(int runnerId, Object status) {
        switch(runnerId) {
            default:
                break;
        }
    }

    public void runnerFinished(int runnerId) {
        switch (runnerId) {
            case RUNNER_ID_DEVICE_DISCOVERY:
                logger.info("device runner done");
                // Stores the discovery result in the volatile field, which ends the constructor's
                // polling loop; the result may be null if no device was found.
                device =  deviceDiscoveryRunner.getResult();
                break;
            default:
                break;
        }
    }
}
