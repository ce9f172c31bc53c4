/*
 * Asks the user to connect a device, with a wrapped text block, a flow button that is disabled but
 * visible, and the device-attach background. Each showing first asks the controller to look for
 * the device, and then the base class pushes the button and background settings.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Font;

import javax.swing.JLabel;

public class ConnectDeviceCard extends CardBase {
    private static final long serialVersionUID = 8088751388195998720L;

    JLabel checkingSystem;
    JLabel allChecksDone;

    public ConnectDeviceCard(CardController cardController) {
        super(cardController);

        initFlowButton(Messages.getString("CardBase.0"), false, true); //$NON-NLS-1$

        addFiller(5);
        addText(Messages.getString("ConnectDeviceCard.1") + Messages.getString("ConnectDeviceCard.3"), true, Font.PLAIN); //$NON-NLS-1$ //$NON-NLS-2$
        // Only the stored key changes here, and it is read when the card is shown, so calling this
        // after adding the text has the same effect.
        initBackground(CardController.BACKGROUND_DEVICE_ATTACH);
    }

    public void setVisible(boolean aFlag) {
        if (aFlag) {
            cardController.lookForDevice(null);
        }
        super.setVisible(aFlag);
    }
}
