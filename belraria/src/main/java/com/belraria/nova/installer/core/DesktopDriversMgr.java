/*
 * Checks whether the host has current Novacom drivers, and installs the installers bundled as
 * classpath resources when it doesn't. checkAndInstallDrivers branches on os.name. On Windows it
 * asks systeminfo.exe for the architecture and reg.exe for the installed DisplayVersion, copies
 * the matching MSI to the temp directory and runs msiexec as a new install or an upgrade. On macOS
 * it compares the installed package version (from pkgutil on 10.6, otherwise from a receipt file)
 * with InstallerVersion from the bundled config, unpacks a tar.gz into the temp directory and
 * opens the package. Each external command runs with two OffloadedStreamReader threads draining
 * its output, and callers read a found line only after joining the reader.
 */
package com.belraria.nova.installer.core;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Manages the installation of the drivers necessary to communicate with Phoenix
 * 
 */
public class DesktopDriversMgr {

    /**
     * Bare MSI file names, used as the name of the temp copy handed to msiexec and, with
     * "/resources/" prepended, as the classpath resource to copy from.
     */
    static final String NOVACOM_DRIVERS_INSTALLER_WINDOWS_32BIT = "NovacomInstaller_x86.msi";
    static final String NOVACOM_DRIVERS_INSTALLER_WINDOWS_64BIT = "NovacomInstaller_x64.msi";

    static final String NOVACOM_DRIVERS_INSTALLER_RESOURCE_PATH_WINDOWS_32BIT = "/resources/"
            + NOVACOM_DRIVERS_INSTALLER_WINDOWS_32BIT;
    static final String NOVACOM_DRIVERS_INSTALLER_RESOURCE_PATH_WINDOWS_64BIT = "/resources/"
            + NOVACOM_DRIVERS_INSTALLER_WINDOWS_64BIT;
    /**
     * After extraction this archive must leave NovacomInstaller.pkg directly under the temp
     * directory, because that is the path installMacOsXDrivers opens and then removes.
     */
    static final String NOVACOM_DRIVERS_INSTALLER_MACOSX = "/resources/NovacomInstaller.pkg.tar.gz";
    /**
     * Properties resource whose InstallerVersion key holds the bundled build number that both the
     * Mac and the Windows checks compare against.
     */
    static final String NOVACOM_DRIVERS_CONFIG_FILE = "/resources/desktopinstallers.config";

    /**
     * Uninstall key queried with reg.exe; the DisplayVersion value under it holds the installed
     * driver version.
     */
    static final String NOVACOM_DRIVERS_WINDOWS_REG =
                                                      "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{BA9A297F-0198-4EE8-90CB-F5036C180E1D}";

    /**
     * Receipt file read on macOS versions other than 10.6; its first line must carry the version
     * after a colon.
     */
    static final String NOVACOM_DRIVERS_MAC_PKGVERFILE =
                                                         "/Library/Receipts/NovacomInstaller.pkg/Contents/Resources/package_version";

    /**
     * Drains one process stream on its own thread so the child process can't stall on a full pipe
     * while the caller sits in waitFor. It can also keep a line that contains a search string.
     * foundLine is written on this thread, so callers must join before calling getFoundLine.
     */
    class OffloadedStreamReader extends Thread
    {
        InputStream is;
        String inputType;
        String searchForLine;
        String foundLine;
        Logger offloadLogger;

        /**
         * A null searchForLine turns matching off, and the reader then only logs.
         */
        OffloadedStreamReader(InputStream is, String inputType, String searchForLine)
        {
            this.is = is;
            this.inputType = inputType;
            this.foundLine = null;
            this.searchForLine = searchForLine;

            this.offloadLogger = LoggerUtils.getInstance().getLogger(OffloadedStreamReader.class.getName());
        }

        OffloadedStreamReader(InputStream is, String inputType)
        {
            this(is, inputType, null);
        }

