/*
 * Final screen after flashing: a large bold heading in its own centered FlowLayout panel, followed
 * by a wrapped text block, on the BACKGROUND_NO_WARNING_ICON background. Only the flow button text
 * is replaced; its flags and the second button keep CardBase's defaults.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class EndFlashingCard extends CardBase {
	private static final long serialVersionUID = 160999034303877240L;

	public EndFlashingCard(CardController cardController) {
		super(cardController);

		initFlowButton(Messages.getString("EndFlashingCard.0"), null, null); //$NON-NLS-1$
		
		setBoxAligmnet(Component.LEFT_ALIGNMENT);
		
		// This repeats the settings adCenteredText uses, but with bold 18-point text and the
		// panel's alignment given directly instead of read from boxAlignment.
		JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // Matches the other children, so BoxLayout lines them up.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setOpaque(false);
        JTextArea area = new JTextArea(Messages.getString("EndFlashingCard.1"));  //$NON-NLS-1$
        area.setFont(new Font("SansSerif", Font.BOLD, 18)); //$NON-NLS-1$
        // With no wrapping, a heading wider than the card stays on one line.
        area.setLineWrap(false);
        area.setWrapStyleWord(false);
        area.setEditable(false);
        area.setForeground(Color.WHITE);
        area.setOpaque(false);
        area.setVisible(true);
		panel.add(area);
		add(panel);
		
		addFiller();
		// The two fragments are joined with no separator.
		addText(Messages.getString("EndFlashingCard.2") + Messages.getString("EndFlashingCard.4"), true, Font.PLAIN);  //$NON-NLS-1$ //$NON-NLS-2$
        initBackground(CardController.BACKGROUND_NO_WARNING_ICON);
	}
}
