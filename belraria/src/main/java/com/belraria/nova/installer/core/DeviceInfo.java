package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.lang.module.ModuleDescriptor.Version;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects build, customization, modem, touch panel, board and update-server details from a
 * Novacom device. The constructors gather everything at once through refreshValues, and only when
 * the device is connected.
 */
public class DeviceInfo {
    
    private INovacomDevice device;
    private HashMap<String, String> buildInfo;
    private HashMap<String, String> customizationInfo;
    private HashMap<String, String> modemInfo;
    private HashMap<String, String> touchPanelInfo;
    private String deviceName;
    private String serverSoftwareUpdateFile;
    // if true, attempt to evaluate pmmodeminfo package and power cycle the modem
    private Boolean ckPowerCycleModem = false;

    private boolean hasModem = true;

    // the MountUtils instance used to mount the rootfs
    // is tracked here, and used later to clean up
    private MountUtils mountUtils;

    private static final String TMP_ROOTFS = "/tmp_rootfs";

    private static final Logger logger = LoggerUtils.getInstance().getLogger("DeviceInfo");
        
    /**
     * In INSTALLER state the rootfs is mounted at TMP_ROOTFS and files are read under that prefix;
     * in any other state they are read from the live root. If the mount fails, it returns with
     * buildInfo left empty.
     */
    private void gatherPalmBuildInfo() throws IOException, NovacomException {
        INovacomStream out;
        Novacom.DeviceState state = device.getState();
        
        
        
        // attempt to mount rootfs, we will fail if we are not in ramdisk
        // we know we are in installer so we know the rootfs might not be mounted
        String rootFsPrepend = "";
        try {
            if(state == Novacom.DeviceState.INSTALLER) {
                logger.info("verified installer mode");
                mountUtils = new MountUtils(device);
                mountUtils.mount(MountUtils.MountParts.ROOTFS, MountUtils.FsType.EXT3, TMP_ROOTFS);
                rootFsPrepend = TMP_ROOTFS;
            }
        } catch(NovacomException ne) {
            logger.log(Level.WARNING, "failed to mount rootfs from ramdisk, device probably has no root image", ne);
            // assume offline mode
            return;
        }

        try {
            // Only in INSTALLER state is a failed read retried once after one second; in other
            // states the exception propagates.
            out = device.getFile(rootFsPrepend + "/etc/palm-build-info");
        } catch(NovacomException e) {
            // the mount may not have completed yet,
            // wait 1 second and try again.
            if(state == Novacom.DeviceState.INSTALLER) {
                logger.info("mount not complete wait and try 1 more time");
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException i) {
                    // not much to do here but move on
                }
                try {
                    out = device.getFile(rootFsPrepend + "/etc/palm-build-info");
                } catch(NovacomException e2) {
                    // 2nd try failed try unmounting rootfs
                    try {
                        // mountUtils is set here because this branch is reached only in INSTALLER
                        // state after the mount succeeded.
                        mountUtils.umount(MountUtils.MountParts.ROOTFS);
                    } catch(Exception oe) {
                        // ignore
                    }

                    // now 2nd try has failed give up
                    logger.log(Level.WARNING, "", e);
                    return;
                }
            } else {
                throw e;
            }
        }

        String line = out.readLine();
        
        logger.fine(line);

        // Reading stops at the first empty line. Each line must hold '=', or tokens[1] throws. A
        // value containing '=' is cut short: "A=b=c" stores A -> "b".
        while (line.length() > 0) {
            String[] tokens = line.split("=");
            
            
            buildInfo.put(StringUtilities.trim(tokens[0]), StringUtilities.trim(tokens[1]));

            line = out.readLine();
            logger.fine(line);
        }

        out.close();
        
        // A missing customization file is not fatal. customizationInfo then stays empty, and
        // getCarrierName and getCustomizationVariant return null.
        try {
            out = device.getFile(rootFsPrepend + "/etc/palm/palm-customization-info");
            line = out.readLine();
            
            while (line.length() > 0) {
                String[] tokens = line.split("=");
                
                

                logger.config("\"" + StringUtilities.trim(tokens[0]) + "\",\"" + StringUtilities.trim(tokens[1]) + "\"");
                
                customizationInfo.put(StringUtilities.trim(tokens[0]), StringUtilities.trim(tokens[1]));
                
                line = out.readLine();
            }
    
            out.close();
        } catch(NovacomException ne) {
            // this file is not present in ramdisk
            logger.log(Level.WARNING, "palm-customization-info file not found, not expected if in ramdisk");
        } catch(ConnectException ce) {
            logger.log(Level.WARNING, "palm-customization-info file not found, not expected if in ramdisk");

        }

