/*
 * Prompts for a device with a flow button that is disabled but visible, on the device-attach
 * background. Each showing starts a device lookup through the controller before the base class
 * pushes its button and background settings.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Font;

public class BootiefyCard extends CardBase {
	private static final long serialVersionUID = -4515098162639336460L;

	public BootiefyCard(CardController cardController) {
		super(cardController);

		initFlowButton(Messages.getString("CardBase.0"), false, true); //$NON-NLS-1$
		
		addFiller();
		// The six fragments are joined in the order 6, 1, 2, 3, 4, 5 with no separator, so any
		// spacing must be inside the strings themselves.
		addText(Messages.getString("BootiefyCard.6") + Messages.getString("BootiefyCard.1") + Messages.getString("BootiefyCard.2")+ Messages.getString("BootiefyCard.3") + Messages.getString("BootiefyCard.4") + Messages.getString("BootiefyCard.5"), true, Font.PLAIN); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		initBackground(CardController.BACKGROUND_DEVICE_ATTACH);
	}
	
	public void setVisible(boolean aFlag)
   	{   		
		if (aFlag)
		{
   			cardController.lookForDevice(null);			
		}
		super.setVisible(aFlag);
   	}
}