        @Override
        public void run()
        {
            try
            {
                // Decodes with the platform default charset, which is what the Windows and macOS
                // tools write in.
                BufferedReader stream = new BufferedReader(new InputStreamReader(is));

                String s;
                offloadLogger.info("Here is " + inputType + " output of the command:\n");
                while ((s = stream.readLine()) != null) {
                    offloadLogger.info(s);
                    if ((null != searchForLine) && (s.contains(searchForLine))) {
                        foundLine = s;
                    }
                }
                // Closing happens only on the normal path; after an IOException the trace is
                // printed and foundLine keeps any match made before the error.
                is.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        /**
         * @return the line that matched the 'searchForLine' string. If no line
         *         was searched for or was not found, this will be null. If more
         *         than one line was found, only the last one is returned.
         */
        public String getFoundLine() {
            return foundLine;
        }
    }

    /**
     * Shared by all methods of this class; the reader threads log through their own logger.
     */
    Logger logger = LoggerUtils.getInstance().getLogger(DesktopDriversMgr.class.getName());

    /**
     * Outcome of the Windows check: NEW_INSTALL when no DisplayVersion line is found,
     * UPGRADE_INSTALL when the installed version is older or has another major number, otherwise
     * NO_INSTALL_NEEDED.
     */
    enum InstallTypeNeeded {
        NEW_INSTALL,
        UPGRADE_INSTALL,
        NO_INSTALL_NEEDED
    }

    /**
     * Any failure while reading the config (missing resource, missing key, non-numeric value) is
     * logged and gives 0. With 0, any Mac version counts as current, and Windows upgrades only
     * when the installed major number isn't 1.
     */
    private Integer getInternalPhoenixBuildVersion()
    {
        Integer foundVersion = 0;
        Properties configFile = new Properties();
        try
        {
            InputStream is = DesktopDriversMgr.class.getResourceAsStream(NOVACOM_DRIVERS_CONFIG_FILE);
            configFile.load(is);
            foundVersion = Integer.parseInt((String)configFile.get("InstallerVersion"));
            // Reached only when loading and parsing succeed; on an exception the stream is left to
            // the garbage collector.
            is.close();
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Error Reading Internal Version", e);
        }

        return foundVersion;
    }

    /**
     * Starts as true and is cleared only when an installed version was read and is at least the
     * bundled one. Any exception, such as a missing receipt file or an unparsable line, leaves it
     * true so the package gets installed.
     */
    private boolean doesMacOsXDriverNeedUpdating()
    {
        boolean needsUpdating = true;
        BufferedReader macPkgVerFile;
        // For example "10.6.8" takes the pkgutil branch, while "10.5.8" or "10.7.5" reads the
        // receipt file.
        String osversion = System.getProperty("os.version");

        logger.info("MacOS Version is " + osversion);
        try {
            // for Snow Leopard
            if (osversion.startsWith("10.6"))
            {
                // pkgutil lookup returns 0 when it finds no version, so an update follows unless
                // the bundled version is also 0.
                int foundVersion = getSnowLeopardNovacomInstallerPkgVersion();

                if (foundVersion >= getInternalPhoenixBuildVersion()) {
                    needsUpdating = false;
                }
            }
            else // all other versions
            {
                macPkgVerFile = new BufferedReader(new FileReader(NOVACOM_DRIVERS_MAC_PKGVERFILE));
                String macPkgVerInFile = macPkgVerFile.readLine();
                if (null == macPkgVerInFile) {
                    throw new Exception("Coulnd't read mac package version");
                }
                // the version number follows the first ':' on the line
                int foundVersion = Integer.parseInt(macPkgVerInFile.split(":")[1].trim());

                if (foundVersion >= getInternalPhoenixBuildVersion()) {
                    needsUpdating = false;
                }
                macPkgVerFile.close();
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Couldn't find Novacom so Installing it", e);
        }
        return needsUpdating;
    }

    /**
     * Treats Windows as 64-bit when any stdout line of systeminfo (CSV, no header) contains
     * "x64-based PC". A failure to run the command or an interrupt leaves false, so the 32-bit MSI
     * is chosen.
     */
    private boolean is64bitWindows()
    {
        final String searchString = "x64-based PC";
        logger.entering("DesktopDriversMgr", "is64bitWindows");
        boolean is64bit = false;
        try
        {
            Process p = Runtime.getRuntime().exec("systeminfo.exe /FO CSV /NH");
            OffloadedStreamReader stdErrRdr =
                                              new OffloadedStreamReader(p.getErrorStream(),
                                                      "Std Error Stream");
            OffloadedStreamReader stdInRdr =
                                             new OffloadedStreamReader(p.getInputStream(),
                                                     "Std Input Stream", searchString);
            stdErrRdr.start();
            stdInRdr.start();

            // The readers keep draining while this thread waits, so a large systeminfo output
            // can't block the child process.
            int exitValue = p.waitFor();
            logger.info("systeminfo.exe query exited with: " + exitValue);

            stdErrRdr.join();
            stdInRdr.join();

            // Read only after join, so the value written on the reader thread is visible here.
            is64bit = (null != stdInRdr.getFoundLine());

            logger.info("Windows 64 Bit Support Available: " + is64bit);
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "Couldn't find Novacom so Installing it", e);
        }
        catch (InterruptedException e) {
            logger.log(Level.WARNING, "Couldn't find Novacom so Installing it", e);
        }

        logger.info("-----is64bitWindows");
        return is64bit;
    }

    private InstallTypeNeeded doesWindowsDriverNeedUpdating()
    {
        final String searchString = "DisplayVersion";
        logger.entering("DesktopDriversMgr", "doesWindowsDriverNeedUpdating");
        // Stays NEW_INSTALL when reg.exe fails or the key is absent, since no DisplayVersion line
        // is then found.
        InstallTypeNeeded needsUpdating = InstallTypeNeeded.NEW_INSTALL;
        try
        {
            Process p =
                        Runtime.getRuntime()
                                .exec("reg.exe query " + NOVACOM_DRIVERS_WINDOWS_REG);

            OffloadedStreamReader stdErrRdr =
                                              new OffloadedStreamReader(p.getErrorStream(),
                                                      "Std Error Stream");
            OffloadedStreamReader stdInRdr =
                                             new OffloadedStreamReader(p.getInputStream(),
                                                     "Std Input Stream", searchString);
            stdErrRdr.start();
            stdInRdr.start();

            int exitValue = p.waitFor();
            logger.info("reg.exe query exited with: " + exitValue);

            stdErrRdr.join();
            stdInRdr.join();


            /*
             * Need to extract the version number here from the line.
             * "DisplayVersion    REG_SZ    1.2.0.6524"
             */
            String versionString = stdInRdr.getFoundLine();
            if (null != versionString) {
                versionString = versionString.trim();
                // Tracing the sample: whitespace splitting gives ["DisplayVersion", "REG_SZ",
                // "1.2.0.6524"]. Splitting the third token on dots gives ["1", "2", "0", "6524"],
                // and the last part, 6524, is the build compared below.
                String[] sarray = versionString.split("\\s+");
                String[] varray = sarray[2].split("\\.");
                int length = varray.length;

                if ((!varray[0].equals("1"))
                        || (getInternalPhoenixBuildVersion() > Integer.parseInt(varray[length - 1])))
                {
                    needsUpdating = InstallTypeNeeded.UPGRADE_INSTALL;
                } else {
                    needsUpdating = InstallTypeNeeded.NO_INSTALL_NEEDED;
                }
            }
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "Couldn't find Novacom so Installing it", e);
        }
        catch (InterruptedException e) {
            logger.log(Level.WARNING, "Couldn't find Novacom so Installing it", e);
        }

        logger.info("-----doesWindowsDriverNeedUpdating");

        return needsUpdating;
    }

