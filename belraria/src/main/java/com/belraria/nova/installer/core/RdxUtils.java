/*
 * Copies files onto a Novacom device's var partition while the device is in installer mode. Each
 * operation mounts VARFS at /tmp_varfs through MountUtils, writes uploads under /wod/ or copies
 * the trigger file into /misc/, then unmounts and deactivates volume groups. The device comes from
 * the constructor, or else from the first connected device on first use. saveLogs works only on
 * the local machine and copies recent matching log files into fixed names in the temp directory.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

public class RdxUtils {
	
	/**
	 * When null, the device is filled in by the first connected device on the first put call and
	 * then reused.
	 */
	private INovacomDevice device = null;
	private MountUtils mountUtils;
	
	
	private static final String MKDIR = "/bin/mkdir";
	private static final String TMP_VARFS = "/tmp_varfs";
	private static final String RDX_FOLDER = "/misc/";
	private static final String WOD_FOLDER = "/wod/";
	private static final String CP = "/bin/cp";
	private static final String TRIGGER_FILE = "/tmp/rdx_trigger.txt";	
	private static final Logger logger = LoggerUtils.getInstance().getLogger("RdxUtils");
	
	public RdxUtils() throws IOException, NovacomException
	{
	}
	
	public RdxUtils(INovacomDevice device)
	{
		this.device = device; 
	}

	/**
	 * Throws if fewer than index+1 devices are connected.
	 */
	private INovacomDevice getDevice(int index) throws NovacomException, IOException
	{
		INovacomController controller = Novacom.getController();
		NovaDeviceInfo[] devices = controller.getDeviceList();
		if (devices.length <= index)
			throw new NovacomException(-1, "no device connected");
		
		return controller.connectToDevice(devices[index]);
	}
	
	/**
	 * In any state other than installer, the call does nothing. A null file still mounts and
	 * unmounts VARFS.
	 */
	public void putFileInRdxFolder(String file) throws IOException, NovacomException
	{	
		if (device == null)
		{
			device = getDevice(0);
		} 
		
		Novacom.DeviceState deviceState=device.getState();
		if (deviceState==Novacom.DeviceState.INSTALLER)
		{
			logger.info("verified installer mode");
			mountUtils = new MountUtils(device);
			mountUtils.mount(MountUtils.MountParts.VARFS,MountUtils.FsType.EXT3,TMP_VARFS);
			if(null != file)
			{
				runCommand(MKDIR, new String[] {"-p", TMP_VARFS+WOD_FOLDER});
				File outfile = new File(file);
				// Only the base name is kept. For example, "/home/u/a.log" is written to
				// "/tmp_varfs/wod/a.log".
				String deviceFullPathAndName = TMP_VARFS+WOD_FOLDER+outfile.getName();
				INovacomStream stream = device.putFile(deviceFullPathAndName);
				stream.write(outfile);
				stream.closeOutput();
				stream.close();
			}
			mountUtils.umount(MountUtils.MountParts.VARFS);

		}
	}
	
	
	public void putTriggerFileInRdxFolder() throws IOException, NovacomException
	{	
		if (device == null)
		{
			device = getDevice(0);
		} 
		
		Novacom.DeviceState deviceState=device.getState();
		// The trigger file is written to the device's /tmp before the state check, so it is
		// created even when the device is not in installer mode.
		createRdxTriggerFile();
		if (deviceState==Novacom.DeviceState.INSTALLER)
		{
			mountUtils = new MountUtils(device);
			mountUtils.mount(MountUtils.MountParts.VARFS,MountUtils.FsType.EXT3,TMP_VARFS);
			// "-f" overwrites any earlier trigger file in the misc folder.
			runCommand(CP, new String[] {"-f",TRIGGER_FILE,TMP_VARFS+RDX_FOLDER});
			mountUtils.umount(MountUtils.MountParts.VARFS);
		}
	}

	
	/**
	 * Only an IOException for a single file is skipped, and the remaining files are still copied.
	 */
	public void putFilesInRdxFolder(File[] files) throws IOException, NovacomException
	{
		if (device == null)
		{
			device = getDevice(0);
		} 
		
		Novacom.DeviceState deviceState=device.getState();
		if (deviceState==Novacom.DeviceState.INSTALLER)
		{	
			mountUtils = new MountUtils(device);
			mountUtils.mount(MountUtils.MountParts.VARFS,MountUtils.FsType.EXT3,TMP_VARFS);
			if(files.length > 0)
			{
				runCommand(MKDIR, new String[] {"-p", TMP_VARFS+WOD_FOLDER});
				for (int i=0 ; i<files.length ; i++ ) 
				{	 
					try
					{
						String deviceFullPathAndName = TMP_VARFS+WOD_FOLDER+files[i].getName();
						INovacomStream stream = device.putFile(deviceFullPathAndName);
						stream.write(files[i]);
						stream.closeOutput();
						stream.close();
					}
					catch(IOException ex)
					{
						continue;
					}					
				}
			}
			mountUtils.umount(MountUtils.MountParts.VARFS);
		}
	}
	
	
	/**
	 * Waits for the command to exit, so that the folder it makes or the file it copies is there
	 * for the next step. The output is not read.
	 */
	private void runCommand(String command, String[] args) throws IOException, NovacomException
	{
		if (args==null)
			args = new String[0];
		INovacomStream stream = device.runProgram(command,args);
		stream.flush();
		stream.waitForReturnCode();
		stream.close();
	}
	
	/**
	 * The text records the host JVM version. Closing the stream and waiting for the return code
	 * ensures the file exists before it is copied.
	 */
	private void createRdxTriggerFile() throws IOException, NovacomException
	{
		String text = "jvm version is :"+System.getProperty("java.vm.version");
		
		INovacomStream output = device.putFile(TRIGGER_FILE);
		output.write(text.getBytes("US-ASCII"));
        output.closeInput();
        output.closeOutput();
        output.waitForReturnCode();
        output.close();
	}
	
	public static void saveLogs(final String logTitle)
	{
		String tempDir = System.getProperty("java.io.tmpdir");
		// A separator is added when missing so the file names built below join correctly.
		if(!tempDir.endsWith("/") && !tempDir.endsWith("\\"))
			tempDir+=System.getProperty("file.separator");
		 
		File fileDir = new File(tempDir);			
		File files[] = fileDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) 
			{			
				// Matches names that start with logTitle, ignoring case. For example, "Install"
				// matches both "install_1.log" and "INSTALL.txt".
				return name.toLowerCase().startsWith(logTitle.toLowerCase());
			}
		});
		
		if(files.length>0)
		{
			// Sorts by modification time in ascending order, so the oldest matching files come
			// first.
			Arrays.sort(files,
				new Comparator<File>() {
					
					public int compare (File file1, File file2)
					{
						return Long.compare(file1.lastModified(), file2.lastModified()); 
					}				
				}
			);
			
			// At most two files are copied, named palmInstallerError0.log and
			// palmInstallerError1.log in the same temp directory. Copy errors are printed, and
			// close errors are ignored.
			for (int i=0 ; i<files.length && i < 2; i++ ) 
			{	 
				logger.info("from "+files[i].getAbsoluteFile());
				String destfullPathAndName = tempDir+"palmInstallerError"+i+".log";
				logger.info("to "+destfullPathAndName);
				FileInputStream from = null;
				FileOutputStream to = null;
				
				try { 
					from = new FileInputStream (files[i].getAbsoluteFile());
				    to = new FileOutputStream ( destfullPathAndName );
				    byte[] buffer = new byte[4096];
				    int bytesRead;
				    while ((bytesRead = from.read(buffer)) != -1)
				      to.write(buffer, 0, bytesRead);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {				
					if (from != null) {
				    	try {
							from.close();
						} catch (IOException e) {
						}
				    }
				    if (to != null) {
				      try {
							to.close();
						} catch (IOException e) {
						}				      
				    }
				}
			}
		}	
	}	
}
