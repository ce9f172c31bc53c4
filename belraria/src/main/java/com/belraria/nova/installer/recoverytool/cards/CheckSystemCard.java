/*
 * Shows an animated activity icon while the controller runs a system check. The constructor loads
 * twelve numbered frames. Each setVisible(true) starts the check and a new
 * ActivityIndicatorUpdater thread, which advances the frame every 90 ms and passes the icon change
 * to the Swing event thread. Hiding the card interrupts that thread, which ends its loop.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Component;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CheckSystemCard extends CardBase {
	private static final long serialVersionUID = 8088751388195998720L;

	/**
	 * The frame index is not reset between showings, so the next updater thread resumes from the
	 * last frame shown.
	 */
	int activityIndicatorStage = 0;
	JLabel activiyIndicatorLabel;
	
	private ActivityIndicatorUpdater activityIndicatorUpdater;
	private static final String ACTIVITY_ICON_BASE = "activity-";
	private static final int NUM_ACTIVITY_ICONS = 12;
	private ImageIcon[] activityIcons;
	
    /**
     * The loop runs until the thread is interrupted. An interrupt that arrives between sleeps
     * leaves the interrupt flag set, so the next sleep throws at once and the loop still breaks.
     */
    private class ActivityIndicatorUpdater extends Thread {
    	
    	public void run() {
    		while (true) {
    			try {
    				sleep(90);
    			} catch (InterruptedException ie) {
    				break;
    			}
    			// The index wraps after the last frame: with 12 icons it runs 0 through 11 and
    			// then returns to 0.
    			if (activityIndicatorStage >= activityIcons.length-1) {
    				activityIndicatorStage = 0;
    			} else {
    				activityIndicatorStage++;
    			}
    			// The index is copied to a final local, so the queued task shows the frame chosen
    			// now even if the thread advances again before the task runs.
    			final int stage = activityIndicatorStage;
    			SwingUtilities.invokeLater(() -> activiyIndicatorLabel.setIcon(activityIcons[stage]));
    		}
    	}
    }
	
	public CheckSystemCard(CardController cardController) {
		super(cardController);
		
		initFlowButton(Messages.getString("CardBase.0"), false, null); //$NON-NLS-1$
		setBoxAligmnet(Component.CENTER_ALIGNMENT);
        addFiller(15);

        activityIcons = new ImageIcon[NUM_ACTIVITY_ICONS];
        for (int i = 0; i < NUM_ACTIVITY_ICONS; i++) {
        	// Frames are named activity-1.png through activity-12.png, so array slot i holds frame
        	// i+1.
        	String resource = "/resources/" + ACTIVITY_ICON_BASE + (i + 1) + ".png"; //$NON-NLS-1$
            URL imgURL = getClass().getResource(resource);
            activityIcons[i] = new ImageIcon(imgURL, resource);        	
        }
        activiyIndicatorLabel = new JLabel(activityIcons[activityIndicatorStage]);
        activiyIndicatorLabel.setBounds(0, 0, activityIcons[activityIndicatorStage].getIconWidth(), activityIcons[activityIndicatorStage].getIconHeight());
        activiyIndicatorLabel.setAlignmentX(boxAlignment);
        activiyIndicatorLabel.setOpaque(false);
        add(activiyIndicatorLabel);
        
		addFiller();
		addLabel(Messages.getString("CheckSystemCard.0"), Font.PLAIN); //$NON-NLS-1$
	}
	
	public void setVisible(boolean aFlag)
	{
		if (aFlag) {
			cardController.startCheckSystem();
			// A new thread is created on each showing because a Thread can be started only once.
			activityIndicatorUpdater = new ActivityIndicatorUpdater();
			activityIndicatorUpdater.start();
		} else {
			// stop the animation thread when the card is hidden
			if (activityIndicatorUpdater != null) {
				activityIndicatorUpdater.interrupt();
			}
			activityIndicatorUpdater = null;
		}
		super.setVisible(aFlag);
	}

}
