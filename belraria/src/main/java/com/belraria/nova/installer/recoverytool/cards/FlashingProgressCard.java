/*
 * Shows flashing progress on a percentage bar. Unlike the other cards' setVisible overrides, this
 * one calls super first, so the controller already holds this card as current before startFlash
 * runs. progressShowing is cleared after startFlash returns. setPercent moves the bar and, on its
 * first call after that, clears indeterminate mode.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JProgressBar;

public class FlashingProgressCard extends CardBase {
	private static final long serialVersionUID = 3355920722169391210L;
	
	JProgressBar progressBar;
	boolean progressShowing = false;

	public FlashingProgressCard(CardController cardController) {
		super(cardController);
		
		initFlowButton(Messages.getString("CardBase.0"), false, null); //$NON-NLS-1$
		setBoxAligmnet(Component.CENTER_ALIGNMENT);
        addIcon("/resources/recovering.png"); //$NON-NLS-1$
        addFiller();
        
        // The range is 0 to 100, so setPercent(50) fills half the bar and the painted string reads
        // 50%.
        progressBar = new JProgressBar( 0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        add( progressBar);

        addFiller(5);
        addLabel(Messages.getString("FlashingProgressCard.2"), Font.BOLD); //$NON-NLS-1$
        addLabel(Messages.getString("FlashingProgressCard.3"), Font.PLAIN); //$NON-NLS-1$
	}

	public void setPercent( int percent) {
		progressBar.setValue( percent);
		// Only the first call after a showing touches the indeterminate mode.
		if ( progressShowing == false) {
			progressBar.setIndeterminate( false);
			progressShowing = true;
		}
	}
	
	public void setVisible( boolean aFlag) {
		super.setVisible( aFlag);
		if ( aFlag) {
			cardController.startFlash();
			progressShowing = false;
		}
	}
}
