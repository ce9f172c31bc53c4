/*
 * Base for the installer screens: a transparent panel with a vertical BoxLayout that subclasses
 * fill in their constructors through the add helpers. Subclasses store background, button text and
 * button flags through the init methods. setVisible(true) then pushes those values to the shared
 * CardController and registers the card as current. Each helper reads boxAlignment when it is
 * called, so setBoxAligmnet must run before adding the components it should affect.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public abstract class CardBase extends JPanel {
    
	private static final long serialVersionUID = 4248759736250976385L;
	
    /**
     * This background key is passed to the controller on every showing; it stays BACKGROUND_NORMAL
     * unless initBackground replaces it.
     */
    String background = CardController.BACKGROUND_NORMAL;
    
    protected CardController cardController;
    
    /**
     * Button settings are only stored here; they take effect when setVisible(true) hands them to
     * the controller.
     */
    String flowButtonText = Messages.getString("CardBase.0"); //$NON-NLS-1$
    boolean flowButtonEnabled = true;
    boolean flowButtonVisible = true;
    String secondButtonText = Messages.getString("CardBase.1"); //$NON-NLS-1$
    boolean secondButtonVisible = true;
    
    /**
     * Every add helper reads this at call time, so changing it later does not move components that
     * were already added.
     */
    float boxAlignment = Component.LEFT_ALIGNMENT;

    /**
     * These are message keys, while flowButtonText and secondButtonText hold the strings resolved
     * from them.
     */
    public final static String flowButtonDefaultString = "CardBase.0"; //$NON-NLS-1$
    public final static String secondButtonDefaultString = "CardBase.1"; //$NON-NLS-1$
    
    /*
     * Init properties
     */
    protected void initBackground(String theBg) {
        background = theBg;
    }
    
    protected void setBoxAligmnet(float theAlignX) {
        boxAlignment = theAlignX;
    }
    
    /**
     * A null argument leaves the current value unchanged. For example, initFlowButton(text, null,
     * null) changes only the text and keeps the button enabled and visible.
     */
    protected void initFlowButton(String theText, Boolean theEnabled, Boolean isVisible) {
        if (theText != null) {
            flowButtonText = theText;
        }
        if (theEnabled != null) {
            flowButtonEnabled = theEnabled;
        }
        if (isVisible != null) {
            flowButtonVisible = isVisible;
        }
    }
    
    protected void initSecondButton(String theText, Boolean isVisible) {
        if (theText != null) {
            secondButtonText = theText;
        }
        if (isVisible != null) {
            secondButtonVisible = isVisible;
        }
    }
    
    /*
     * UI Helpers
     */
    protected JPanel adCenteredText(String theText, int style, int size) {
        // Wrapping the area in a centered FlowLayout panel keeps the text at its natural width and
        // centers it in the row; line wrapping is off, so each line stays whole.
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.setAlignmentX(boxAlignment);
        panel.setOpaque(false);
        JTextArea area = new JTextArea(theText);
        area.setFont(new Font("SansSerif", style, size)); //$NON-NLS-1$
        area.setLineWrap(false);
        area.setWrapStyleWord(false);
        area.setEditable(false);
        area.setForeground(Color.WHITE);
        area.setOpaque(false);
        area.setVisible(true);
		panel.add(area);
		add(panel);
        return panel;
    }

    protected JLabel addLabel(String theText, int style) {
        // Labels default to 12-point text.
        return addLabel(theText, style, 12);
    }

    protected JLabel addLabel(String theText, int style, int size) {
        JLabel theLabel = new JLabel(theText);
        theLabel.setFont(new Font("SansSerif", style, size)); //$NON-NLS-1$
        theLabel.setAlignmentX(boxAlignment);
        theLabel.setOpaque(false);
        theLabel.setVisible(true);
        theLabel.setForeground(Color.WHITE);
        add(theLabel);
        return theLabel;
    }

    protected JTextArea addText(String theText, boolean visible, int style) {
        // Unlike adCenteredText, this area wraps at word boundaries to the card's width, and the
        // visible flag lets a card add the text hidden.
        JTextArea area = new JTextArea(theText);
        area.setFont(new Font("SansSerif", style, 12)); //$NON-NLS-1$
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setForeground(Color.WHITE);
        area.setOpaque(false);
        area.setVisible(visible);
        area.setAlignmentX(boxAlignment);
        add(area);
        return area;
    }

    protected JLabel addIcon(String resource) {
        // The resource is resolved against CardBase's class, so a path that starts with "/" is
        // looked up from the classpath root.
        URL imgURL = CardBase.class.getResource(resource);
        ImageIcon icon = new ImageIcon(imgURL, resource);
        JLabel theIcon = new JLabel(icon);
        theIcon.setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
        theIcon.setAlignmentX(boxAlignment);
        add(theIcon);
        return theIcon;
    }

    protected void addFiller(){
        addFiller(10);
    }

    protected void addFiller(int size){
        // The minimum, preferred and maximum sizes are all equal, so the filler is a fixed square
        // of size pixels; addFiller() gives 10×10.
        Dimension d = new Dimension(size, size);
        Box.Filler filler = new Box.Filler(d, d, d);
        filler.setAlignmentX(boxAlignment);
        add(filler);
    }

    /*
     * Base class methods
     */
    public void setVisible(boolean aFlag)
    {
        // Only showing pushes state, in this order: background, both buttons, then
        // setCurrentCardState(this), and only after that does the panel become visible.
        if (aFlag)
        {
            cardController.setBackgroundImage(background);            
            cardController.setFlowButton(flowButtonText, flowButtonEnabled, flowButtonVisible);
            cardController.setSecondButton(secondButtonText, secondButtonVisible);
            cardController.setCurrentCardState(this);
        }
        super.setVisible(aFlag);
    }
    
    public CardBase(CardController cardController)
    {        
        // The layout is set before any helper adds children, and subclasses call super first, so
        // their components stack from top to bottom.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        this.cardController=cardController;
        setOpaque(false);
    }
}
