/*
 * Shows a charging screen whose progress bar starts in indeterminate mode. Each time the card is
 * shown, it asks the controller to start charging and clears progressShowing. The first current
 * reported through batterySetCurrent after that switches the bar to a determinate 0–25 display.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JProgressBar;

public class BatteryChargingCard extends CardBase {
	private static final long serialVersionUID = 160999034303877240L;
    JProgressBar progressBar;
    boolean progressShowing;

    public BatteryChargingCard(CardController cardController) {
		super(cardController);

		initFlowButton(Messages.getString("CardBase.0"), false, null); //$NON-NLS-1$
		setBoxAligmnet(Component.CENTER_ALIGNMENT);
        addIcon("/resources/charging.png"); //$NON-NLS-1$
        addFiller();

        // The range is 0 to 25, so a reported value of 25 fills the bar. JProgressBar's model
        // clamps values outside that range to the nearest end.
        progressBar = new JProgressBar(0, 25);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setIndeterminate(true);
        progressBar.setAlignmentX(boxAlignment);
        add(progressBar);

        addFiller(5);
        addLabel(Messages.getString("BatteryChargingCard.1"), Font.PLAIN); //$NON-NLS-1$
        addFiller(5);
        addLabel(Messages.getString("BatteryChargingCard.2"), Font.BOLD); //$NON-NLS-1$
        addLabel(Messages.getString("BatteryChargingCard.3"), Font.PLAIN); //$NON-NLS-1$
    }

    public void setVisible(boolean aFlag) {
        if (aFlag) {
            cardController.startBatteryCharge();
            // The flag is cleared before super.setVisible, so the first current reported after
            // this showing is treated as the first one.
            progressShowing = false;
        }
        super.setVisible(aFlag);
    }

    public void batterySetCurrent(int current) {
        progressBar.setValue(current);
        // Only the first call after a showing changes the indeterminate mode; later calls just
        // move the value.
        if (!progressShowing) {
            progressBar.setIndeterminate(false);
            progressShowing = true;
        }
    }

}
