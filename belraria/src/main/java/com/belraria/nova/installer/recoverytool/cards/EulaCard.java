/*
 * Shows the license as HTML in a read-only editor pane inside a scroll pane. The page path is
 * itself a message string, so each language can point at its own resource. The flow button text is
 * replaced, and the second button is hidden with empty text.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.recoverytool.CardController;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class EulaCard extends CardBase {

	private static final long serialVersionUID = -4305772223064575590L;

	public EulaCard(CardController cardController) {
		super(cardController);
		
		initFlowButton(Messages.getString("EulaCard.0"), null, null); //$NON-NLS-1$
		initSecondButton("", false); //$NON-NLS-1$
		
		JEditorPane eulaText = new JEditorPane();
		eulaText.setContentType("text/html"); //$NON-NLS-1$
		eulaText.setEditable(false);
		// If the resource is missing, url is null; setPage reports a null page as an IOException,
		// which the catch below handles.
		URL url = getClass().getResource(Messages.getString("EulaCard.1")); //$NON-NLS-1$
		try {
			eulaText.setPage(url);
		} catch (IOException e) {
            // A failed load is printed and also logged at WARNING level; the card is still built,
            // with an empty pane.
            e.printStackTrace();
            Logger log = LoggerUtils.getInstance().getLogger("EulaCard"); //$NON-NLS-1$
            log.log(Level.WARNING, "", e); //$NON-NLS-1$
		}

		// The scroll pane lets long license text scroll inside the card.
		JScrollPane scrollPane = new JScrollPane(eulaText);
		add(scrollPane);
	}
}