        // unmount the rootfs
        if(state == Novacom.DeviceState.INSTALLER) {
            // The unmount mirrors the mount above, which happens only in INSTALLER state.
            mountUtils.umount(MountUtils.MountParts.ROOTFS);
        }
    }

    /**
     * Picks the first directory listing entry that matches one of four known names. Errors are
     * logged and leave the field unchanged.
     */
    private void gatherServerSoftwareUpdateFile() throws IOException {
        String buff;
        INovacomStream out;

        try {
            out = device.runProgram("/bin/ls", new String[] {"-1 /usr/share/omadm/"});
            
            // The scan ends at end of output, at a blank line, or once a name is found, so the
            // first match in listing order wins. Because the field must be null to scan, a later
            // refreshValues never replaces a found value.
            while (null != (buff = out.readLine()) 
                    && 0 != buff.length()
                    && null == serverSoftwareUpdateFile) {
                buff = buff.trim();
                
                if ("internal".equals(buff)) {
                    serverSoftwareUpdateFile = buff;
                } else 
                if ("beta".equals(buff)) {
                    serverSoftwareUpdateFile = buff;
                } else 
                if ("carrier".equals(buff)) {
                    serverSoftwareUpdateFile = buff;
                } else 
                if ("production".equals(buff)) {
                    serverSoftwareUpdateFile = buff;
                }
            }
        } 
        catch(NovacomException ne) {
            logger.log(Level.WARNING, "file not found", ne);
        } 
        catch(ConnectException ce) {
            logger.log(Level.WARNING, "connection failed", ce);
        }
    }
    
    // power cycles the modem, unless ckPowerCycleModem is set and the installed
    // pmmodeminfo package is new enough, and then reads the modem info
    private void gatherModemInfo() throws IOException, NovacomException {
        INovacomStream out = null;
        
        // The defaults keep these keys present even when the power cycle path returns early below.
        modemInfo.put("FW VERSION", "unknown");
        modemInfo.put("MODEM MODEL", "unknown");
        modemInfo.put("MEID", "unknown");
        
        boolean powerCycleModem = true;

        //  evaluate if package is newer than or equal to 1.0.0-34
        if(ckPowerCycleModem) {
            try {

                StringBuffer cmd = new StringBuffer("#!/bin/sh\n");
                // This prints the third field of the pmmodeminfo line from ipkg list, which the
                // code reads as the package version.
                cmd.append("/usr/bin/ipkg list | /bin/grep -ni pmmodeminfo | /usr/bin/awk '{print $3}'\n");
                cmd.append("\n");
                
                out = device.putFile("/tmp/query_pmmodeminfopkg.sh");
                out.write(cmd.toString().getBytes("US-ASCII"));
                out.closeInput();
                out.closeOutput();
    
                // Waiting for the putFile to finish ensures the script exists before it is run.
                out.waitForReturnCode();
                out.close();
                
                // run the query script
                out = device.runProgram("/bin/sh", new String[] {"-c", "/tmp/query_pmmodeminfopkg.sh"});
                String version = StringUtilities.trim(out.readLine());
                int value = out.waitForReturnCode();
                out.close();
                
                // No output means the package is not installed.
                if(0 == value && version.length() > 0) {
                    final String pkgVersionCutoff = "1.0.0-34";
                    // if the version matches or is newer than $pkgVersionCutoff then do NOT power cycle the modem;
                    // the parts are compared as numbers, so 1.0.0-100 is newer than 1.0.0-34
                    if(Version.parse(version).compareTo(Version.parse(pkgVersionCutoff)) >= 0) {
                        logger.log(Level.INFO, "pmmodeminfo version >= " + pkgVersionCutoff + ", skipping modem power cycle per NOV-117212");
                        powerCycleModem = false;
                    }
                }
            }
            catch(NovacomException ne) {
                // without the version it is safe to continue
                logger.log(Level.WARNING, "could not determine pmmodeminfo version, will power cycle modem if possible");
            }
        }

        if(powerCycleModem) {
            
            try {
                // getFile is used as an existence probe. If pmmodempower is absent, the method
                // returns before querying modem info, so the "unknown" defaults stay and hasModem
                // is unchanged.
                device.getFile("/usr/bin/pmmodempower");
                out = device.runProgram("/usr/bin/pmmodempower", new String[] {"cycle"});
                out.close();
                
                // wait for the modem to power down, and then wait for the modem to power up.
                try {
                    // The ten-second pause covers both power down and power up before the modem is
                    // queried.
                    Thread.sleep(10 * 1000);
                } catch(InterruptedException ie) { }
            } catch(NovacomException ne) {
                // pmmodempower is not available
                logger.log(Level.WARNING, "could not invoke pmmodempower, ok if running rockhopper");
                return;
            }
        }

        try {
            ModemUtilities.getModemInfo(device, modemInfo);

            // the modem info may report that there is no modem
            String modemType;
            // getModemType can return null if neither type key is present.
            if(null != (modemType = this.getModemType())) {
                if(modemType.startsWith("No Modem")) {
                    this.hasModem = false;
                }
            }
            
        } catch(NovacomException ne) {
            // pmmodeminfo is not accessible - this is ok when running on rockhopper
            logger.log(Level.WARNING, "could not invoke PmModemInfo, ok if running rockhopper");
            hasModem = false;
        }
    }
    
    /**
     * Stores the touch panel firmware version under "fwversion". The value stays "error" unless
     * PmTpUpdater or the hidd query succeeds.
     */
    private void gatherTouchPanelInfo() throws IOException, NovacomException {
        
        int value;
        int pmTpUpdValue;
        int hiddValue;
        String returnValue;
        boolean pmTpUpdExists;
        boolean lunasendExists;
        boolean awkExists;
        
        //start by initializing the error code values
        value = -1;
        pmTpUpdValue = -1;
        hiddValue = -1;
        
        // start by assuming there is no touch panel
        String buff;
        returnValue = "error";
        INovacomStream out = null;
        
        // initialize the existence booleans for the pmtpupdate program,
        // the luna-send program, and the awk program 
        pmTpUpdExists = false;
        lunasendExists = false;
        awkExists = false;
        
        //test to see if PMTpUpdater exists
        out = device.runProgram("/usr/bin/test", new String[] {"-e", "/usr/bin/PmTpUpdater"});
        value = out.waitForReturnCode();
        out.close();
        
        //test to see what the return code was as an indication of existance
        if(0 ==  value){
        	pmTpUpdExists = true;
        }
        
        //test to see if luna-send exists
        out = device.runProgram("/usr/bin/test", new String[] {"-e", "/usr/bin/luna-send"});
        value = out.waitForReturnCode();
        out.close();
        
        //test to see what the return code was as an indication of existance
        if(0 ==  value){
        	lunasendExists = true;
        }
        
        //test to see if awk exists
        out = device.runProgram("/usr/bin/test", new String[] {"-e", "/usr/bin/awk"});
        value = out.waitForReturnCode();
        out.close();
        
        //test to see what the return code was as an indication of existance
        if(0 ==  value){
        	awkExists = true;
        }
        
        //If PMTpUpdater exists run it to get the touchpanel firmware version
        if(pmTpUpdExists){
        	try {
        		out = device.runProgram("/usr/bin/PmTpUpdater", new String[] {"-g"});
        		buff = out.readLine();
        		pmTpUpdValue = out.waitForReturnCode();
        		
        		if(0 == pmTpUpdValue) {
        			returnValue = buff;
        		}
        	}
        	catch(IOException ie) {
        		logger.log(Level.INFO, "IOException thrown while attempting to invoke PmTpUpdater");
        	}
        	catch(NovacomException ne) {
        		logger.log(Level.INFO, "NovacomException thrown while attempting to invoke PmTpUpdater");
        	}
        	
        	if(null != out) {
        		out.close();
        	}
        }
        
        //if PmTpUpdater does not exist or for some reason it fails to work
        //query hidd through luna-send instead
        if((0 != pmTpUpdValue) && (lunasendExists) && (awkExists)){
        	try {
        		StringBuffer cmd = new StringBuffer("#!/bin/sh\n");
        		// The Java escapes yield \" in the shell, so luna-send receives {"mode":"get"}.
        		// Both stdout and stderr go to /tmp/hidd.txt for the parse step.
        		cmd.append("/usr/bin/luna-send -n 1 palm://com.belraria.hidd/HidTouchpanel/FirmwareVersion {\\\"mode\\\":\\\"get\\\"} > /tmp/hidd.txt 2>&1\n");
        		cmd.append("\n");
        		
        		out = device.putFile("/tmp/query_hidd.sh");
        		out.write(cmd.toString().getBytes("US-ASCII"));
        		out.closeInput();
        		out.closeOutput();
        		
        		out.waitForReturnCode();
        		out.close();
        		
        		out = device.runProgram("/bin/sh", new String[] {"-c", "/tmp/query_hidd.sh"});
        		hiddValue = out.waitForReturnCode();
        		out.close();

        		if(0 == hiddValue) {
        			// check whether the response is an error by grepping for errorText,
        			// if so the script fails, else the value is parsed out
        			
        			cmd = new StringBuffer("#!/bin/sh\n");
        			// If the response contains errorText, the script exits non-zero and
        			// returnValue stays "error".
        			cmd.append("grep errorText /tmp/hidd.txt\n");
        			cmd.append("if [[ $? -eq 0 ]]; then\n");
        			cmd.append("return -1\n");
        			cmd.append("else\n");
        			// This prints the field after the one matching "value", with quotes and a
        			// leading 0x stripped. For example, "0x1A" becomes 1A.
        			cmd.append("/usr/bin/awk '{ for (i=1; i <= NF; i++) if (match($i, \"value\")) {gsub(/\\\"/, \"\", $(i+1));sub(/0x/, \"\", $(i+1));print $(i+1)}}' /tmp/hidd.txt\n");
        			cmd.append("fi\n");
        			cmd.append("return $?\n");
        			
        			out = device.putFile("/tmp/parse_hidd.sh");
        			out.write(cmd.toString().getBytes("US-ASCII"));
        			out.closeInput();
        			out.closeOutput();
        			
        			out.waitForReturnCode();
        			out.close();
        			
        			out = device.runProgram("/bin/sh", new String[] {"-c", "/tmp/parse_hidd.sh"});
        			buff = out.readLine();
        			hiddValue = out.waitForReturnCode();
        			out.close();
        			
        			if (0 == hiddValue) {
        				returnValue = buff;
        			}
        		}
    		}
    		catch (IOException ie) {
    			logger.log(Level.INFO, "IO exception when querying hidd", ie);
    		}
    		catch (NovacomException ne) {
    			logger.log(Level.INFO, "novacom exception when querying hidd", ne);
    		}
        }
        
        touchPanelInfo.put("fwversion", returnValue);
    }
    
    /**
     * Reads the boardtype entry from the kernel command line. substr($i,11) drops the ten
     * characters of "boardtype=", so "boardtype=xyz" gives "xyz". On failure deviceName keeps its
     * previous value.
     */
    private void gatherDeviceName() throws NovacomException, IOException {
        INovacomStream out;
        
        try {
            final StringBuffer script = new StringBuffer("#!/bin/sh\n");
            script.append("/bin/cat /proc/cmdline | /usr/bin/awk ");
            script.append("'{for(i=1;i<=NF;i++){if($i ~ /boardtype/){print substr($i,11)}}}'");
            script.append("\nexit 0\n");
            
            // copy the script over
            out = device.putFile("/tmp/getboardtype.sh");
            out.write(script.toString().getBytes("US-ASCII"));
            out.closeInput();
            out.closeOutput();
            // wait for the putfile to complete
            out.waitForReturnCode();
            out.close();
            //run the script we just copied
            out = device.runProgram("/bin/sh", new String[] {"-c /tmp/getboardtype.sh"});
            deviceName = StringUtilities.trim(out.readLine());
            out.close();
        }
        catch(NovacomException ne) {
            logger.log(Level.WARNING, "novacom exception", ne);
        } 
        catch(ConnectException ce) {
            logger.log(Level.WARNING, "connection exception", ce);
        }            
    }

    /**
     * This queries the device immediately, and any Novacom or IO failure propagates out of the
     * constructor.
     */
    public DeviceInfo(INovacomDevice device) throws IOException, NovacomException {
        initValues(device);
    }
    // powerCycleModem: check the pmmodeminfo package version before power cycling the modem
    public DeviceInfo(INovacomDevice device, boolean powerCycleModem) throws IOException, NovacomException {
        ckPowerCycleModem = powerCycleModem;
        initValues(device);
    }
    
    private void initValues(INovacomDevice device) throws IOException, NovacomException {
        this.device = device;
        buildInfo = new HashMap<String, String>();
        customizationInfo = new HashMap<String, String>();
        modemInfo = new HashMap<String, String>();
        touchPanelInfo = new HashMap<String, String>();

        // The maps must exist before refreshValues, because every gather method writes into them.
        refreshValues();
    }

    /**
     * Does nothing when the device is not connected. The maps are not cleared, so keys missing
     * from a later read keep their old values.
     */
    public void refreshValues() throws IOException, NovacomException, ConnectException {
        if(device.isConnected()) {
            gatherPalmBuildInfo();
            gatherModemInfo();
            gatherTouchPanelInfo();
            gatherDeviceName();
            gatherServerSoftwareUpdateFile();
        }
    }
    
    public String getDeviceName() throws IOException, NovacomException {
        return deviceName;
    }
    
    /**
     * Returns the same board name as getDeviceName.
     */
    public String getDeviceType() throws IOException, NovacomException {
        return deviceName;
    }
    
    public String getCarrierName() {
        return customizationInfo.get("CUSTOMIZATION");
    }
    
    public String getProductVersion() {
        return buildInfo.get("PRODUCT_VERSION_STRING");
    }
    
    public String getOSVersion() {
        //NOTE: Should this be parsed from the UIBuildNumber ala :  webos-ui-build-13-40-intl-preware-8 ???  
        return "0.9";
    }
    
    public String getBuildName() {
        return buildInfo.get("BUILDNAME");
    }
        
    public String getBuildVersion() {
        return buildInfo.get("BUILDNUMBER");
    }
        
    public String getCustomizationVariant() {
        return customizationInfo.get("CUSTOMIZATION");
    }
    
    public String getCustomizationVersion() {
        return customizationInfo.get("BUILDNUMBER");
    }
    
    public boolean hasAModem(){
        return hasModem;
    }

    public String getTouchPanelFwVersion() {
        return touchPanelInfo.get("fwversion");
    }
    
    public String getModemFwVersion() {
        return modemInfo.get("FW VERSION");
    }
    
    public String getModemType() {
        String ret;
        
        // prefer the hardware radio type, fall back to the modem model
        ret = modemInfo.get("HW RADIO TYPE");
        if (null != ret) {
            return ret;
        }
        else {
            ret = modemInfo.get("MODEM MODEL");
            return ret;
        }
    }

    public String getSwUpdateServerFile() {
        return serverSoftwareUpdateFile;
    }

    /**
     * WORLD and both CDMA types use the MEID and UMTS uses the IMEI. Any other type gives
     * "Unknown", and a missing key gives null.
     */
    public String getModemMeidOrImei() {

        String id = "Unknown";
        String modemType = getModemType();



        if("CDMA".equals(modemType) || "CDMA_SPRINT".equals(modemType)) {
            id = modemInfo.get("MEID");
        } else if("WORLD".equals(modemType)) {
            id = modemInfo.get("MEID");
        } else if("UMTS".equals(modemType)){
            id = modemInfo.get("IMEI");
        }

        return id;
    }

    /**
     * The broadway machine reads a fixed sysfs path. Other machines first look up the 1-wire slave
     * id. An empty id or empty percent throws NovacomException, and non-numeric text throws
     * NumberFormatException.
     */
    public int getBatteryPercentage() throws IOException, NovacomException {
        int percentage = -1;
    	
    	INovacomStream catOut = null;
        // try and get the battery level
    	String machineName = device.getDeviceInfo().getMachineName().toLowerCase();
    	if("broadway".equals(machineName))
    	{
    		catOut = device.runProgram("/bin/cat", new String[] {"/sys/devices/platform/i2c-adapter/i2c-0/0-0031/getpercent"});
    	}
    	else
    	{
            // first get the id of the battery
            catOut = device.runProgram("/bin/cat", new String[] {"/sys/devices/w1_bus_master1/w1_master_slaves"});

            // Only the first listed slave is used.
            String id = catOut.readLine();
            System.out.println("id for battery check is : " + id);

            if (id != null) {
                id = id.trim();
            }
            if (id == null || id.length() <= 0) {
                throw new NovacomException(-1, NovacomException.EXIT_DEVICE_BATTERY,
                        "could not read ID");
            }

            catOut = device.runProgram("/bin/cat", new String[] {"/sys/devices/w1_bus_master1/" + id + "/getpercent"});
    	}
        
        String strPercent = catOut.readLine();
        System.out.println("string returned for percent is : " + strPercent);

        if (strPercent != null && strPercent.length() > 0) {
            strPercent = strPercent.trim();
            percentage = Integer.parseInt(strPercent);
            return percentage;
        } else {
            throw new NovacomException(-1, NovacomException.EXIT_DEVICE_BATTERY,
            "invalid percent reurned");
        }
    }

    public String getBuildNumber() {
        return buildInfo.get("BUILDNUMBER");
    }
    
    /**
     * This takes effect only on the next refreshValues.
     */
    public void setCkPowerCycleModem(boolean setting) {
        ckPowerCycleModem = setting;
    }    
}
