/*
 * Builds a centered failure screen with a warning icon, a failure message and a one-line row made
 * of a label, a link-styled button and a second label. Components are stacked top to bottom in the
 * order of the add calls, and the background is set last.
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

public class TokenMismatchFailedCard extends CardBase {

	private static final long serialVersionUID = 160999034303877240L;
	public TokenMismatchFailedCard(CardController cardController) {
		super(cardController);
		initFlowButton(Messages.getString("FlashingFailedCard.0"),
				null, null);

		setBoxAligmnet(Component.CENTER_ALIGNMENT);
		addFiller(27);
		addIcon("/resources/big_warning.png");
		addFiller();
		// Message key FlashingFailedCard.6 selects the failure text shown on this card.
		addLabel(Messages.getString("FlashingFailedCard.6"), Font.PLAIN);
		addFiller();
		
		// A transparent, flow-centered panel keeps the label, link and label together on one line
		// over the card background.
		JPanel textWithLink = new JPanel();
		textWithLink.setLayout(new FlowLayout(FlowLayout.CENTER));
		textWithLink.setAlignmentX(Component.CENTER_ALIGNMENT);
		textWithLink.setOpaque(false);

		// White 12-point SansSerif on a non-opaque label, so the background shows through.
		JLabel label = new JLabel(Messages.getString("FlashingFailedCard.1"));
		label.setFont(new Font("SansSerif", Font.PLAIN, 12));
		label.setAlignmentX(boxAlignment);
		label.setOpaque(false);
		label.setVisible(true);
		label.setForeground(Color.WHITE);
		textWithLink.add(label);

		// The anchor only gives the text link styling; a click fires an ActionEvent that
		// cardController handles by its action command.
		JButton linkButton = new JButton("<html><a href=\"http://www.vendor.example\">"+Messages.getString("FlashingFailedCard.2")+"</a> </html>");
		linkButton.setName("NoStyleButton");
		linkButton.setActionCommand("launchTokenMismatchHelp");
		linkButton.addActionListener(cardController);
		textWithLink.add(linkButton);

		label = new JLabel(Messages.getString("FlashingFailedCard.3"));
		label.setFont(new Font("SansSerif", Font.PLAIN, 12));
		label.setAlignmentX(boxAlignment);
		label.setOpaque(false);
		label.setVisible(true);
		label.setForeground(Color.WHITE);
		textWithLink.add(label);

		add(textWithLink);
        
		// Set after all content has been added.
		initBackground(CardController.BACKGROUND_NO_WARNING_ICON);
	}
}
