/*
 * Runs one full flash of an attached device on its own thread. run() may first ask a remote
 * service whether the build is allowed, then drives the device into its ramdisk with retries and
 * checks device type, carrier and model tokens against the configured lists. After that it runs a
 * series of stage objects in a fixed order, from data migration and the trenchcoat copy through
 * the firmware, customization and cleanup stages, and finally asks the device to reboot. Every
 * setter must be called before run(), and device and flasherLogger must be set, because run() uses
 * both without checks. Each stage gets this object as its IStageProgressReporter, and the
 * callbacks match stage titles as strings to keep a running percentage. Exceptions raised inside
 * run()'s main try block are posted as a FAILED event and are not rethrown.
 */
package com.belraria.nova.installer.core;

import com.belraria.nova.installer.core.FlashOptions.SkipCheck;
import com.belraria.nova.installer.core.IFlasherLogger.FlashEvents;
import com.belraria.nova.installer.core.stages.A6UpdateStage;
import com.belraria.nova.installer.core.stages.AppFolderDeletionStage;
import com.belraria.nova.installer.core.stages.BonusloadStage;
import com.belraria.nova.installer.core.stages.BypassFirstUseStage;
import com.belraria.nova.installer.core.stages.ChargeBatteryStage;
import com.belraria.nova.installer.core.stages.CustomizationStage;
import com.belraria.nova.installer.core.stages.DataPreCheckStage;
import com.belraria.nova.installer.core.stages.DataRestoreStage;
import com.belraria.nova.installer.core.stages.DataSaveStage;
import com.belraria.nova.installer.core.stages.EnableNovacomUsbByDefaultStage;
import com.belraria.nova.installer.core.stages.FirmwareUpdateStage;
import com.belraria.nova.installer.core.stages.GoIntoUpdateModeStage;
import com.belraria.nova.installer.core.stages.ModemUpdateStage;
import com.belraria.nova.installer.core.stages.RamdiskLoadingStage;
import com.belraria.nova.installer.core.stages.SaveFlashInfoStage;
import com.belraria.nova.installer.core.stages.SaveLogsBeforeFlashStage;
import com.belraria.nova.installer.core.stages.SideloadStage;
import com.belraria.nova.installer.core.stages.SoftwareUpdateSiteStage;
import com.belraria.nova.installer.core.stages.TouchPanelUpdateStage;
import com.belraria.nova.installer.core.stages.TrenchcoatStage;
import com.belraria.nova.installer.core.stages.VerifyRomStage;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom.DeviceState;
import com.belraria.novacom.NovacomException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Stages report back through the IStageProgressReporter methods below; startJob returns the title
 * itself as the job id, so each later callback compares that id with literal title strings.
 */
public class FlasherThread implements Runnable,IStageProgressReporter {
	
	/**
	 * run() can replace this with prevBaseModel when a restore is chosen, so every later stage and
	 * the TrenchcoatModel use the replacement.
	 */
	InstallerModel baseModel = null;			// base model
	/**
	 * Must be non-null when checkToFlash is set, because its DM set token is read without a check;
	 * null otherwise only skips the customization stage.
	 */
	TarredInstallerModel customizationModel = null;	// customization model
	
	ResourceInTarInstallerModel sideloadModel = null;	// sideload model
	/**
	 * The whole array goes to a single BonusloadStage; null skips that stage.
	 */
	InstallerModel[] bonusLoads = null;	// bonus load models

	/**
	 * Used only when both previous models are non-null; if either is missing, a restore choice
	 * keeps the current models.
	 */
	InstallerModel prevBaseModel = null;			// prev base model
	TarredInstallerModel prevCustomizationModel = null;	// prev customization model

	/**
	 * The update site stage runs only when both the file and the url are non-empty.
	 */
	String softwareUpdateSiteFile = null; // site file
	String softwareUpdateSiteUrl = null; // site url
	
	String softwareUpdateSiteLabel = null; // site label
	boolean softwareUpdateSiteSupported = true; // supported nova site at install time?
	
	INovacomDevice device;
	IFlasherLogger flasherLogger;

	/**
	 * Handed to SaveFlashInfoStage at the end of run(); it may still be null at that point.
	 */
	File logfile = null;
	UpgradePopupWindow popUp;
	/**
	 * When true, a non-200 answer from the authorization request aborts the flash; when false it
	 * is only logged.
	 */
	boolean checkCloudApi = false;
	private boolean runDataRestoreStage = false;
	/**
	 * When false, a device already in INSTALLER state is not sent back through update mode and
	 * goes straight to the state test.
	 */
	private boolean loadRamdisk = true;

	
	/**
	 * Running progress total. Stage weights are added to it in endJob, and in-progress shares are
	 * shown on top of it without being stored, so the total depends on which stages actually end.
	 */
	int percentFlashedComplete = 0;

	
	private String screenPicture = "";
	private boolean doVerifyRfsSize = false;
	/**
	 * The carrier, model and device type lists are tested with String.contains against the whole
	 * string rather than split into items; an empty list skips that check, except for the carrier
	 * rule controlled by checkCarrier.
	 */
	private String carrierList = "";
	private String modelList = "";
	private String deviceType = "";
	/**
	 * buildNumber, domName and prodFile are used only when checkToFlash builds the authorization
	 * URL.
	 */
	private String buildNumber = "";
	private String domName = "";
	private String prodFile = "";
	private boolean checkToFlash = false;
	private boolean doDeleteAppDirectory = true;
	private boolean saveLogsBeforeFlash = false;
	/**
	 * Matters only when carrierList is empty; then a non-empty device carrier token stops the
	 * flash.
	 */
	private boolean checkCarrier = true;
	private boolean runDataMigrationStages = false;
	
	private FlashOptions config = new FlashOptions();
	/**
	 * Volatile because run() polls it in a sleep loop while setUpgradeRestoreChoice is called from
	 * elsewhere; an empty string means no choice has been made yet.
	 */
	private volatile String upgradeRestoreChoice = "";
	/**
	 * preCheckValue and dataSaveValue are set through retCodeFromPreCheck and
	 * retCodeFromDataSaveStage. run() reads them right after the stages it handed this object to.
	 */
	private boolean preCheckValue = false;
	private boolean dataSaveValue = false;
	/**
	 * In command-line mode the popup is skipped and goBackFlag alone decides between upgrade and
	 * restore.
	 */
	private boolean enableCmdLineMode = false;
	private boolean goBackFlag = false;

	
	// Weights for job
	static final int INIT = 1;
	static final int UPDATE_STAGE = 2;
	/**
	 * The ramdisk, modem and trenchcoat weights are also scaled by in-progress percentages. For
	 * example, a trenchcoat report of 50 percent shows 50*30/100 = 15 extra points.
	 */
	static final int RAMDISK_LOADING_STAGE = 7;
	static final int PAINT_IMAGE = 1;
	static final int BUILD_TRENCOAT_MODEL = 3;
	static final int TRENCHCOAT_STAGE = 30;
	static final int CUSTOMIZATION_STAGE = 10;
	static final int SIDELOAD_STAGE = 10;
	static final int BONUSLOAD_STAGE = 10;
	static final int SOFTWARE_UPDATE_STAGE = 5;
	static final int VERIFY_ROM_STAGE = 5;
	static final int MODEM_STAGE = 10;
	static final int FIRMWARE_STAGE = 10;
	static final int TOUCHPANEL_STAGE = 6;

