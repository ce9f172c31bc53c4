package com.belraria.nova.installer.core;

import javax.swing.JOptionPane;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Asks whether to upgrade the device or restore the previous build with its saved data, and hands
 * the answer, "upgrade" or "restore", to the flasher. Closing the dialog chooses "upgrade".
 */
public class UpgradePopupWindow {
	public static final String UPGRADE = "upgrade";
	public static final String RESTORE = "restore";

	public static void createGUI(final FlasherThread flasher) {
		// This runs later on the Swing event thread. createGUI returns at once, and the flasher
		// gets the choice only after the user answers.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane pane = new JOptionPane(
						"Data from a previous build was found on the device.\n"
						+ "Upgrade to the new build, or restore the previous build and its data?",
						JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
						new Object[] { UPGRADE, RESTORE }, UPGRADE);
				JDialog dialog = pane.createDialog(null, "Upgrade or Restore");
				// modal: returns once a choice is made or the dialog is closed
				dialog.setVisible(true);
				dialog.dispose();
				// Any value other than RESTORE, including the value left when the dialog is
				// closed, becomes UPGRADE.
				flasher.setUpgradeRestoreChoice(RESTORE.equals(pane.getValue()) ? RESTORE : UPGRADE);
			}
		});
	}
}
