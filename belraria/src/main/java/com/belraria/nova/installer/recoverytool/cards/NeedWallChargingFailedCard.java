/*
 * Failure screen for a charging problem: a warning icon, a wrapped message, and then a help-link
 * row laid out like FlashingFailedCard's. It reuses FlashingFailedCard's message keys for the
 * button, link and label text. Its link sends the action command "launchTokenMismatchHelp" to the
 * controller, which is registered as the link's ActionListener. The flow button text changes,
 * while its flags keep CardBase's defaults.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NeedWallChargingFailedCard extends CardBase {
	private static final long serialVersionUID = 160999034303877240L;

	public NeedWallChargingFailedCard(CardController cardController) {
		super(cardController);

		initFlowButton(Messages.getString("FlashingFailedCard.0"), null, null); //$NON-NLS-1$
		
		setBoxAligmnet(Component.CENTER_ALIGNMENT);
		// Adds a 15-pixel square gap above the icon, where FlashingFailedCard uses 27.
		addFiller(15);
        addIcon("/resources/big_warning.png"); //$NON-NLS-1$
		addFiller();
		// addText wraps at word boundaries, so a long message stays within the card's width,
		// unlike the single-line label FlashingFailedCard uses.
		addText(Messages.getString("FlashingFailedCard.10"), true, Font.PLAIN);  //$NON-NLS-1$
		
		JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // Matches the card's alignment.
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setOpaque(false);

	    JLabel beforeLinkLabel = new JLabel(Messages.getString("FlashingFailedCard.1")); //$NON-NLS-1$
		beforeLinkLabel.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		beforeLinkLabel.setAlignmentX(boxAlignment);
		beforeLinkLabel.setOpaque(false);
		beforeLinkLabel.setVisible(true);
		beforeLinkLabel.setForeground(Color.WHITE);
		panel.add(beforeLinkLabel);
		
	    // A click anywhere on the button fires its action; the anchor markup only gives the text
	    // link styling.
	    JButton linkButton = new JButton("<html><a href=\"http://www.recovery-help.example\">" + Messages.getString("FlashingFailedCard.2") + "</a> </html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    linkButton.setName("NoStyleButton"); //$NON-NLS-1$
	    // This command lets the controller tell this link apart from FlashingFailedCard's
	    // "launchHelp" link.
	    linkButton.setActionCommand("launchTokenMismatchHelp"); //$NON-NLS-1$
	    linkButton.addActionListener(cardController);
	    
		panel.add(linkButton);

		JLabel middleLinkLabel = new JLabel(Messages.getString("FlashingFailedCard.3")); //$NON-NLS-1$
		middleLinkLabel.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		middleLinkLabel.setAlignmentX(boxAlignment);
		middleLinkLabel.setOpaque(false);
		middleLinkLabel.setVisible(true);
		middleLinkLabel.setForeground(Color.WHITE);
		panel.add(middleLinkLabel);

	    add(panel);
        // Already the base default. The other failure cards use BACKGROUND_NO_WARNING_ICON.
        initBackground(CardController.BACKGROUND_NORMAL);
	}
}
