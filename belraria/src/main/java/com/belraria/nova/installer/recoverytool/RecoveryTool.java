/*
 * Starts the program: any command-line argument sends control to command-line flashing, while no
 * arguments schedules the GUI on the Swing event thread. The GUI path first attaches a rotating
 * log file to the shared logger, a step the command-line path does not take.
 */
package com.belraria.nova.installer.recoverytool;

import com.belraria.nova.installer.core.LoggerUtils;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;

public class RecoveryTool {
    /**
     * The shared logger name that ConfigFileMgr and MainFlasher also use.
     */
    public static final String LOGGER = "com.belraria.recoverytool";
    public static final String LOGGER_FILE_NAME = "PalmWebOsRecoveryToolLog";

    static CardController cardController;

    private static void initLogger()
    {
        Logger logger = Logger.getLogger(LOGGER);
        LoggerUtils.getInstance().setGlobalLogger(logger);

        Handler fileHandler;
        Formatter simpleFormatter;

        try {
            // we keep up to 3 log files, and rotate after 200K of data
            fileHandler = new FileHandler("%t/"+LOGGER_FILE_NAME+ "%u.log",
                                           200000, 3, true);
            simpleFormatter = new SimpleFormatter();
            fileHandler.setFormatter(simpleFormatter);
            logger.addHandler(fileHandler);

        } catch (SecurityException e) {
            // If the file handler cannot be made, logging goes on without it.
            logger.log(Level.WARNING,"Couldn't Add Logging Handle", e);
        } catch (IOException e) {
             logger.log(Level.WARNING,"Couldn't Add Logging Handle", e);
        }
    }

    public static void main(String[] args) {
        if (args.length != 0) {
            CmdLineInterface.cmdLineMain(args);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        initLogger();
                        cardController = new CardController();
                    }
                });
        }
    }

}