    /**
     * Returns true when no update is needed or the package installer was opened; the exit code of
     * open is only logged. Any exception during extraction or launch gives false.
     */
    private boolean installMacOsXDrivers()
    {
        logger.entering("DesktopDriversMgr", "installMacOsXDrivers");
        boolean returnVal = true;
        String tempDir = System.getProperty("java.io.tmpdir");
        try
        {
            if (doesMacOsXDriverNeedUpdating())
            {
                logger.info("buffering drivers");

                //read a tar/gzipped folder in from resources and dump it into a temp dir,
                //then open the extracted installer package.

                final int BUFFER_SIZE = 2048;
                BufferedOutputStream dest = null;

                // Read the file from resources
                InputStream is = DesktopDriversMgr.class.getResourceAsStream(NOVACOM_DRIVERS_INSTALLER_MACOSX);

                GZIPInputStream gis = new GZIPInputStream(is);
                TarInputStream tis = new TarInputStream(gis);
                TarEntry entry = null;

                // Each entry is handled by kind: directory entries are created, and file entries
                // are copied and marked executable.
                while ((entry = tis.getNextEntry()) != null) {
                    // Entry names are appended to the temp directory with "/". For example,
                    // "NovacomInstaller.pkg/Contents/Info.plist" lands under
                    // tmpdir/NovacomInstaller.pkg/Contents/.
                    String entryFn = tempDir + "/" + entry.getName();

                    logger.info("Extracting: " + entryFn);
                    int count;
                    byte buf[] = new byte[BUFFER_SIZE];
                    if (entry.isDirectory()) {
                        File dirFile = new File(entryFn);
                        if (null != dirFile) {
                            // mkdirs also returns false when the directory already exists, so an
                            // extraction directory left over from an earlier run is taken as made.
                            if (!dirFile.mkdirs() && !dirFile.isDirectory()) {
                                throw new Exception("Unable to create Directory");
                            }
                        } else {
                            throw new Exception("Unable to create Directory");
                        }

                        continue;
                    }
                    File entryFile = new File(entryFn);
                    // FileOutputStream doesn't create parent directories, so a file entry depends
                    // on its directory entry coming earlier in the archive; otherwise an
                    // IOException ends the install with false.
                    dest = new BufferedOutputStream(new FileOutputStream(entryFile), BUFFER_SIZE);

                    // On this stream, -1 marks the end of the current entry, not of the whole
                    // archive.
                    while ((count = tis.read(buf, 0, BUFFER_SIZE)) != -1)
                    {
                        dest.write(buf, 0, count);
                    }
                    dest.flush();
                    dest.close();
                    // This copy doesn't carry the tar permission bits, so each extracted file is
                    // made executable for every user class.
                    execIgnoreOutput("chmod", "ugoa+x", entryFn);
                }
                tis.close();

                logger.info("installing drivers");
                // open -W blocks until the installer application exits, so the removal after it
                // can't pull files out from under a running install.
                int exitValue = execIgnoreOutput("open", "-W", tempDir + "/NovacomInstaller.pkg");
                logger.info("Pkg Installer exited with: " + exitValue);
                // Only the package tree is deleted; any other top-level entries of the archive
                // stay in the temp directory.
                execIgnoreOutput("rm", "-rf", tempDir + "/NovacomInstaller.pkg");

            }
            else {
                logger.finer("no need to update Mac OS drivers");
            }
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "IOException", e);
            returnVal = false;
        }
        catch (InterruptedException e) {
            logger.log(Level.WARNING, "InterruptedException", e);
            returnVal = false;
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception", e);
            returnVal = false;
        }

