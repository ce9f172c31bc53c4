/*
 * Shows a centered warning screen for an unplugged device: a large warning icon above a bold label
 * and a plain label. Only the flow button text changes; its enabled and visible flags keep
 * CardBase's defaults, and the background key is BACKGROUND_NO_WARNING_ICON.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Component;
import java.awt.Font;

public class DeviceUnpluggedCard extends CardBase {
	private static final long serialVersionUID = 160999034303877240L;

	public DeviceUnpluggedCard(CardController cardController) {
		super(cardController);

		initFlowButton(Messages.getString("DeviceUnpluggedCard.0"), null, null); //$NON-NLS-1$
		
		setBoxAligmnet(Component.CENTER_ALIGNMENT);
		// Adds a 27-pixel square gap above the icon.
		addFiller(27);
        addIcon("/resources/big_warning.png"); //$NON-NLS-1$
		addFiller();
		addLabel(Messages.getString("DeviceUnpluggedCard.1"), Font.BOLD); //$NON-NLS-1$
		addFiller();
		addLabel(Messages.getString("DeviceUnpluggedCard.2"), Font.PLAIN); //$NON-NLS-1$
        initBackground(CardController.BACKGROUND_NO_WARNING_ICON);
	}
}
