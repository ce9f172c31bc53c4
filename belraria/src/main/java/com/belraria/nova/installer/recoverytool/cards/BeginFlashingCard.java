/*
 * Shows one wrapped, left-aligned text block built by joining three message strings, with no
 * separator, and keeps every button and background setting from CardBase's defaults.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Font;

public class BeginFlashingCard extends CardBase {
	private static final long serialVersionUID = 3452713558269498211L;

	public BeginFlashingCard(CardController cardController) {
		super(cardController);
		addFiller(5); 
		addText(Messages.getString("BeginFlashingCard.2") + Messages.getString("BeginFlashingCard.4") + Messages.getString("BeginFlashingCard.3"), true, Font.PLAIN); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