        return returnVal;
    }

    /**
     * Runs a command given as its argument list, so a path containing spaces stays one argument.
     * Output is only logged, and the exit code is returned to the caller.
     */
    private int execIgnoreOutput(String... cmd) throws IOException, InterruptedException
    {
        // exec with an array passes each element as its own argument, with no shell or tokenizing
        // involved.
        Process p = Runtime.getRuntime().exec(cmd);

        OffloadedStreamReader stdErrRdr =
                                          new OffloadedStreamReader(p.getErrorStream(),
                                                  "Std Error Stream");
        OffloadedStreamReader stdInRdr =
                                         new OffloadedStreamReader(p.getInputStream(),
                                                 "Std Input Stream");
        stdErrRdr.start();
        stdInRdr.start();

        int exitValue = p.waitFor();
        logger.info(String.join(" ", cmd) + " exited with: " + exitValue);

        stdErrRdr.join();
        stdInRdr.join();

        return exitValue;
    }

    /**
     * Returns true when the drivers are already current or msiexec finishes with an accepted code.
     * It returns false on I/O errors, on an interrupt, or on any other exit code.
     */
    private boolean installWindowsDrivers(boolean is64Bit)
    {
        logger.entering("DesktopDriversMgr", "installWindowsDrivers");
        String novacomDriver = NOVACOM_DRIVERS_INSTALLER_WINDOWS_32BIT;
        String novacomDriverInResource = NOVACOM_DRIVERS_INSTALLER_RESOURCE_PATH_WINDOWS_32BIT;

        // If 64-bit, let's use the 64-bit driver (*_x64.msi).
        if (is64Bit) {
            novacomDriver = NOVACOM_DRIVERS_INSTALLER_WINDOWS_64BIT;
            novacomDriverInResource = NOVACOM_DRIVERS_INSTALLER_RESOURCE_PATH_WINDOWS_64BIT;
        }

        String tempDir = System.getProperty("java.io.tmpdir");
        // Fixed name in the temp directory, overwritten on each install.
        File novacomInstallerFile = new File(tempDir + "/" + novacomDriver);

        // Read the MSI file bytes from the Resources folder on the jar 
        // and write them to a temp location using the proper file name
        // before attempting to load/install them.
        boolean returnVal = true;
        try
        {
            InstallTypeNeeded installType = doesWindowsDriverNeedUpdating();

            if (InstallTypeNeeded.NO_INSTALL_NEEDED != installType) {
                logger.info("reading in driver to stream");
                // try-with-resources closes both streams before msiexec starts, so the MSI on disk
                // is complete and no longer held open.
                try (FileOutputStream os = new FileOutputStream(novacomInstallerFile);
                     InputStream is = DesktopDriversMgr.class.getResourceAsStream(novacomDriverInResource)) {

                    byte[] buf = new byte[1024];
                    int len;

                    // read returns -1 at the end of the resource; a zero-length read can't occur
                    // because buf isn't empty.
                    while ((len = is.read(buf)) > 0)
                    {
                        os.write(buf, 0, len);
                    }
                }

                int exitValue = 0;
                if (InstallTypeNeeded.NEW_INSTALL == installType) {
                    logger.info("New Windows Driver Install");
                    // /passive shows only a progress bar, with no prompts.
                    exitValue = execIgnoreOutput("msiexec", "/i", novacomInstallerFile.getAbsolutePath(), "/passive");
                } else {
                    logger.info("Upgrade Windows Driver Install");
                    // REINSTALL=ALL with REINSTALLMODE=vomus reinstalls every feature of the
                    // registered product from the new package. It recaches the package, replaces
                    // older or missing files, and rewrites machine and user registry data and
                    // shortcuts. /norestart keeps Windows from rebooting on its own.
                    exitValue =
                                execIgnoreOutput("msiexec", "/i", novacomInstallerFile.getAbsolutePath(),
                                        "REINSTALL=ALL", "REINSTALLMODE=vomus", "/norestart", "/passive");
                }

                // A non-zero msiexec exit code makes the install count as failed, except 3010
                // (installed, a restart is needed).
                logger.info("MSIEXED exited with: " + exitValue);
                if (0 != exitValue && 3010 != exitValue) {
                    returnVal = false;
                }
            }
            else {
                logger.info("Windows drivers already up to date");
            }
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "IOException", e);
            returnVal = false;
        }
        catch (InterruptedException e) {
            logger.log(Level.WARNING, "InterruptedException", e);
            returnVal = false;
        }

