/*
 * Holds the options for one flashing run, both as public fields and as the underlying Properties
 * map they are read from. readConfigFile loads a key=value stream into the map, then copies each
 * known key into its field; a field keeps its current value when its key is absent.
 * writeConfigFile writes the fields back under the same keys, so a written file reads back to the
 * same field values. The SkipCheck fields can also be changed through the set and do methods. The
 * static helpers manage a per-user config directory that holds the motd timestamp file.
 */
package com.belraria.nova.installer.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlashOptions extends Properties {

	/**
	 * Three-way choice for each firmware part: SKIP it, CHECK whether an update is needed, or
	 * FORCE the update.
	 */
	public enum SkipCheck {SKIP, CHECK, FORCE};

	private static final long serialVersionUID = 3832259035964480295L;
	/**
	 * String fields left null are omitted by dumpVars and writeConfigFile, and readConfigFile
	 * replaces a field only when its key is present in the loaded properties.
	 */
	public String host = null;
        public String image = null;
        public String customization = null;
        public String component = null;
        public String imageType = "cust";
        public String custType = null;	
        public String softwareUpdateSite = null;
        public String massStorage = null;
        public String devMode = null;
        public String postFlashScript = null;
        public String deviceId = null; // nduid=
        /**
         * Zero means unset: dumpVars and writeConfigFile both leave rev out when it is 0.
         */
        public int rev = 0;
        public boolean verifyRom = true;
        public boolean saveMsm = true;
        public boolean skipBatteryCheck = false;
        public boolean skipFirstUse = false;
        
        // Default values for firmware upgrades.
        public SkipCheck modemUpdate = SkipCheck.CHECK;
        public SkipCheck firmwareUpdate = SkipCheck.CHECK;
        public SkipCheck touchpanelUpdate = SkipCheck.CHECK;
        public SkipCheck a6Update = SkipCheck.CHECK;

        /**
         * Like rev, a zero margin is left out of the written file, so rereading that file keeps
         * whatever margin the reading object already had.
         */
        public int rootfsMargin = 0;
        
	/**
	 * Static, so it is shared by all instances and by the static helpers; newLogger swaps it for
	 * every instance at once.
	 */
	protected static Logger logger = LoggerUtils.getInstance().getLogger("NDI.Config");
	/**
	 * "ndi" when os.name contains "windows" in any case, since it is lowercased first; otherwise
	 * ".ndi", whose leading dot hides it on Unix-like systems.
	 */
	protected static final String dirName = System.getProperty("os.name").toLowerCase().contains("windows") ? "ndi" : ".ndi"; 

        public FlashOptions()
        {
        }

        /**
         * An IOException while reading is logged rather than thrown, so the object is still built,
         * keeping its defaults for any fields not yet copied.
         */
        public FlashOptions(InputStream fis)
        {
		try {
			readConfigFile(fis);
		} catch (IOException e) {
			logger.severe("Unable to read config file");
		}
        }

        /**
         * The boolean result of readConfigFile is dropped, so a missing or unreadable file leaves
         * the default field values and only logs an error.
         */
        public FlashOptions(File configFile)
        {
                readConfigFile(configFile);
        }
        
        /* Replaces the shared logger with a freshly obtained one. */
        public void newLogger() { logger = LoggerUtils.getInstance().getLogger("NDI.Config"); }
        
        /**
         * The string goes through parseSkipCheck with the current value as fallback, so null or an
         * unrecognized word such as "maybe" leaves the setting unchanged; the other three setters
         * work the same way.
         */
        public void setModemUpdate(String str) {
        	modemUpdate = parseSkipCheck(str, modemUpdate);
        }
        public void setFirmwareUpdate(String str) {
        	firmwareUpdate = parseSkipCheck(str, firmwareUpdate);
        }
        public void setTouchpanelUpdate(String str) {
        	touchpanelUpdate = parseSkipCheck(str, touchpanelUpdate);
        }
        public void setA6Update(String str) {
        	a6Update = parseSkipCheck(str, a6Update);
        }

        /**
         * true sets FORCE; false reverts to CHECK only if the value is still FORCE, so
         * doForceModemUpdate(false) after doSkipModemUpdate(true) keeps SKIP. Each do method below
         * follows this pattern for its own field.
         */
        public void doForceModemUpdate(boolean b) {
        	if (b)
        		modemUpdate = SkipCheck.FORCE;
        	else if (modemUpdate == SkipCheck.FORCE)
        		modemUpdate = SkipCheck.CHECK; }
        /**
         * false only clears SKIP back to CHECK; a FORCE set earlier survives.
         */
        public void doSkipModemUpdate(boolean b) {
        	if (b)
        		modemUpdate = SkipCheck.SKIP;
        	else if (modemUpdate == SkipCheck.SKIP)
        		modemUpdate = SkipCheck.CHECK; }
        public void doForceFirmwareUpdate(boolean b) {
        	if (b)
        		firmwareUpdate = SkipCheck.FORCE;
        	else if (firmwareUpdate == SkipCheck.FORCE)
        		firmwareUpdate = SkipCheck.CHECK; }
        public void doSkipFirmwareUpdate(boolean b) {
        	if (b)
        		firmwareUpdate = SkipCheck.SKIP;
        	else if (firmwareUpdate == SkipCheck.SKIP)
        		firmwareUpdate = SkipCheck.CHECK; }
        public void doForceA6Update(boolean b) {
        	if (b)
        		a6Update = SkipCheck.FORCE;
        	else if (a6Update == SkipCheck.FORCE)
        		a6Update = SkipCheck.CHECK; }
        public void doSkipA6Update(boolean b) {
        	if (b)
        		a6Update = SkipCheck.SKIP;
        	else if (a6Update == SkipCheck.SKIP)
        		a6Update = SkipCheck.CHECK; }
        public void doForceTouchpanelUpdate(boolean b) {
        	if (b)
        		touchpanelUpdate = SkipCheck.FORCE;
        	else if (touchpanelUpdate == SkipCheck.FORCE)
        		touchpanelUpdate = SkipCheck.CHECK; }
        public void doSkipTouchpanelUpdate(boolean b) {
        	if (b)
        		touchpanelUpdate = SkipCheck.SKIP;
        	else if (touchpanelUpdate == SkipCheck.SKIP)
        		touchpanelUpdate = SkipCheck.CHECK; }
        
        /**
         * Returns $HOME/{.ndi|ndi}
         * @return dir, creating if necessary, or null on failure
         */
        public static File ndiConfigDir()
        {
        	// Used to store motd time stamp and prefs.
        	File configDir = new File(System.getProperty("user.home"), dirName);
        	
        	// mkdirs also creates missing parents. If it fails, null is returned, which
        	// getMotdStamp and setMotdStamp treat as failure.
        	if (!configDir.exists()) {
        		if (!configDir.mkdirs()) {
        			logger.warning("Unable to create config dir "+configDir);
        			return null;
        		}
        	} else if (!configDir.isDirectory()) {
    			// A plain file with the same name occupies the path, so null is returned instead
    			// of a path that cannot hold files.
    			logger.warning("Config dir exists, but is not a directory:"+configDir);
    			return null;
    		}
    		return configDir;
        }
        
        /**
         * Get time of last MOTD
         * @return last motd time, or 0
         */
        public static long getMotdStamp()
        {
        	// File.lastModified returns 0 when the motd file does not exist, so "never stamped"
        	// and "no usable directory" both come back as 0.
        	try {
	        	File configDir, motd;
	        	if ((configDir = ndiConfigDir()) == null)
					return 0;
				motd = new File(configDir, "motd");
			    return motd.lastModified(); 
			} catch (Exception e) {
	        	return 0;
	        }
        }
        
        /**
         * Set time of last MOTD
         */
        public static void setMotdStamp()
        {
        	try {
	        	File configDir, motd;
	        	// createNewFile returns false when the file already exists, and only then is its
	        	// modification time set to now. Either way the file's mtime becomes the stamp. A
	        	// warning is logged only when the directory is unavailable or both steps fail, and
	        	// any exception is swallowed.
	        	if ((configDir = ndiConfigDir()) == null || (motd = new File(configDir, "motd")) == null ||
	        			(!motd.createNewFile() && !motd.setLastModified(System.currentTimeMillis())))
					logger.warning("Unable to set motd timestamp");
			} catch (Exception e) {}
			return;
        }
        
        /**
         * Dump variables to logger.
         */
        public void dumpVars(Level lvl)
        {
            // Null strings and a zero rev are skipped, while booleans, SkipCheck values and
            // rootfsMargin are always logged. Keys match the config-file keys except
            // postFlashScript, which the file stores as postflash.
            if(host!=null)
                logger.log(lvl, "host=" + host);

            if(deviceId!=null)
                logger.log(lvl, "nduid=" + deviceId);

            if(image!=null)
                logger.log(lvl, "image=" + image);

            if(customization!=null)
                logger.log(lvl, "custom=" + customization);
            
            if(component!=null)
            	logger.log(lvl, "component=" + component);
            
            if(imageType!=null)
                logger.log(lvl, "type=" + imageType);

            if(custType!=null)
                logger.log(lvl, "cust=" + custType);
        	
            if(rev!=0)
                logger.log(lvl, "rev=" + rev);
            
            if(massStorage!=null)
                logger.log(lvl, "massstorage=" + massStorage);

            if(devMode!=null)
                logger.log(lvl, "devmode=" + devMode);
            
            if(postFlashScript!=null)
                logger.log(lvl, "postFlashScript=" + postFlashScript);

            logger.log(lvl, "skipbatterycheck=" + skipBatteryCheck);
            logger.log(lvl, "modemupdate=" + modemUpdate);
            logger.log(lvl, "firmwareupdate=" + firmwareUpdate);
            logger.log(lvl, "touchpanelupdate=" + touchpanelUpdate);
            logger.log(lvl, "a6update=" + a6Update);

            logger.log(lvl, "savemsm=" + saveMsm);
            logger.log(lvl, "verifyrom=" + verifyRom);
            logger.log(lvl, "skipfirstuse=" + skipFirstUse);
            logger.log(lvl, "rootfsmargin=" + rootfsMargin);
            
            if(softwareUpdateSite!=null)
            	logger.log(lvl, "softwareupdate=" + softwareUpdateSite);

        }

        public boolean readConfigFile(File configFile)
        {
                // A bare name such as "flash.cfg" that is not an existing file is looked up in
                // ndiConfigDir. Any name containing a separator is used exactly as given.
                if(!configFile.isFile() &&
                    configFile.toString().indexOf(File.separator)==-1)
                {
                        // Does not look like a file, and there are no path
                        // separators (/ or \)
			// Try in our config directory
			configFile = new File(ndiConfigDir(), configFile.toString());
                }

                // The stream is closed in the finally block whichever way readConfigFile returns;
                // a failure while closing is ignored.
                InputStream fis = null;
		try {
			fis = new FileInputStream(configFile);
                	return readConfigFile(fis);
		} catch (FileNotFoundException e) {
			logger.severe("Config file "+configFile+" not found");
			return false;
		} catch (IOException e) {
			logger.severe("Unable to read config file "+configFile);
			return false;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {}
		}
        }

        public boolean readConfigFile(InputStream is) throws IOException
        {
		BufferedInputStream fis = new BufferedInputStream(is);
		
		// Properties.load merges into the existing map, so keys from an earlier load stay unless
		// overwritten, and the fields below are refreshed from the combined map.
		load(fis);

		// Each prop call falls back to the field's current value, so a missing key keeps the
		// default or a value the caller set earlier.
		host = propString("host", host);
		image = propString("image", image);
		customization = propString("custom", customization);
		component = propString("component", component);
		imageType = propString("type", imageType);
		custType = propString("cust", custType);
		// A non-numeric rev or rootfsmargin makes Integer.parseInt throw NumberFormatException.
		// That is not an IOException, so it reaches the caller of either readConfigFile or of the
		// InputStream constructor.
		rev = propInt("rev", rev);

		softwareUpdateSite = propString("softwareupdate", softwareUpdateSite);
		massStorage = propString("massstorage", massStorage);
		devMode = propString("devmode", devMode);
		postFlashScript = propString("postflash", postFlashScript);
		deviceId = propString("nduid", deviceId);

                // propBool yields true only for "true" in any letter case; "yes" or "1" read as
                // false.
                saveMsm = propBool("savemsm", saveMsm);
                rootfsMargin = propInt("rootfsmargin", rootfsMargin);
                verifyRom = propBool("verifyrom", verifyRom);
		skipFirstUse = propBool("skipfirstuse", skipFirstUse);
		skipBatteryCheck = propBool("skipbatterycheck", skipBatteryCheck);
		
		// Unrecognized values are logged by propSkipCheck, and the current setting is kept.
		modemUpdate = propSkipCheck("modemupdate", modemUpdate);
		firmwareUpdate = propSkipCheck("firmwareupdate", firmwareUpdate);
		touchpanelUpdate = propSkipCheck("touchpanelupdate", touchpanelUpdate);
		a6Update = propSkipCheck("a6update", a6Update);

		// Reaching here means loading succeeded; failures surface only as exceptions, so this
		// overload never returns false.
		return true;
	}
        
        public void writeConfigFile(File configFile)
        {
        	try {
				// PrintWriter(File) creates the file or truncates an existing one, and throws
				// FileNotFoundException, an IOException, when it cannot be opened.
				PrintWriter ofile = new PrintWriter(configFile);
				writeConfigFile(ofile);
				ofile.close();
			} catch (IOException e) {
				e.printStackTrace();
				logger.severe("Failed to write file "+configFile+": "+e);
			}
        }

        public void writeConfigFile(PrintWriter ofile)
        {
        	// Null or empty strings and zero ints are omitted, so rereading the file leaves those
        	// fields at the reader's values; booleans and SkipCheck values are always written.
        	// From a6update onward, keys come out in alphabetical order.
        	if (host != null && host.length() > 0) {
		    ofile.println("host="+host);
		}
		if (component != null && component.length() > 0) {
		    ofile.println("component="+component);
		}
		if (imageType != null && imageType.length() > 0) {
		    ofile.println("type="+imageType);
		}
		if (custType != null && custType.length() > 0) {
		    ofile.println("cust="+custType);
		}
		if (rev != 0) {
		    ofile.println("rev="+rev);
		}
		if (image != null && image.length() > 0) {
		    ofile.println("image="+image);
		}
		if (customization != null && customization.length() > 0) {
		    ofile.println("custom="+customization);
		}
		// A SkipCheck prints as its enum name, for example "a6update=SKIP", which parseSkipCheck
		// reads back because it matches case-insensitively.
		ofile.println("a6update="+a6Update);
		if (devMode != null && devMode.length() > 0) {
		    ofile.println("devmode="+devMode);
                }
                ofile.println("firmwareupdate="+firmwareUpdate);
		if (massStorage != null && massStorage.length() > 0) {
		    ofile.println("massstorage="+massStorage);
                }
                ofile.println("modemupdate="+modemUpdate);
		if (deviceId != null && deviceId.length() > 0) {
		    ofile.println("nduid="+deviceId);
                }
		if (postFlashScript != null && postFlashScript.length() > 0) {
		    ofile.println("postflash="+postFlashScript);
                }
		if (rootfsMargin != 0) {
		    ofile.println("rootfsmargin="+rootfsMargin);
                }
		ofile.println("savemsm="+saveMsm);
		ofile.println("skipbatterycheck="+skipBatteryCheck);
		ofile.println("skipfirstuse="+skipFirstUse);
		if (softwareUpdateSite != null && softwareUpdateSite.length() > 0) {
		    ofile.println("softwareupdate="+softwareUpdateSite);
                }
		ofile.println("touchpanelupdate="+touchpanelUpdate);
		ofile.println("verifyrom="+verifyRom);
        }

	/**
	 * getProperty returns null for an absent key, which is how each helper tells a missing key
	 * from a real value.
	 */
	public final String propString(String name, String def) {
		String val = getProperty(name);
		return val != null ? val : def;
	}

	public final boolean propBool(String name, boolean def) {
		String val = getProperty(name);
		return val != null ? Boolean.valueOf(val).booleanValue() : def;
	}

	public final int propInt(String name, int def) {
		String val = getProperty(name);
		return val != null ? Integer.parseInt(val) : def;
	}
	
	public final SkipCheck propSkipCheck(String name, SkipCheck dflt) {
		SkipCheck rval;
		String val = getProperty(name);
		if (val == null)
			return dflt;
		// A null fallback makes parseSkipCheck return null for unrecognized text, which triggers
		// the warning below.
		rval = parseSkipCheck(val, null);
		if (rval == null) {
			logger.warning("Property "+name+" value "+val+" not recognized");
			return dflt;
		}
		return rval;
	}
	
	// Matches any value containing "skip", "check" or "force", case-insensitively.
	private final static SkipCheck parseSkipCheck(String arg, SkipCheck dflt) {
		// Checks run in the order skip, check, force, and the first match wins: "skip-check" gives
		// SKIP and "checkforce" gives CHECK.
		if (arg == null)
			return dflt;
		if (arg.toLowerCase().contains("skip"))
			return SkipCheck.SKIP;
		if (arg.toLowerCase().contains("check"))
			return SkipCheck.CHECK;
		if (arg.toLowerCase().contains("force"))
			return SkipCheck.FORCE;
		return dflt;
	}
}
