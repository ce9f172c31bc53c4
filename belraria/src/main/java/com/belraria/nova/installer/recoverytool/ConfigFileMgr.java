/*
 * Loads the tool's settings once into a singleton: the properties come from a classpath resource
 * or, failing that, from a file beside the jar, and are copied into fields that the getters
 * return. Some optional strings are turned from empty into null, and the version fields fall back
 * to placeholder text. If loading fails, the error is only logged and the fields keep their
 * initial values, such as null build names, a forced modem update and no cloud check.
 */
package com.belraria.nova.installer.recoverytool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigFileMgr {

    /**
     * Uses the shared logger name, so once RecoveryTool.initLogger attaches its file handler,
     * these messages go to the log file too.
     */
    private static final Logger logger = Logger.getLogger(RecoveryTool.LOGGER);

    /**
     * Static and shared; it is filled by loadConfiguration when the singleton is built, and load
     * adds to whatever keys it already holds.
     */
    static Properties configProperties = new Properties();
    private String baseBuild = null;
    private String customizationBuild = null;
    private String prevBaseBuild = null;
    private String prevCustomizationBuild = null;
    private String softwareUpdateSite = null;
    /**
     * Stays true unless the ForceModemUpdate key is present.
     */
    private Boolean doForceModemUpdate = true;
    private String phoenixRecoveryToolBuildVersion = null;
    private String phoenixRecoveryToolBuildTime = null;
    private String phoenixROMBuildVersion = null;
    private String approvalReleaseHash = null;
    private String approvalCharlieHash = null;
    private String approvalMikeHash = null;
    private String deviceType = null;
    private String approvalBuildName = null;
    private Boolean checkCloudApi = false;

    /**
     * Built eagerly, so the config file is read as soon as this class is first used, for example
     * by the first getInstance call from MainFlasher.
     */
    private static final ConfigFileMgr instance = new ConfigFileMgr();

    public static ConfigFileMgr getInstance() {
        return instance;
    }

    private ConfigFileMgr() {
        try {
            loadConfiguration();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING,"", e);
        }
    }

    public String getBaseBuildFilename() { return baseBuild; }
    public String getPrevBaseBuildFilename() { return prevBaseBuild; }
    public String getCustomizationFileName() { return customizationBuild; }
    public String getPrevCustomizationFileName() { return prevCustomizationBuild; }
    public String getSoftwareUpdateSite() { return softwareUpdateSite; }
    /**
     * Joins the tool version, the ROM version and the build time as "tool.rom time". If the
     * customization name is non-empty and does not start with "wr", the text before its first dot,
     * with its first letter in upper case, is put in front. For example, "foo.tar" with tool 12,
     * ROM 345 and time T gives "Foo.12.345 T".
     */
    public String getPhoenixBuildVersion() {
        String buildVersion = phoenixRecoveryToolBuildVersion + "."
            + phoenixROMBuildVersion + " " + phoenixRecoveryToolBuildTime;
        if (null != customizationBuild &&
                0 != customizationBuild.length() &&
                !customizationBuild.startsWith("wr")) {
            String carrier =  customizationBuild.trim().split("\\.")[0];
            buildVersion = Character.toUpperCase(carrier.charAt(0)) +
                           carrier.substring(1) +
                           "." +
                           buildVersion;
        }
        return buildVersion;
    }
    public String getApprovalReleaseHash() { return approvalReleaseHash; }
    public String getApprovalCharlieHash() { return approvalCharlieHash; }
    public String getApprovalMikeHash() { return approvalMikeHash; }
    public String getDeviceType() { return deviceType; }
    public String getBuildNumber() { return phoenixROMBuildVersion; }
    public String getApprovalBuildName() { return approvalBuildName; }
    public Boolean doForceModemUpdate() { return doForceModemUpdate; }
    public Boolean doCloudCheck() { return checkCloudApi; }

    /**
     * Looks first for /resources/recoverytool.config on the classpath and, if it is missing, for
     * the same path under the folder that holds the jar. For example, a jar at /opt/tool/rt.jar
     * gives /opt/tool/resources/recoverytool.config. When running from a class directory with no
     * resource, it throws FileNotFoundException, which the constructor catches and logs.
     */
    void loadConfiguration() throws FileNotFoundException, IOException {
        String configFileName = "/resources/recoverytool.config";
        InputStream inStream = ConfigFileMgr.class.getResourceAsStream(configFileName);
        if (inStream != null) { // config found on the classpath
            configProperties.load(inStream);
            inStream.close();
        } else {
            URL homeFolder = ConfigFileMgr.class.getProtectionDomain().getCodeSource().getLocation();
            // URI.create turns the code-source URL into a file path, so escaped characters such as
            // %20 become real path characters.
            File jarFile = new File(URI.create(homeFolder.toString()));
            if (jarFile.isDirectory()) { // running from a class directory
                logger.warning("not running from jar");
                throw new FileNotFoundException("Failed To Load Config File");
            } 
            File configFile = new File(jarFile.getParent()+configFileName);
            FileInputStream fileInStream = new FileInputStream(configFile);
            configProperties.load(fileInStream);
            fileInStream.close();
        }

        this.baseBuild = configProperties.getProperty("BaseBuild");
        this.customizationBuild = configProperties.getProperty("CustomizationBuild");
        logger.info("baseBuild "+this.baseBuild);
        logger.info("customizationBuild "+this.customizationBuild);
        this.prevBaseBuild = configProperties.getProperty("PrevPayloadBaseBuild");
        this.prevCustomizationBuild = configProperties.getProperty("PrevPayloadCustomizationBuild");
        logger.info("prevBaseBuild "+this.prevBaseBuild);
        logger.info("prevCustomizationBuild "+this.prevCustomizationBuild);
        this.softwareUpdateSite= configProperties.getProperty("SoftwareUpdateSite");
        // Empty values become null, so callers such as MainFlasher only need a null check to know
        // that a setting is absent.
        if (null == softwareUpdateSite || 0 == softwareUpdateSite.length())
            softwareUpdateSite = null;
        this.approvalReleaseHash = configProperties.getProperty("ApprovalReleaseHash");
        if (null == approvalReleaseHash || 0 == approvalReleaseHash.length())
            approvalReleaseHash = null;
        this.approvalCharlieHash = configProperties.getProperty("ApprovalCharlieHash");
        if (null == approvalCharlieHash || 0 == approvalCharlieHash.length())
            approvalCharlieHash = null;
        this.approvalMikeHash  = configProperties.getProperty("ApprovalMikeHash");
        if (null == approvalMikeHash || 0 == approvalMikeHash.length())
            approvalMikeHash = null;
        this.deviceType  = configProperties.getProperty("DeviceType");
        if (null == deviceType || 0 == deviceType.length())
            deviceType = null;
        this.approvalBuildName = configProperties.getProperty("ApprovalBuildName");
        if (null == approvalBuildName || 0 == approvalBuildName.length())
            approvalBuildName = null;
        
        // Boolean.valueOf gives true only for "true" in any case; any other value present gives
        // false, and an absent key keeps the field's default.
        if (null != configProperties.getProperty("ForceModemUpdate"))
            this.doForceModemUpdate  = Boolean.valueOf(configProperties.getProperty("ForceModemUpdate"));

        if (null != configProperties.getProperty("ApprovalCC"))
            this.checkCloudApi  = Boolean.valueOf(configProperties.getProperty("ApprovalCC"));

        // Placeholder text is used so that getPhoenixBuildVersion never shows an empty part.
        this.phoenixRecoveryToolBuildVersion =  configProperties.getProperty("RecoveryToolBuildNumber");
        if (null == phoenixRecoveryToolBuildVersion || 0 ==  phoenixRecoveryToolBuildVersion.length()) 
            phoenixRecoveryToolBuildVersion = "Custom";
        this.phoenixROMBuildVersion =  configProperties.getProperty("RomBuildNumber");
        if (null == phoenixROMBuildVersion || 0 ==  phoenixROMBuildVersion.length()) 
            phoenixROMBuildVersion = "Unknown";
        this.phoenixRecoveryToolBuildTime =  configProperties.getProperty("RecoveryToolBuildTime");
        if (null == phoenixRecoveryToolBuildTime || 0 ==  phoenixRecoveryToolBuildTime.length()) 
            phoenixRecoveryToolBuildTime = "Unknown";

        // Logs every key in the file, including keys that no field reads.
        for (Enumeration<?> e = ConfigFileMgr.configProperties.propertyNames();
            e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = ConfigFileMgr.configProperties.getProperty(key);
            logger.info(key+": "+value);
        }
    }



}