        logger.info("-----installWindowsDrivers");
        return returnVal;
    }

    private boolean installLinuxDrivers()
    {
        // No driver package is installed on Linux; the check always reports success.
        return true;
    }

    /**
     * Queries pkgutil for the version of the installed Novacom package.
     * 
     * @return the installed package version, or 0 if it couldn't be determined.
     */
    private Integer getSnowLeopardNovacomInstallerPkgVersion()
    {
        final String searchString = "version";
        Integer version = 0;

        try {

            // Runs through sh -c, so the whole query is passed as one command string.
            String[] args = { "sh", "-c", "pkgutil --pkg-info palm.novaInstaller.macnovainstaller.pkg" };

            Process p = Runtime.getRuntime().exec(args);

            OffloadedStreamReader stdErrRdr =
                                              new OffloadedStreamReader(p.getErrorStream(),
                                                      "Std Error Stream");
            OffloadedStreamReader stdOutRdr =
                                              new OffloadedStreamReader(p.getInputStream(),
                                                      "Std Input Stream", searchString);
            stdErrRdr.start();
            stdOutRdr.start();

            int exitValue = p.waitFor();
            logger.info("pkgutil query exited with: " + exitValue);

            // Only the stdout reader must finish before its found line is read; the stderr reader
            // just logs.
            stdOutRdr.join();

            String versionString = stdOutRdr.getFoundLine();

            logger.info("pkgutil query returned " + versionString);

            if (null != versionString) {
                versionString = versionString.trim();
                String[] sarray = versionString.split(" ");
                // For the line "version: 12", splitting on a single space gives ["version:",
                // "12"], which parses to 12. A different layout throws an unchecked exception that
                // this method doesn't catch; doesMacOsXDriverNeedUpdating catches it and installs.
                version = Integer.parseInt(sarray[1]);

                logger.info("pkgutil version is " + version);
            }
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "couldn't get package info so returning 0 ", e);
        }
        catch (InterruptedException e) {
            logger.log(Level.WARNING, "couldn't get package info so returning 0", e);
        }

        return version;
    }

    /**
     * Checks the OS type and attempts to install the appropriate driver on the
     * host.
     * 
     * @return whether the driver installation was successful.
     */
    public boolean checkAndInstallDrivers()
    {
        logger.entering("DesktopDriversMgr", "checkAndInstallDrivers");
        boolean returnVal = true;
        // Upper-casing lets Windows be matched by substring, for example "WINDOWS 10". Mac and
        // Linux must match exactly, and any other name reports failure.
        String osName = System.getProperty("os.name").toUpperCase();

        logger.info("Java Os Name: " + osName);
        logger.info("Java Os Arch: " + System.getProperty("os.arch").toUpperCase());
        logger.info("Java Os version: " + System.getProperty("os.version"));
        logger.info("java version: " + System.getProperty("java.version"));
        logger.info("java home: " + System.getProperty("java.home"));
        logger.info("java tmp dir: " + System.getProperty("java.io.tmpdir"));
        logger.info("java vendor: " + System.getProperty("java.vendor"));
        logger.info("java vm version: " + System.getProperty("java.vm.version"));
        logger.info("java vm vendor: " + System.getProperty("java.vm.vendor"));
        logger.info("user lang: " + System.getProperty("user.lang"));

        if (osName.contains("WINDOWS")) {
            // The architecture check runs first because it picks which MSI installWindowsDrivers
            // copies and runs.
            returnVal = installWindowsDrivers(is64bitWindows());
        } else if (osName.equals("MAC OS X")) {
            returnVal = installMacOsXDrivers();
        } else if (osName.equals("LINUX")) {
            returnVal = installLinuxDrivers();
        } else {
            logger.warning("Unsupported System");
            returnVal = false;
        }

        logger.info("-----checkAndInstallDrivers");

        return returnVal;
    }
}