	/**
	 * Token names grepped out of the device's token list by getToken.
	 */
	static final String CARRIER = "DMCARRIER";
	static final String MODEL = "DMMODEL";
	static final String PROD_ID = "PRODoID";
	/**
	 * Number of passes for reaching the ramdisk; the trenchcoat copy has its own count of 3.
	 */
	static final int NUM_RETRIES = 2;
	/**
	 * Replaces each "lcn" in domName when the authorization host is built.
	 */
	static final String prodName = "ps";
	
	/**
	 * config keeps its default FlashOptions until setFlashOptions or the do* setters change it.
	 */
	public FlasherThread(InstallerModel baseModel, TarredInstallerModel customizationModel) {
		this.baseModel = baseModel;
		this.customizationModel = customizationModel;
	}
	
	public FlasherThread(InstallerModel baseModel, TarredInstallerModel customizationModel,
			FlashOptions config) {
		this( baseModel, customizationModel);
		// A null config is replaced with fresh defaults, so config is never null.
		setFlashOptions(config);
	}
	
	public void run() {
		
		//max tries is NUM_RETRIES
		int retries = NUM_RETRIES;

		// Read before the try block, so a missing device or device info escapes run() instead of
		// becoming a FAILED event. The lower-cased name is used for the device type match and the
		// image path.
		String macName = device.getDeviceInfo().getMachineName().toLowerCase();

		
		try {
		
			// Kept locally and refreshed after each stage that can move the device between OS,
			// bootloader and ramdisk.
			DeviceState state = device.getState();

			
			// On each pass the optional authorization request is made, the device is forced out of
			// the OS when needed, the ramdisk is loaded from the bootloader, and then the state is
			// tested. retries goes from 2 to 1 to 0.
			while( retries > 0) {
				/*
				 * check if we need to go into update mode, or if we are already in it, or booted into the ramdisk.
				 */
				
				 percentFlashedComplete = 0;

				 // Reset before adding INIT, so a second pass starts the bar again at 1 and drops
				 // the first pass's ramdisk progress.
				 percentFlashedComplete += INIT;
				 flasherLogger.postFlashEvent(FlashEvents.PERCENT_UPDATE, percentFlashedComplete);
				 
				 //check to see if we can flash a device for the current build
				 if (checkToFlash) {
					 //get the NDU-id,DMSET Token1 & Token2
					 String DMSetOne = "";
					 String DMSetTwo = "";

					 // This block sits inside the retry loop, so a second pass repeats the
					 // authorization request.
					 String nduid = device.getDeviceInfo().getUIDString().toLowerCase();;
					 DMSetOne = baseModel.getDMSetToken();
					 DMSetTwo = customizationModel.getDMSetToken();
				  	 flasherLogger.logPrintln("**device NDU-ID is: " + nduid);
					 flasherLogger.logPrintln("**WODbuild DMSet tokens are: " + DMSetOne + " and " + DMSetTwo);
					 flasherLogger.logPrintln("**WODbuildNumber is: " + buildNumber);

					 // Any empty part aborts with code 17 before any network call is made.
					 if (nduid.length() == 0 || DMSetOne.length() == 0 ||
					    DMSetTwo.length() == 0 || buildNumber.length() == 0) 
					 {
								flasherLogger.logPrintln("Missing or empty input parameters, will not able to verify build with CS");
								throw new NovacomException(-1, 17,
										"UNAUTHORIZED BUILD: This WOS build is not authorized to flash this device. Exiting!!");
					 }
							
					 //append all the url tokens together
					 
	       	    	 StringBuilder sb = new StringBuilder("https://");
	       	    	 //use prodFile as the host unless a domName is given
	       	    	 if (null == domName ||  (0 == domName.length() && null != prodFile ) ) { 
	       	    		 // When domName is null, or empty while prodFile is non-null, prodFile is
	       	    		 // the whole host. A non-empty domName such as "xlcn" becomes "xps" with
	       	    		 // the fixed domain suffix. If domName is empty and prodFile is null, no
	       	    		 // host is appended.
	       	    		 sb.append(prodFile);
	       	    	 } else if (domName.length() > 0 ) {
	       	    		 //cut the lcn in the domName and append ps
	       	    		 String newName = domName.replace("lcn", prodName );
	       	    		 sb.append( newName );
	       	    		 sb.append(".belraria.com");
	       	    	 }
	       	    	 
	       	    	 
					 // The tokens are added as query parameters in this order: nduId, dmset1,
					 // dmset2, build.
					 sb.append("/palmcsext/verifyWOD?nduId=" + nduid );
					 sb.append("&dmset1=" + DMSetOne );
					 sb.append("&dmset2=" + DMSetTwo );
					 sb.append("&build=" + buildNumber );
					 
					 flasherLogger.logPrintln("URL :" + sb.toString());
					 HttpURLConnection huc;
					 
					 try {
			    		    URL url = new URL(sb.toString());
			    		    huc = (HttpURLConnection) url.openConnection();
			    		    
			    		    huc.setRequestMethod("GET");
			    		    huc.setDoOutput(true);
			    		    // 6000 ms read timeout on the response.
			    		    huc.setReadTimeout(6000);

			    		    huc.connect();
			    		    
			    		    int code = huc.getResponseCode();
			    		    
			    		    // Only 200 counts as authorized; any other code aborts only when
			    		    // checkCloudApi is set.
			    		    if (code == 200 )
			    		    	flasherLogger.logPrintln("Current build is authorized to flash this device. Continue flashing!");
			    		    else {
			    		    	String errorText = "UNAUTHORIZED BUILD: This WOS build is not authorized to flash this device. Exiting with error code: " + code;
			    		    	if (checkCloudApi)
			    		    		throw new NovacomException(-1, 	17,errorText);
			    		    	else
			    		    		flasherLogger.logPrintln(errorText);
			    		    } 
			    		    
			    		    huc.disconnect();
			    		    
			    	} catch(ProtocolException e) {
			    		 // ProtocolException and MalformedURLException are subclasses of
			    		 // IOException, so they must be caught first. They map to code 14, while
			    		 // other I/O failures use the two-argument NovacomException.
			    		 String msg = "UNAUTHORIZED BUILD: This WOS build had an ProtocolException trying to authenticate with foll msg: "+ e.getMessage();
			    		 throw new NovacomException(-1, 14,
			    				 msg);
			    	} catch (MalformedURLException e) {
			    		 String msg = "UNAUTHORIZED BUILD: This WOS build had an MalformedURLException trying to authenticate with foll msg: "+ e.getMessage();
			    		 throw new NovacomException(-1, 14,
			    				 msg);
			    	} catch (IOException e) {
			    		 String msg = "UNAUTHORIZED BUILD: This WOS build had an IOException trying to authenticate with foll msg: "+ e.getMessage();
			    		 throw new NovacomException(-1,
			    				 msg);
			    	}
				 }
					

				 // OS state, or ramdisk state with loadRamdisk set, is pushed back to the
				 // bootloader so a fresh ramdisk gets loaded.
				 if ( state == DeviceState.OS || (state == DeviceState.INSTALLER && true == loadRamdisk)) {
					flasherLogger.logPrintln("device believed to be in the device OS or ramdisk, will try to force to bootie");
					GoIntoUpdateModeStage intoUpdateMode = new GoIntoUpdateModeStage(device);
					intoUpdateMode.setProgressHandler(this);
					intoUpdateMode.run();

					state = device.getState();
				}
				 
				// we're not in the OS, see where we are
				if ( state == DeviceState.BOOTLOADER ) {

					/*
					 * check the battery level if they don't want to skip the battery check
					 */
					if (!config.skipBatteryCheck) {
						// Runs before the ramdisk is loaded, while the device is in the
						// bootloader.
						ChargeBatteryStage chargeBatteryStage = new ChargeBatteryStage(device);
						chargeBatteryStage.setProgressHandler(this);
						chargeBatteryStage.run();
					}
					


					// The device type is checked only on the first pass, when retries still equals
					// NUM_RETRIES; a retry pass skips it.
					if (retries == NUM_RETRIES) {
							
								if (deviceType.length() == 0) {
									flasherLogger.logPrintln("WARNING - DeviceType returned is empty, unless not checking for DeviceType in the case of NDI");
								} else { 
								  // Matches when macName appears anywhere inside deviceType.
								  if (deviceType.contains(macName)) {
									  flasherLogger.logPrintln("Found DeviceType match for : "  + macName);	 
								  } else {
									 //check if there is at least one value present in comma separated list
									if (( deviceType.length() > 0 ) && (! deviceType.contains(macName))
										) {
										flasherLogger.logPrintln("DeviceType on the webOS Dr is : "  + deviceType + " and deviceType on the device is : " + macName);
										// The device is reset before the exception so it does not
										// stay in the bootloader.
										resetDevice();
										throw new NovacomException(-1, NovacomException.EXIT_NO_DEVICE,
												"TOKEN MISMATCH: Failed to find match for Device information. Prevent user from flashing");
									
									}
								  }
								}


					}
					
					flasherLogger.logPrintln("device believed to be in bootloader, will load ramdisk");
					// Loads the ramdisk from baseModel. No restore swap has happened yet, so this
					// is always the current build's ramdisk.
					RamdiskLoadingStage ramdiskStage = new RamdiskLoadingStage(baseModel, device);
					ramdiskStage.setProgressHandler(this);
					ramdiskStage.run();
										
					state = device.getState();

				}

				// decrement retries, then check state
				retries--;

				// retries has already been decremented. A failure on the first pass leaves 1 and
				// loops again, a failure on the second leaves 0 and throws, and success sets 0 to
				// leave the loop.
				if ( state != DeviceState.INSTALLER ) {
					// problem!
					flasherLogger.logPrintln("device not in ramdisk, state is " + state);
					if ( retries == 0 ) {
						flasherLogger.logPrintln("can't get into update state, retries exhausted");
						throw new NovacomException(-1, NovacomException.EXIT_DEVICE_RAMDISK,
								"the device isn't running the ramdisk as expected");
					} else {
						// try to put it in the ramdisk again...
						flasherLogger.logPrintln("trying to get into update state again");
					}
				} else {
					// okay, it's in the ramdisk, break the loop
					retries = 0;
					flasherLogger.logPrintln("device is in ramdisk as expected");
				}
			} //retry loop
			
			//check to see if we can flash a carrier
			if (carrierList.length() == 0) {
				flasherLogger.logPrintln("WARNING - carrier list returned is empty, unless not checking for carrier in the case of NDI");
				// With an empty list and checkCarrier set, the device must have no carrier token.
				// getToken returns "NOT_FOUND" (lower-cased to "not_found") when the line has
				// fewer than four fields, and that counts as non-empty here, so it aborts.
				if (checkCarrier == true) { //only reset the device if we are telling it check for carrier
							String carrierToken = getToken(CARRIER).toLowerCase();
	
							if (carrierToken.isEmpty()) 
									flasherLogger.logPrintln("INFO - the device carrier token is EMPTY ...flashing a WIFI device " + carrierToken);
							else if (carrierToken.length() > 0 ) {
									flasherLogger.logPrintln("WARNING - the device carrier token is :: " + carrierToken + ", should have been EMPTY");
									//reboot the device; the carrier token should have been empty
									rebootDeviceWithBootie();
									throw new NovacomException(-1, NovacomException.EXIT_CARRIER,
									"TOKEN MISMATCH: Failed to find match for Carrier information. Prevent user from flashing");
							}
		
				}
			} else {  
				//get the check the carrier
				String carrierToken = getToken(CARRIER).toLowerCase();
				
				// The device token only has to appear somewhere inside carrierList. A mismatch
				// reboots the device before throwing EXIT_CARRIER.
				if (carrierList.contains(carrierToken)) {
					flasherLogger.logPrintln("Found device Carrier match for :"  + carrierToken);			
				} else if ( carrierList.length() > 0 && (! carrierList.contains(carrierToken))
								) {
						flasherLogger.logPrintln("WARNING: carrierList on the webOS Dr is : " + carrierList + " and carrierToken on the device is : " + carrierToken);
						//reboot the device; carrier does not match
						rebootDeviceWithBootie();
						throw new NovacomException(-1, NovacomException.EXIT_CARRIER,
								"TOKEN MISMATCH: Failed to find match for Carrier information. Prevent user from flashing");
				}
			}
			
			//check for model 
			
			if (modelList.length() == 0) {
				flasherLogger.logPrintln("WARNING - model list returned is empty, unless not checking for model in the case of NDI");
			} else {

				// Both tokens are read before matching; the model passes if either the model token
				// or the PROD_ID token is found in modelList.
				String modelToken = getToken(MODEL).toLowerCase();
				String prodID =  getToken(PROD_ID).toLowerCase();
				
				if (modelList.contains(modelToken)) {
						flasherLogger.logPrintln("Found device Model match for : " + modelToken);
						
				} else if ( !modelList.contains(modelToken) && (modelList.contains(prodID)) ) {
						flasherLogger.logPrintln("Found device PRODoID match  : " + modelToken);
						
				} else if ( modelList.length() > 0 && (! modelList.contains(modelToken)) && (!modelList.contains(prodID))
							) {
					flasherLogger.logPrintln("WARNING: modelList on the webOS Dr is : " + modelList + " and modelToken on the device is : " + modelToken + " prodID token is : " + prodID);
					//reboot the device; model does not match
					rebootDeviceWithBootie();
					// Reached only when neither token is in the list; the device is rebooted
					// first.
					throw new NovacomException(-1, NovacomException.EXIT_NO_DEVICE,
							"TOKEN MISMATCH: Failed to find match for Model information. Prevent user from flashing");
		
				}
		}

			//save device logs before flashing
			if ( saveLogsBeforeFlash) {
				// Runs only after the ramdisk and token checks have passed.
				SaveLogsBeforeFlashStage saveLogStage = new SaveLogsBeforeFlashStage(device);
				saveLogStage.setProgressHandler(this);
				saveLogStage.run();
				
			}
			
			/*
			 * Check to see if we need to load data migration stages. If yes, then 
			 * pop open the dialog box to choose between upgrade and restore
			 */
			
			if (runDataMigrationStages) {
				//DataPreCheckStage
				DataPreCheckStage preCheckStage = new DataPreCheckStage(device);
				// The stage receives this object through setFlasher; preCheckValue is read right
				// after it runs to decide whether the upgrade or restore question arises.
				preCheckStage.setProgressHandler(this);
				preCheckStage.setFlasher(this);
				preCheckStage.run();
				if (preCheckValue) {
					//check if we need to run cmd line mode - not running GUI
					if (enableCmdLineMode) {
						flasherLogger.logPrintln("running in CMDLineMode: muting the upgrade/restore option dialog");
						// Unlike the GUI path, runDataRestoreStage is set here even when the
						// previous models are missing; the models are swapped only when both are
						// present.
						if (goBackFlag) {
							runDataRestoreStage = true;
							if((null != prevBaseModel) && ( null != prevCustomizationModel)) {
								baseModel=prevBaseModel;
								customizationModel=prevCustomizationModel;
								flasherLogger.logPrintln("running in CMDLineMode: goBackFlag enabled, switching to previous version of Base and Customizations");
							}
						} else {
							flasherLogger.logPrintln("running in CMDLineMode: goBackFlag not enabled, upgrading device to latest version");
						}
					} else {
						flasherLogger.logPrintln("PreCheckStage ret value is set to true");
						// Blocks this thread, checking every 3000 ms until setUpgradeRestoreChoice
						// supplies a non-empty value; an interrupt is logged and the wait
						// continues.
						UpgradePopupWindow.createGUI(this);
						while (upgradeRestoreChoice.isEmpty()) {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException ie) {
							   flasherLogger.logPrintln("swallowing Interrupted exception when user chooses migration path");
							}
						}
						// "restore" swaps in the previous models and enables the restore stage
						// only when both exist; otherwise, and for any value other than these two
						// words, the flash continues as an upgrade.
						if (upgradeRestoreChoice.equals("restore")) {
							//to handle null, if previous if this exists, switch to a go back mode
							//otherwise assume it is a UPGRADE
							if((null != prevBaseModel) && ( null != prevCustomizationModel)) {
								runDataRestoreStage = true;
								baseModel=prevBaseModel;
								customizationModel=prevCustomizationModel;
								flasherLogger.logPrintln("User chose to restore the device to previous stable build, NOT UPGRADING!");
							}
						} else if (upgradeRestoreChoice.equals("upgrade")) {
							flasherLogger.logPrintln("User chose to UPGRADE the device to latest version.");
						}
					
					}
				}
			}
			if (runDataMigrationStages == true && preCheckValue == true) {
					// Runs whenever migration is on and the precheck passed, whichever of upgrade
					// or restore was chosen.
					DataSaveStage dataSaveStage = new DataSaveStage(device);
					dataSaveStage.setProgressHandler(this);
					dataSaveStage.setFlasher(this);
					dataSaveStage.run();
			}
			

			// the app folder deletion stage should be run before doing any other file transfers	
			if (doDeleteAppDirectory) {
				AppFolderDeletionStage appFolderDeletionStage = new AppFolderDeletionStage(device);
				appFolderDeletionStage.setProgressHandler(this);
				appFolderDeletionStage.run();
			}
			
			// we're in the ramdisk, now -- draw the post picture to the screen
			ScreenPainter painter = new ScreenPainter(device);
			
			// An explicit picture is loaded as a class resource: a name without a leading slash
			// resolves against this class's package.
			if ( null != screenPicture && 0 < screenPicture.length() ) {
				painter.drawImageCentered(flasherPng(screenPicture));
			} else {
				InputStream res;
				// Next comes a machine-specific image under /resources/<macName>/; the size-based
				// search is used only when that image is missing.
				if ( ( res = flasherPng("/resources/"+macName+"/flasher.png")) != null) {
					painter.drawImageCentered(res);
				} else {
					// fall through to smaller images when a size has none
					switch(painter.getGeneralSize()) {
					// For example, on a LARGE screen with no large image but a medium one, res
					// becomes the medium image and the switch breaks; sizes not listed go straight
					// to the generic image.
					case ScreenPainter.EXTRA_LARGE:
						if ( (res = flasherPng("/resources/extralarge/flasher.png")) != null)
							break;
					case ScreenPainter.LARGE:
						if ( (res = flasherPng("/resources/large/flasher.png")) != null)
							break;
					case ScreenPainter.MEDIUM:
						if ( (res = flasherPng("/resources/medium/flasher.png")) != null)
							break;
					default:
						res = flasherPng("/resources/flasher.png");
					}
					painter.drawImageCentered(res);
				}
			}
				
			percentFlashedComplete += PAINT_IMAGE;
			flasherLogger.postFlashEvent(FlashEvents.PERCENT_UPDATE, percentFlashedComplete);
		

			// Built from the possibly swapped models, so a restore copies the previous build;
			// config.rootfsMargin comes from addToRootfsSize or the supplied options.
			TrenchcoatModel tcmodel = new TrenchcoatModel(baseModel, customizationModel, config.rootfsMargin);
			// The DM set tokens here are the literal "NONE", independent of the tokens read for
			// authorization.
			tcmodel.initDmSetsToken("NONE","NONE");
			tcmodel.initBatteryCheckToken();

			percentFlashedComplete += BUILD_TRENCOAT_MODEL;
			flasherLogger.postFlashEvent(FlashEvents.PERCENT_UPDATE, percentFlashedComplete);
	
			/* do the copy */
			if (null != config.massStorage && 0 != config.massStorage.length()) {
				// Mass storage data and preserving the existing contents are exclusive; the
				// saveMsm flag only matters when no data string is set.
				tcmodel.addMassStorageData(config.massStorage);
			} else {
				tcmodel.doPreserveMsmContents(config.saveMsm);
			}
				
			TrenchcoatStage trenchcoat = new TrenchcoatStage(tcmodel, device);
			trenchcoat.setProgressHandler(this);
			// The same stage object is run up to three times; each failure is logged first.
			retries = 3;
			
			while(retries > 0) {
				try {
					trenchcoat.run();
					retries = 0;
				} catch ( NovacomException e ) {
					flasherLogger.logPrintln(e.getErrorMessage());			
					if ( 0 == --retries) {
						flasherLogger.logPrintln("trenchcoat retries exhausted");
						// On the last failure a TrenchcoatException is rethrown as it is, and any
						// other NovacomException is replaced with EXIT_TRENCHCOAT.
						throw (e instanceof TrenchcoatStage.TrenchcoatException)
							? e : new NovacomException(-1,NovacomException.EXIT_TRENCHCOAT, "Trenchcoat failure, retries exhausted");
					}						
					flasherLogger.logPrintln("retrying trenchcoat");
				}
			}
			
			

			
			// flash modem (if needed)
			if ( config.modemUpdate != SkipCheck.SKIP ) {
				try {
					// SKIP leaves the stage out, FORCE sets the force flag, and any other value
					// runs the stage with its normal check.
					ModemUpdateStage modemUpdater = new ModemUpdateStage(baseModel, device);
					modemUpdater.setForceUpdate(config.modemUpdate == SkipCheck.FORCE);
					modemUpdater.setProgressHandler(this);
					modemUpdater.run();
				} catch (FileNotFoundException e) {
					flasherLogger.logPrintln("*** No modem firmware found in installer package, skipping modem update.");
					// A missing modem package is not an error; endJob is called by hand so the
					// modem weight still counts.
					endJob("Modem Updater");
				}
				
			} else {
				flasherLogger.logPrintln("*** modem fw, skipping update.");
			}
			
			// flash device firmware (if needed)
			if ( config.firmwareUpdate != SkipCheck.SKIP ) {
				try {
					FirmwareUpdateStage firmwareUpdater = new FirmwareUpdateStage(baseModel, device);
					firmwareUpdater.setForceUpdate(config.firmwareUpdate == SkipCheck.FORCE);
					firmwareUpdater.setProgressHandler(this);
					firmwareUpdater.run();

				} catch (FileNotFoundException e) {
					flasherLogger.logPrintln("*** No device firmware found in installer package, skipping firmware update.");
					endJob("Firmware Updater");
				}
			} else {
				flasherLogger.logPrintln("*** Device firmware, skipping update.");
			}
			
			if ( customizationModel != null ) {
				CustomizationStage customizer = new CustomizationStage(device, customizationModel);
				customizer.setProgressHandler(this);
				// The customization stage is told whether the modem update was skipped.
				customizer.setSkipPriPrlSet(config.modemUpdate == SkipCheck.SKIP);
				customizer.run();
			} else {
				flasherLogger.logPrintln("no customization");
				// Called directly so the customization weight is still added when there is nothing
				// to customize.
				endJob("Customization");
			}
				
			if(sideloadModel != null ) {
				SideloadStage sideloader = new SideloadStage(device, sideloadModel);
				sideloader.setProgressHandler(this);
				sideloader.run();

			}

			if(bonusLoads != null ) {
				BonusloadStage bonusloader = new BonusloadStage(device, bonusLoads);
				bonusloader.setProgressHandler(this);
				bonusloader.run();

			}
			

			// ONLY RUN if the ROM verification was requested.
			if (config.verifyRom) {
				// Verify checksums
				VerifyRomStage verifyBaseRom = new VerifyRomStage(device);
				// Runs only when config.verifyRom is set.
				verifyBaseRom.setProgressHandler(this);
				verifyBaseRom.run();
			}
			
			// run software update site stage (if site provided)
			if ( null != softwareUpdateSiteFile && 0 != softwareUpdateSiteFile.length() &&
					null != softwareUpdateSiteUrl && 0 != softwareUpdateSiteUrl.length()) { SoftwareUpdateSiteStage swupdateStage = new SoftwareUpdateSiteStage(device,
															softwareUpdateSiteFile,
															softwareUpdateSiteUrl);

				// The label and supported flag come from the four-argument setSoftwareUpdateSite
				// and keep their defaults (null and true) otherwise.
				swupdateStage.setSupported(softwareUpdateSiteSupported);
				swupdateStage.setLabel(softwareUpdateSiteLabel);

				swupdateStage.setProgressHandler(this);
				swupdateStage.run();
			}

			// do they want to bypass firstuse?
			if (config.skipFirstUse) {
				BypassFirstUseStage bypassFirstUse = new BypassFirstUseStage(device);
				bypassFirstUse.setProgressHandler(this);
				bypassFirstUse.run();
			}
			
			if ( null != config.devMode && 0 != config.devMode.length() ) {
				// config.devMode is already trimmed and non-blank when it comes through
				// setDeveloperMode.
				EnableNovacomUsbByDefaultStage novacomEnableState = new EnableNovacomUsbByDefaultStage(device, config.devMode);
				novacomEnableState.setProgressHandler(this);
				novacomEnableState.run();
			}

			// flash touchpanel firmware (if needed)
			if ( config.touchpanelUpdate != SkipCheck.SKIP ) {
				try {
					// Same SKIP, FORCE or normal rule as the modem stage; a missing package is
					// logged and its weight still counted.
					TouchPanelUpdateStage tpupdate = new TouchPanelUpdateStage(device);
					tpupdate.setForceUpdate(config.touchpanelUpdate == SkipCheck.FORCE);
					tpupdate.setProgressHandler(this);
					tpupdate.run();
				} catch (FileNotFoundException e) {
					flasherLogger.logPrintln("*** No touchpanel firmware found in installer package, skipping update.");
					endJob("Touch Panel Updater");
				}
			} else {
				flasherLogger.logPrintln("*** touchpanel, skipping update.");
			}

			//a6 microflash
			if ( config.a6Update != SkipCheck.SKIP ) {
				// Unlike the other firmware stages, no force flag is passed; config.a6Update only
				// decides whether this stage runs.
				A6UpdateStage a6update = new A6UpdateStage(device);
				a6update.setProgressHandler(this);
				
				// A6 failures are logged and swallowed, so the flash goes on without them.
				try {
					a6update.run();
					
				} catch ( NovacomException e ) {
					flasherLogger.logPrintln("A6 programming failure threw NovacomException - NOV-96046 " + e.getMessage());
				} catch (IOException e ) {
					flasherLogger.logPrintln("A6 programming failure threw IOException - NOV-96046 " + e.getMessage());
				}
			} else {
				flasherLogger.logPrintln("*** A6, skipping update.");
			}
			
			
			if ( null != config.postFlashScript && 0 != config.postFlashScript.length() ) {
				// Runs after every flashing stage and before the data restore.
				runPostFlashScript();
			}
			
			//add in a data restore stage.
			if (runDataMigrationStages && runDataRestoreStage && dataSaveValue == true) {
				// Needs migration enabled, a restore chosen, and a successful data save reported
				// through retCodeFromDataSaveStage.
				DataRestoreStage dataRestoreStage = new DataRestoreStage(device);
				dataRestoreStage.setProgressHandler(this);
				dataRestoreStage.run();
			}
			// dump flashing records
			SaveFlashInfoStage saveFlashInfo = new SaveFlashInfoStage(device, config, logfile);
			// Records config and logfile after all device changes are done.
			saveFlashInfo.setProgressHandler(this);
			saveFlashInfo.run();

				
			// we're done!
			flasherLogger.postFlashEvent(FlashEvents.COMPLETED,null);

			// tell bootie to reboot the device now
			try {
				// COMPLETED has already been posted, so reboot errors are ignored and do not turn
				// the run into a failure; this stream is closed without waiting for a return code.
				INovacomStream stream = device.runProgram("/sbin/tellbootie",new String[]{"reboot"} );				
				stream.close();
			} catch (IOException e) {
			} catch (NovacomException e) {
				
			}

		} catch (IOException e) {
			// All three handlers post FAILED with the exception and print its stack trace; nothing
			// is rethrown to the thread.
			flasherLogger.postFlashEvent(FlashEvents.FAILED,e);
			e.printStackTrace();
		} catch (NovacomException e) {
			flasherLogger.postFlashEvent(FlashEvents.FAILED,e);
			e.printStackTrace();
		} catch (Exception e) {
			flasherLogger.postFlashEvent(FlashEvents.FAILED, e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Uploads the local script at config.postFlashScript to /tmp/postflashscript.sh and then runs
	 * it through /bin/sh; the upload's return code is awaited first, so the file is complete
	 * before it is executed.
	 */
	private void runPostFlashScript() throws NovacomException, IOException {
		flasherLogger.logPrintln("Running Post Flash Script");
		INovacomStream output = device.putFile("/tmp/postflashscript.sh");

		// Read from script file.
		try (FileInputStream fis = new FileInputStream(config.postFlashScript);
				DataInputStream scriptFileStream = new DataInputStream(fis)) {
			// The try-with-resources closes the local file streams even when the write throws.
			output.write(scriptFileStream);
		}
		output.closeInput();
		output.closeOutput();
		output.waitForReturnCode();
		output.close();
		
		output =  device.runProgram("/bin/sh", new String[] {"-c", "/tmp/postflashscript.sh"});
		
		// Waits for the script to finish, but its return code is not inspected.
		output.waitForReturnCode();
		output.close();

	}

	
	/**
	 * Tells the device to reboot and waits for that command's return code; any error is ignored
	 * and the completion line is always logged. It is used before throwing a carrier or model
	 * mismatch.
	 */
	private void rebootDeviceWithBootie() {
		try {
			INovacomStream stream = device.runProgram(
					"/sbin/tellbootie", new String[] { "reboot" });
			
		stream.waitForReturnCode();
		stream.close();
		
		} catch (IOException e) {

		} catch (NovacomException e) {

		}
		flasherLogger.logPrintln("Reboot call complete");
	}

	
	/**
	 * Opens a program stream with an empty program name and null arguments, sends "reset" as
	 * US-ASCII, closes the sending side and reads one line before closing. Errors are ignored, and
	 * the call is used only on a device type mismatch.
	 */
	private void resetDevice() {
		try {
			INovacomStream stream = device.runProgram(
					"", null);

			
			String command = "reset";
			byte[] bytes = command.getBytes("US-ASCII");
			stream.write(bytes);
		
			stream.closeOutput();
			stream.readLine();
			stream.close();

		
		} catch (IOException e) {

		} catch (NovacomException e) {

		}
		flasherLogger.logPrintln("Reset call complete");
	}

	/*
	 *  get token by running the /sbin/tokens command 
	 */
	private String getToken(String token) throws IOException, NovacomException {
		// Writes a two-line shell script that greps the device's token list for the given name,
		// uploads it to /tmp/get_token.sh, runs it, and parses only the first output line.
		String retString = null;

		// generate the temp script.
		StringBuffer script = new StringBuffer("#!/bin/sh\n" +
				"/sbin/tokens --list | /bin/grep ");
		// The token name goes into the grep pattern as it is, so any line containing it matches,
		// and only the first such line is read.
		script.append(token);


		INovacomStream output = device.putFile("/tmp/get_token.sh");
		output.write (script.toString().getBytes("US-ASCII"));
		output.closeInput();
		output.closeOutput();
		output.waitForReturnCode();
		// The script upload must finish before the run call below, which is why the return code is
		// awaited here.
		output.close();

	
		output =  device.runProgram("/bin/sh", new String[] {"-c /tmp/get_token.sh"});

		/*
		 * parse the output
		 */
		String carrierInfo = output.readLine();
		output.close();
		// Single and double quotes are removed, then the line is split on single spaces. For a
		// line of four words, tokens[3] is the fourth word. Two spaces in a row produce an empty
		// field, which is how tokens[3] can be empty.
		carrierInfo = carrierInfo.replaceAll("['\"]", "");
		String[] tokens = carrierInfo.split(" ");
		
		//carrier check does not have the right number of params
		if (tokens.length < 4) {
			// Fewer than four fields give the literal "NOT_FOUND" instead of throwing.
			retString = "NOT_FOUND";
		} else if ( tokens[3] == null ) {
			retString = "NULL";
		} else if ( tokens[3].isEmpty() ){
			retString =  tokens[3];
			flasherLogger.logPrintln("token returned by get_token() is : EMPTY");
		} else {
			retString =  tokens[3];
		}
		flasherLogger.logPrintln("token returned by get_token() is : " + retString);
		return retString;
		
	}

	/**
	 * Runs a program, closes its input at once, and joins its output lines without separators,
	 * stopping at the end or at the first empty line; for example, lines "a", "b", "" and "c" give
	 * "ab".
	 */
	String runCommand(String program, String[] args) throws IOException, NovacomException {
		StringBuilder retString = new StringBuilder();
		
		INovacomStream output = device.runProgram(program, args);
		output.closeOutput();
		String line;

		while ((line = output.readLine()) != null && line.length() > 0) {
			retString.append(line);

		}
		output.close();

		return retString.toString();
	}

	/**
	 * The title is returned as the job id, and increments are ignored; every later callback
	 * compares that id with literal titles.
	 */
	@Override
	public Object startJob(String title, int increments) {
		flasherLogger.logPrintln("Starting: " + title);
		return title;
	}

	/**
	 * Only the modem and ramdisk titles give proportional updates, and the extra is shown but not
	 * stored. For example, ramdisk progress 15 gives 15*7/100 = 1 with integer division.
	 */
	@Override
	public void updateJob(Object id, int progress) {
		flasherLogger.logPrintln("update " + id + " " + progress);
		if ( id.equals("Modem Updater") ) {
			int extra = (progress * MODEM_STAGE) / 100;
			flasherLogger.postFlashEvent(FlashEvents.PERCENT_UPDATE,  percentFlashedComplete+extra);
		} else if ( id.equals("Loading Ramdisk") ) {
			int extra = (progress * RAMDISK_LOADING_STAGE)/100;
			flasherLogger.postFlashEvent(FlashEvents.PERCENT_UPDATE,  percentFlashedComplete+extra);
		}
	}

	/**
	 * Parses trenchcoat lines of the form "<INFO> 42 percent complete" with a trailing newline.
	 * start is 7, end is the next space, and "42" gives 42*30/100 = 12 extra points. Text that is
	 * not a number is only logged.
	 */
	@Override
	public void commentOnJob(Object id, String comment) {
		flasherLogger.logPrintln(id.toString() + ": " + comment.trim());
		if ( id.equals("Trenchcoat")  && comment.startsWith("<INFO> ") && comment.endsWith(" percent complete\n")) {
			int start = "<INFO> ".length();
			int end = comment.indexOf(" ",start);
			String strPercent = comment.substring(start, end);
			try {
				int percent = Integer.parseInt(strPercent);
				int extra = (percent * TRENCHCOAT_STAGE)/100;
				flasherLogger.postFlashEvent(FlashEvents.PERCENT_UPDATE,  percentFlashedComplete+extra);
			} catch ( NumberFormatException e ) {
				flasherLogger.logPrintln("not a number");
			}
		}
	}

	/**
	 * Adds the weight for the matching title and posts the new total. Known titles without a
	 * weight still post. An unknown title returns without posting, while a null id is logged and
	 * the unchanged total is still posted.
	 */
	@Override
	public void endJob(Object id) {
		if(null != id) {
			flasherLogger.logPrintln("Finished: " + id.toString());
			if ( id.equals("Customization") ) {
				percentFlashedComplete+=CUSTOMIZATION_STAGE;
			} else if ( id.equals("Getting Into Update Mode") ) {
				percentFlashedComplete+=UPDATE_STAGE;
			} else if (id.equals("Modem Updater")) {
				// Modem Flash Stage
				percentFlashedComplete+=MODEM_STAGE;
			} else if ( id.equals("Firmware Updater") ) {
				// Firmware Flash Stage
				percentFlashedComplete+=FIRMWARE_STAGE;
			} else if ( id.equals("Loading Ramdisk") ) {
				percentFlashedComplete+=RAMDISK_LOADING_STAGE;
			} else if ( id.equals("Software Update Site Stage") ) {
				percentFlashedComplete+=SOFTWARE_UPDATE_STAGE;
			} else if ( id.equals("Touch Panel Updater") ) {
				percentFlashedComplete+=TOUCHPANEL_STAGE;
			} else if ( id.equals("Trenchcoat") ) {
				percentFlashedComplete+=TRENCHCOAT_STAGE;
			} else if ( id.equals("ROM Verifyer") ) {
				percentFlashedComplete+=VERIFY_ROM_STAGE;
			} else if ( id.equals("Sideload") ) {
					percentFlashedComplete+=SIDELOAD_STAGE;
					
			}else if ( id.equals("Bonusload") ) {
				percentFlashedComplete+=BONUSLOAD_STAGE;
					
	       } else if ( id.equals("Battery Charger Stage") ||
					id.equals("Bypass FirstUse") ||
					id.equals("Novacom Enabler") ||
					id.equals("AppDeletion")  ||
					id.equals("A6 Updater") ||
					id.equals("SaveLogsBeforeFlash") ||
					id.equals("DataSaveStage") ||
					id.equals("DataRestoreStage") ||
					id.equals("SaveFlashInfo") ||
					id.equals("DataPreCheckStage")) {
				// known stages without a progress weight
			} else {
				flasherLogger.logPrintln("Unexpected stage ended "+id);
				return;
			}
		} else {
			flasherLogger.logPrintln("null stage id on endJob");
		}
		flasherLogger.postFlashEvent(FlashEvents.PERCENT_UPDATE, percentFlashedComplete);
	}

	public void setScreenPicture(String picture) {
		this.screenPicture = picture;
	}

	public void setMainWindow(IFlasherLogger mainWindow) {
		this.flasherLogger = mainWindow;
	}

	public void setLogfile(File logfile) {
		this.logfile = logfile;
	}

	public void setDevice(INovacomDevice device) {
		this.device = device;
	}
	
	/**
	 * A null or blank value is ignored and the previous developer mode stays; otherwise it is
	 * stored trimmed.
	 */
	public void setDeveloperMode(String devMode) {
		if ( null == devMode || 0 ==devMode.trim().length() ) return;
		this.config.devMode = devMode.trim();
	}
	
	/**
	 * Each argument is applied on its own, and a blank one keeps the earlier value, so both must
	 * be set at some point for the update site stage to run.
	 */
	public void setSoftwareUpdateSite(String site, String url) {
		if ( null != site && 0 != site.trim().length() ) {
			this.softwareUpdateSiteFile= site.trim();
		}
		if ( null != url && 0 != url.trim().length() ) {
			this.softwareUpdateSiteUrl=url.trim();
		}
		
	}
	/**
	 * Set the software update site for meta and support files and check if the
	 * site is supported by Nova.
	 * 
	 * @param site
	 * @param url
	 * @param label
	 * @param isSupported
	 */
	public void setSoftwareUpdateSite(String site, String url, String label, boolean isSupported) {
		// The label and the supported flag are always overwritten, even when site and url are
		// blank and get ignored.
		softwareUpdateSiteSupported = isSupported;
		softwareUpdateSiteLabel = label;
		
		this.setSoftwareUpdateSite(site, url);
	}


	
	/**
	 * Blank data is ignored; otherwise the trimmed string makes run() add mass storage data
	 * instead of preserving the existing contents.
	 */
	public void setMassStorageData(String data) {
		if ( null == data || 0 ==data.trim().length() ) return;
		this.config.massStorage = data.trim();
	}
	
	public void doVerifyRom(boolean doVerifyRom) {
		config.verifyRom = doVerifyRom;
	}
	
	public void doSkipBatteryCheck(boolean doSkipBatteryCheck) {
		config.skipBatteryCheck = doSkipBatteryCheck;
	}
	
	public void doSkipFirstUse(boolean doSkipFirstUseSetting) {
		config.skipFirstUse = doSkipFirstUseSetting;
	}
	
	/*
	 * Modem update
	 */
	public void doForceModemUpdate(boolean doForceModemUpdate) {
		// The force and skip settings are kept in FlashOptions; run() later turns them into SKIP,
		// FORCE or a normal check for each stage.
		config.doForceModemUpdate(doForceModemUpdate);
	}
	
	/*
	 * Firmware update
	 */
	public void doForceFirmwareUpdate(boolean doForceFirmwareUpdate) {
		config.doForceFirmwareUpdate(doForceFirmwareUpdate);
	}
	
	/*
	 * A6 update
	 */
	public void doForceA6Update(boolean doForceA6Update) {
		config.doForceA6Update(doForceA6Update);
	}
	
	public void docheckCloud(boolean checkCloud) {
		checkCloudApi = checkCloud;
	}
	
	/**
	 * Blank or null leaves any earlier script path in place; the path is opened on the host when
	 * run() reaches the script step.
	 */
	public void setPostFlashScript(String postFlashScript) {
		if ( null != postFlashScript && 0 != postFlashScript.trim().length() ) {
			config.postFlashScript = postFlashScript.trim();
		}
	}
	
	/*
	 * MSM partition save/restore
	 */
	public void doSaveMsmPartition(boolean doTryToSaveMsm) {
		config.saveMsm = doTryToSaveMsm;
	}
	
	public void doSkipModemUpdate(boolean doSkipModemUpdate) {
		config.doSkipModemUpdate( doSkipModemUpdate );
	}
	

	public void doSkipTouchpanelUpdate(boolean doSkipTouchpanelUpdate) {
		config.doSkipTouchpanelUpdate( doSkipTouchpanelUpdate );
	}

	public void doSkipFirmwareUpdate(boolean doSkipFirmwareUpdate) {
		config.doSkipFirmwareUpdate( doSkipFirmwareUpdate );
	}
	
	public void doSkipA6Update(boolean doSkipA6Update) {
		config.doSkipA6Update( doSkipA6Update );
	}
	
	public void doForceTouchpanelUpdate(boolean doForceTouchpanelUpdate) {
		config.doForceTouchpanelUpdate( doForceTouchpanelUpdate );
	}

	//Carrier info
	public void setCarrierList(String carrierList) {
		// Must not be null: run() calls length() on it after reaching the ramdisk.
		this.carrierList = carrierList;
	}
	
	//Device model
	public void setModelList(String modelList) {
		// Must not be null: run() calls length() on it during the model check.
		this.modelList = modelList;
	}

	
	//Device type info
	public void setDeviceType(String deviceType) {
		// Must not be null when the device reaches the bootloader, because the first pass calls
		// length() on it.
		this.deviceType = deviceType;
	}

	//WOD build number
	public void setBuildNumber(String buildNumber) {
		// Must be non-null and non-empty when checkToFlash is set, or the authorization step
		// aborts.
		this.buildNumber = buildNumber;
	}
	//WOD env name
	public void setDomName(String domName) {
		// Null is allowed; then prodFile becomes the whole authorization host.
		this.domName = domName;
	}
	//WOD env file
	public void setProdFile(String prodFile) {
		this.prodFile = prodFile;
	}
	/* doVerifyRfsSize attribute indicates whether we should verify if rfs over size limit*/
	public void doVerifyRfsSize(boolean doVerifyRfsSize) {
		this.doVerifyRfsSize = doVerifyRfsSize;
	}
	
	public void setSideload(ResourceInTarInstallerModel model) {
		sideloadModel = model;
	}
	
	public void setBonusloads(InstallerModel[] loads) {
		bonusLoads = loads;
	}
	
	public boolean getRFSOverLimitStatus(){
		return doVerifyRfsSize;
	}
	
	/**
	 * Turns on the authorization request made at the start of each retry pass in run().
	 */
	public void setCheckFlash(boolean checkToFlash) {
		this.checkToFlash = checkToFlash;
	
	}
	
	public void setDelAppDir(boolean delAppDir) {
		this.doDeleteAppDirectory = delAppDir;
	}
	
	//flag to be set for saving logs before flash
	public void setSaveLogsStage(boolean saveLogsBeforeFlash) {
		this.saveLogsBeforeFlash = saveLogsBeforeFlash;
	}
	
	//flag to be set for checking carrier
	public void setCheckCarrier(boolean checkCarrier) {
		this.checkCarrier = checkCarrier;
	}
	
	//flag for restoring logs after flash; currently ignored
	public void setRestoreLogsStage(boolean restoreLogsAfterFlash) {
	}
	
	//flag to be set for Data Migration
	public void setDataMigrationStages(boolean runDataMigrationStages) {
		this.runDataMigrationStages = runDataMigrationStages;
	}

    public void setCmdLineModeFlag(boolean cmdLineMode) {
		this.enableCmdLineMode = cmdLineMode;
	}

	public void setGoBackFlag(boolean goBack) {
		this.goBackFlag = goBack;
	}

	public void setPrevBaseAndCust(InstallerModel prevBaseModel, TarredInstallerModel prevCustomizationModel) {
		this.prevBaseModel = prevBaseModel;
		this.prevCustomizationModel = prevCustomizationModel;
	}
    
    /**
     * Ends run()'s wait loop as soon as the value is non-empty; "restore" and "upgrade" are the
     * two values run() acts on.
     */
    public void setUpgradeRestoreChoice(String choice) {
            this.upgradeRestoreChoice = choice;
    }

	/**
	 * Read right after DataPreCheckStage runs; true lets the upgrade or restore decision and the
	 * data save stage happen.
	 */
	public void retCodeFromPreCheck( boolean ret) {
			this.preCheckValue = ret;
	}

	/**
	 * Read only when the restore stage is about to run; false skips the restore.
	 */
	public void retCodeFromDataSaveStage( boolean dataSave) {
		this.dataSaveValue = dataSave;
	}
	/*
	 * percentage to add to rootfs size
	 */
	public void addToRootfsSize(int resizeRootFS) {
		// Stored in config.rootfsMargin and passed to the TrenchcoatModel constructor in run().
		config.rootfsMargin = resizeRootFS;
	}
	
	public void setLoadRamdisk(boolean choice) {
		this.loadRamdisk = choice;
	}

	/**
	 * This replaces the whole options object, so any do* or set* values stored in config before
	 * this call are lost; call it before those setters.
	 */
	public void setFlashOptions(FlashOptions config) {
		this.config =  (config != null) ? config : new FlashOptions();
	}
	
	/**
	 * Returns the live object, so changes made through it affect the next run().
	 */
	public FlashOptions getFlashOptions() {
		return config;
	}


	/**
	 * Class.getResourceAsStream returns null when the resource is missing, which is what the image
	 * search in run() tests for.
	 */
	private final InputStream flasherPng(String name) {
			return getClass().getResourceAsStream(name);
	}




}
