/*
 * Asks the user to confirm the language choice with a centered icon and a large bold prompt, and
 * shows both buttons. The button texts are the constants GREEN_CHECKBOX_BUTTON and RED_EX_BUTTON
 * rather than message strings, and they reach the controller when the card is shown.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Component;
import java.awt.Font;
import java.util.Properties;

import javax.swing.JComboBox;

public class ConfirmLanguageCard extends CardBase {
    private static final long serialVersionUID = -5867623326345888337L;

    public static final String GREEN_CHECKBOX_BUTTON = "GreenCheckboxButton"; //$NON-NLS-1$

    public static final String RED_EX_BUTTON = "RedExButton"; //$NON-NLS-1$

    JComboBox langPicker;

    Properties langPickerProps = null;

    public ConfirmLanguageCard(CardController cardController) {
        super(cardController);

        // Alignment is set before any helper adds children, so the icon and label come out
        // centered.
        setBoxAligmnet(Component.CENTER_ALIGNMENT);
        initSecondButton(RED_EX_BUTTON, true);
        initFlowButton(GREEN_CHECKBOX_BUTTON, true, true);

        addFiller();
        addIcon("/resources/languages.png"); //$NON-NLS-1$
        addFiller();
        addLabel(Messages.getString("ConfirmLanguageCard.0"), Font.BOLD, 18); //$NON-NLS-1$
    }

}
