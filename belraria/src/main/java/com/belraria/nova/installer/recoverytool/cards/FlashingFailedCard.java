/*
 * Failure screen after flashing: a centered warning icon and message, then one row with a help
 * link between two labels. The link is a JButton with the controller registered as its
 * ActionListener, so a click sends the command "launchHelp". The HTML anchor only gives the text
 * link styling. The flow button text changes, while its flags keep CardBase's defaults.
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

public class FlashingFailedCard extends CardBase {
	private static final long serialVersionUID = 160999034303877240L;

	public FlashingFailedCard(CardController cardController) {
		super(cardController);

		initFlowButton(Messages.getString("FlashingFailedCard.0"), null, null); //$NON-NLS-1$
		
		setBoxAligmnet(Component.CENTER_ALIGNMENT);
		// Adds a 27-pixel square gap above the icon.
		addFiller(27);
        addIcon("/resources/big_warning.png"); //$NON-NLS-1$
		addFiller();
		addLabel(Messages.getString("FlashingFailedCard.4"), Font.PLAIN); //$NON-NLS-1$
		addFiller();
		
		// FlowLayout keeps the leading label, link and trailing label on one centered row, aligned
		// as the card is.
		JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setOpaque(false);

	    JLabel beforeLinkLabel = new JLabel(Messages.getString("FlashingFailedCard.1")); //$NON-NLS-1$
		beforeLinkLabel.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		beforeLinkLabel.setAlignmentX(boxAlignment);
		beforeLinkLabel.setOpaque(false);
		beforeLinkLabel.setVisible(true);
		beforeLinkLabel.setForeground(Color.WHITE);
		panel.add(beforeLinkLabel);
		
	    // A click anywhere on the button fires its action; the markup does not open anything by
	    // itself.
	    JButton linkButton = new JButton("<html><a href=\"http://www.recovery-help.example\">" + Messages.getString("FlashingFailedCard.2") + "</a> </html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    linkButton.setName("NoStyleButton"); //$NON-NLS-1$
	    // The controller tells links apart by this command; NeedWallChargingFailedCard sends
	    // "launchTokenMismatchHelp" from an otherwise matching row.
	    linkButton.setActionCommand("launchHelp"); //$NON-NLS-1$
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
        // The background key is read only when the card is shown, so setting it last in the
        // constructor changes nothing.
        initBackground(CardController.BACKGROUND_NO_WARNING_ICON);
	}
}
