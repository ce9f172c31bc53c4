/*
 * Mounts and unmounts a device's partitions over a Novacom connection by running mkdir, mount,
 * umount and lvm.static on the device and reading their output. The constructor checks whether the
 * device uses LVM, which it does only in installer mode, and finds the /boot partition with an
 * uploaded shell script. Results go into static fields shared by every instance, which
 * MountParts.getPartition reads together with the caller's isLvm flag. mount and umountPart turn a
 * MountParts value into a device path, and runCommand returns the command output that they search
 * for error text. mountAll nests var, log and media under root, and umountAll unmounts them in
 * reverse order before deactivating volume groups.
 */
package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MountUtils {

	private static final String MKDIR = "/bin/mkdir";
	private static final String LVMCMD = "/usr/sbin/lvm.static";
	private static final String MOUNT = "/bin/mount";
	private static final String UMOUNT = "/bin/umount";
	private static final String MMCPART_ROOTFS = "/dev/mmcblk0p2";
	private static final String MMCPART_VAR = "/dev/mmcblk0p3";

	
	/**
	 * These static device-mapper paths are null until some instance finds an LVM group. After that
	 * they hold the values from the most recent instance that found one, whichever MountUtils
	 * instance later reads them.
	 */
	private static String lvmRootFsPath;
	private static String lvmVarFsPath;
	private static String lvmLogFsPath;
	private static String lvmMediaFsPath;
	
	/**
	 * Holds the device path found by getBootPartition, or the literal "unknown" when the script
	 * fails. It is static, so every instance shares it.
	 */
	private static String bootPartition ;
	
	public enum MountParts
	{
		ROOTFS,
		VARFS, 
		BOOTFS, 
		LOGFS, 
		MEDIAFS;
		
		/**
		 * Resolves a part to a device path. Non-LVM LOGFS and MEDIAFS give null, which mount and
		 * umountPart answer with a warning instead of a command. BOOTFS ignores isLvm and can be
		 * the non-null string "unknown".
		 */
		String getPartition(boolean isLvm) throws NovacomException
		{
			switch (this)
			{
				case ROOTFS:
					return (isLvm) ? lvmRootFsPath : MMCPART_ROOTFS;
				case VARFS:
					return (isLvm) ? lvmVarFsPath : MMCPART_VAR;
				case BOOTFS:
					return bootPartition;					
				case LOGFS:
					return (isLvm) ? lvmLogFsPath : null;
				case MEDIAFS:
					return (isLvm) ? lvmMediaFsPath  : null;
				default:
					throw new NovacomException(-1,"Invalid Enum");
			}
		}
	};
	
	public enum FsType
	{
		EXT3,VFAT
	};
	
	/**
	 * This flag becomes true only when readCurrentLvmValues finds a volume group with volumes.
	 * Otherwise the fixed mmcblk0 partitions are used.
	 */
	private boolean isLvm = false;
	private final INovacomDevice device;

    Logger logger;
	/**
	 * An IOException from the LVM probe skips the boot-partition lookup and leaves the instance in
	 * non-LVM mode. NovacomExceptions are already caught inside readCurrentLvmValues.
	 */
	public MountUtils(INovacomDevice device)
	{
		this.device = device;
		logger = LoggerUtils.getInstance().getLogger("MountUtils");
		try
		{
			readCurrentLvmValues();
            getBootPartition();
		}
		catch (IOException e)
		{
	        logger.log(Level.WARNING,"",e);
			isLvm = false;
		}
	}
	
	/**
	 * Builds device-mapper paths as /dev/mapper/<group>-<volume>. For example, group "store" and
	 * volume "root" give "/dev/mapper/store-root".
	 */
	private void setLvmValues(String lvmGroupName,String lvmRootFsVolumeName,String lvmVarFsVolumeName)
	{
		isLvm = true;
		lvmRootFsPath="/dev/mapper/"+lvmGroupName+"-"+lvmRootFsVolumeName;
		lvmVarFsPath="/dev/mapper/"+lvmGroupName+"-"+lvmVarFsVolumeName;
		logger.info("LVM Root Path: "+lvmRootFsPath);
		logger.info("LVM Var Path: "+lvmVarFsPath);
	}
	
	private void setLvmAllValues(String lvmGroupName,String lvmRootFsVolumeName,String lvmVarFsVolumeName,String lvmLogFsVolumeName, String lvmMediaFsVolumeName)
	{
		isLvm = true;
		this.setLvmValues(lvmGroupName, lvmRootFsVolumeName, lvmVarFsVolumeName);
		lvmLogFsPath="/dev/mapper/"+lvmGroupName+"-"+lvmLogFsVolumeName;
		lvmMediaFsPath="/dev/mapper/"+lvmGroupName+"-"+lvmMediaFsVolumeName;
		logger.info("LVM Log Path: "+lvmLogFsPath);
		logger.info("LVM Media Path: "+lvmMediaFsPath);
	}

    /**
     * Failures are logged and not thrown. Any exception leaves returnCode at -1, so bootPartition
     * becomes "unknown".
     */
    private void getBootPartition()
    {
        String results = "unknown";
        //
        // write a script to /tmp that finds the partition labelled /boot
        // and run it with sh on the device
        //
        int returnCode = -1;
        // For each MMC or sd/hd partition, the script reads its ext label and prints the first
        // device whose label is exactly /boot. If none matches, it prints "unknown".
        StringBuffer script = new StringBuffer("#!/bin/sh\n");
        script.append("for dev in /dev/mmcblk*p* /dev/[sh]d*; do\n");
        script.append("  if lbl=`e2label $dev 2>/dev/null`; then\n");
        script.append("    if [ \"$lbl\" = '/boot' ]; then\n");
        script.append("       echo $dev\n");
        script.append("       return 0\n");
        script.append("    fi\n");
        script.append("  fi\n");
        script.append("done\n");
        script.append("echo unknown\n");
        script.append("return -1\n");
        try  {
            // The upload closes both directions and waits for the return code, so the file is
            // complete before sh runs it.
            INovacomStream output = device.putFile("/tmp/find_boot.sh");
            output.write(script.toString().getBytes("US-ASCII"));
            output.closeInput();
            output.closeOutput();
            output.waitForReturnCode();
            output.close();
            // now run the script
            output = device.runProgram("/bin/sh", new String[] { "-c", "/tmp/find_boot.sh" });
            // Only the first output line is kept; it is the matching device or "unknown". It is
            // trimmed later and used only if the exit code is 0.
            results = output.readLine();
            returnCode = output.waitForReturnCode();
            output.close();
        } catch (IOException e) {
            logger.log(Level.WARNING,"IO exception when obtaining boot partition",e);
        } catch (NovacomException e) {
            logger.log(Level.WARNING,"novacom exception when obtaining boot partition",e);
        }
        if (0 != returnCode)  {
            bootPartition = "unknown";
            logger.log(Level.WARNING,"unable to obtain boot partition with"+" /tmp/find_boot.sh"+" script");
        } else {
            bootPartition = results.trim();
        }
    }
	
	public void readCurrentLvmValues() throws IOException
	{

		// Outside installer mode, nothing is probed and isLvm keeps its current value.
		if (device.getState()==Novacom.DeviceState.INSTALLER)
		{
			logger.info("looking for LVM while in installer mode");
			try
			{
				INovacomStream lvmStatic = device.getFile(LVMCMD);
				// A null stream for lvm.static is read as "no LVM on this device".
				if (lvmStatic==null)
				{
					logger.warning("no lvmstatic, not lvm");
					isLvm = false;
					return;
				}
				else
				{
					logger.info("got lvm static, running vgscan");
					// vgscan must run before vgchange so the volume groups are known when they are
					// activated. Each option string is passed as one argument element.
					runCommand(LVMCMD,new String[] {"vgscan --ignorelockingfailure"});
					logger.info("vgscan ran, running vgchange");
					INovacomStream stream = device.runProgram(LVMCMD,new String[] {"vgchange -ay --ignorelockingfailure"});
				    logger.fine("returned from vgchange");
					stream.flush();
					String line = stream.readLine();
					String lvmGroupName=null;
					Integer numberOfVolumes = 0;
					// Output is read until readLine gives an empty line, the same end marker
					// runCommand uses.
					while (line.compareTo("")!=0)
					{
						logger.info("MountUtils: "+line.trim());
						if (line.contains(" logical volume(s) in volume group "))
						{
							String strNumber;
							int afterFirstQuote;
							int secondQuote;
							line = line.trim();
							// Example: a trimmed line "2 logical volume(s) in volume group "store"
							// now active" gives the count 2 from the text before the first space,
							// and the group name store from the text between the first pair of
							// double quotes.
							strNumber = line.substring(0,line.indexOf(" "));
							numberOfVolumes = Integer.parseInt(strNumber);
							// A group with zero volumes stops the scan with numberOfVolumes at 0,
							// so the device is treated as non-LVM even if an earlier line named a
							// group.
							if (numberOfVolumes==0)
								break;
							afterFirstQuote = line.indexOf("\"") + 1;
							secondQuote = line.indexOf("\"",afterFirstQuote);
							lvmGroupName = line.substring(afterFirstQuote,secondQuote);
							logger.info("lvmGroupName set to "+lvmGroupName);
						}
						line = stream.readLine();
					}
					stream.flush();
					stream.close();
					if (numberOfVolumes==0||lvmGroupName==null)
					{
						isLvm = false;
						return;
					}
					else
					{
						// The volume names are fixed as root, var, log and media, so with group
						// "store" the log path is /dev/mapper/store-log.
						setLvmAllValues(lvmGroupName,"root","var","log","media");
						return;
					}
				}
					
			}
			catch (NovacomException e)
			{
                logger.log(Level.WARNING,"no LVVM",e);
				isLvm = false;
				return;
			}
		}
	}
	
	/**
	 * Output lines are joined with no separator and returned so callers can search them for error
	 * text. Reading stops at the first empty line.
	 */
	private String runCommand(String command, String[] args) throws IOException, NovacomException
	{
		logger.entering("MountUtils","runCommand",command);
		INovacomStream stream = device.runProgram(command,args);
		stream.flush();
		String line = stream.readLine();
		StringBuffer returnVal = new StringBuffer();
		while (line.compareTo("")!=0)
		{
			logger.fine("MountUtils:"+line.trim());
			returnVal.append(line);
			line = stream.readLine();
		}
		logger.fine("flushing and closing");
		stream.flush();
		stream.close();
        logger.exiting("MountUtils","runCommand",command);
		return returnVal.toString();
	}

	public void mount(MountParts partition, FsType fsTypeToMount, String mountPoint) throws NovacomException, IOException
	{
		mount(partition, fsTypeToMount, mountPoint, false);
	}
	
	public void mount(MountParts partition, FsType fsTypeToMount, String mountPoint, boolean openReadOnly) throws NovacomException, IOException
	{
		String fsType = "";
		// A null type fails both enum comparisons and reaches the explicit throw.
		if (fsTypeToMount == FsType.EXT3)
			fsType = "ext3";
		else if (fsTypeToMount == FsType.VFAT)
			fsType = "vfat";
		else if (null == fsTypeToMount)
			throw new NovacomException(-1,NovacomException.EXIT_XML,"Error Mounting: we don't support null partitions");
		
		String returnValFromMount = "";
		if (null != partition.getPartition(isLvm))
		{
			logger.info("Mounting "+partition.getPartition(isLvm)+" to: "+mountPoint);
			// Volume groups are activated and the mount point is created before every mount, so
			// any single part can be mounted on its own.
			runCommand(LVMCMD,new String[] {"vgchange","-ay"});
			runCommand(MKDIR,new String[] {"-p",mountPoint});
			if(openReadOnly)
			{
				returnValFromMount = runCommand(MOUNT,new String[] {"-r","-t",fsType,partition.getPartition(isLvm),mountPoint});
			}
			else
			{
				returnValFromMount = runCommand(MOUNT,new String[] {"-t",fsType,partition.getPartition(isLvm),mountPoint});
			}
			// Failure is detected only by this text in the mount output; other errors are not
			// turned into an exception.
			if (returnValFromMount.contains("No such file or directory"))
			{
                logger.severe("failed to mount, returning exception");
				throw new NovacomException(-1,NovacomException.EXIT_MOUNT_ERR,"unable to mount");
			}

		}
		else
		{
            logger.warning("Couldn't Mount: "+partition.toString());
		}
	}
	
	/**
	 * A failed unmount, judged from the output text, is retried once after one second. A second
	 * failure throws EXIT_MOUNT_ERR.
	 */
	public void umountPart(MountParts partition) throws NovacomException, IOException
	{
		logger.info("Unmounting "+partition.getPartition(isLvm));
		if (null != partition.getPartition(isLvm))
		{
			String returnVal = runCommand(UMOUNT,new String[] { partition.getPartition(isLvm) });
			if (umountFailed(returnVal)) 
			{
				logger.warning("MountUtils: unmount failed, retrying in 1 second");
				try {Thread.sleep(1000);} catch (InterruptedException e) {logger.log(Level.WARNING,"",e);e.printStackTrace();}
				returnVal = runCommand(UMOUNT,new String[] { partition.getPartition(isLvm) });
				if (umountFailed(returnVal)) 
				{
					logger.severe("MountUtils: unmount failed: " + returnVal);
					throw new NovacomException(-1,NovacomException.EXIT_MOUNT_ERR,"unmount failed");
				}
			}
			logger.info("MountUtils: unmount successful");
		}
		else
		{
            logger.warning("Couldn't Unmount: "+partition.toString());
		}
	}
	
	/**
	 * Also deactivates all volume groups. Callers should use umountPart when other parts must stay
	 * mounted.
	 */
	public void umount(MountParts partition) throws NovacomException, IOException
	{
		umountPart(partition);
		runCommand(LVMCMD,new String[] {"vgchange","-an"});
	}
	
	/**
	 * A null output counts as success. Only the two listed phrases count as failure.
	 */
	private static final boolean umountFailed(String returnVal) 
	{
		return ((returnVal != null) &&
				((returnVal.contains("cannot umount")) || (returnVal.contains("can't umount"))));
	}

	/**
	 * Mount order matters: root is mounted first so var, var/log and media/internal can be mounted
	 * inside it. In non-LVM mode, log and media are skipped with a warning.
	 */
	public void mountAll(String mountPoint) throws NovacomException, IOException
	{
		mount(MountParts.ROOTFS,FsType.EXT3,mountPoint,false);
		mount(MountParts.VARFS,FsType.EXT3,mountPoint+"/var",false);
		mount(MountParts.LOGFS,FsType.EXT3,mountPoint+"/var/log",false);
		mount(MountParts.MEDIAFS,FsType.VFAT,mountPoint+"/media/internal", false);
	}
	
	/**
	 * Unmounts children before parents, the reverse of mountAll, and then deactivates volume
	 * groups once at the end.
	 */
	public void umountAll() throws NovacomException, IOException
	{
		umountPart(MountParts.MEDIAFS);
		umountPart(MountParts.LOGFS);
		umountPart(MountParts.VARFS);
		umountPart(MountParts.ROOTFS);
		runCommand(LVMCMD,new String[] {"vgchange","-an"});
	}
}
