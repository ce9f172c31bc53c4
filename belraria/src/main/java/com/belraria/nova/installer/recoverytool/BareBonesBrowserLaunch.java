package com.belraria.nova.installer.recoverytool;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a page in the system browser for the help buttons. It runs on the Swing thread, so a
 * failure is logged and never thrown.
 */
public class BareBonesBrowserLaunch {
	private static final Logger logger = Logger.getLogger(RecoveryTool.LOGGER);

	/**
	 * A malformed url, or a platform where Desktop browsing is unsupported, ends in the catch
	 * below and is only logged.
	 */
	public static void openURL(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to open a browser on " + url, e);
		}
	}
}
