/*
 * Lets the user pick a UI language from a combo box filled from
 * /resources/languagePicker.properties. The file maps display names to locale strings such as
 * en_US, plus an optional Default entry that names the preselected language. If the file is
 * missing or fails to load, built-in English and Español entries are added. The controller
 * receives combo changes as "langPicker" actions and reads the choice by index through getLanguage
 * or as a Locale through getLocale.
 */
package com.belraria.nova.installer.recoverytool.cards;

import com.belraria.nova.installer.recoverytool.CardController;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class LanguagePickerCard extends CardBase {
    private static final long serialVersionUID = -5867623326345888337L;

    JComboBox langPicker;

    /**
     * Maps display names to locale strings. The constructor removes the Default key, so every
     * remaining key is a selectable language.
     */
    Properties langPickerProps = null;

    public LanguagePickerCard(CardController cardController) {
        super(cardController);

        setBoxAligmnet(Component.CENTER_ALIGNMENT);
        initSecondButton(Messages.getString("CardBase.1"), false); //$NON-NLS-1$

        addFiller();
        addIcon("/resources/languages.png"); //$NON-NLS-1$
        addFiller();

        // try to grab properties for languages
        langPickerProps = new Properties();
        try {
            InputStream langPickerPropsFile = getClass().getResourceAsStream(
                "/resources/languagePicker.properties"); //$NON-NLS-1$
            if (langPickerPropsFile != null) {
                try {
                    langPickerProps.load(langPickerPropsFile);
                } finally {
                    langPickerPropsFile.close();
                }
            } else { // if we can't find properties file, default to English
                // The fallback Default names the English entry, so English is preselected.
                langPickerProps.setProperty("Default", "English"); //$NON-NLS-1$ //$NON-NLS-2$
                langPickerProps.setProperty("Espa\u00f1ol", "es_US"); //$NON-NLS-1$ //$NON-NLS-2$
                langPickerProps.setProperty("English", "en_US"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (IOException e1) {
            // Reached if reading or closing the stream fails; any entries loaded before the
            // failure stay next to these.
            langPickerProps.setProperty("Default", "English"); //$NON-NLS-1$ //$NON-NLS-2$
            langPickerProps.setProperty("Espa\u00f1ol", "es_US"); //$NON-NLS-1$ //$NON-NLS-2$
            langPickerProps.setProperty("English", "en_US"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // attempt to pull default language from properties
        String defaultLanguage = langPickerProps.getProperty("Default"); //$NON-NLS-1$
        if (defaultLanguage != null) {
            // Removed so that it does not appear as a choice in the list.
            langPickerProps.remove("Default"); //$NON-NLS-1$
        } else {
            // If no English key exists either, setSelectedItem finds no match and the selection
            // stays on the first item.
            defaultLanguage = "English"; //$NON-NLS-1$
        }
        // This ensures the list sorts the languages alphabetically.
        TreeSet<Object> langsKeySet = new TreeSet<Object>(langPickerProps.keySet());
        String[] languages = new String[langsKeySet.size()];
        languages = langsKeySet.toArray(languages);
        langPicker = new JComboBox(new DefaultComboBoxModel(languages));
        langPicker.setSelectedItem(defaultLanguage);
        // Capping the size at 300 by 20 stops BoxLayout from stretching the combo box across the
        // card.
        langPicker.setMaximumSize(new Dimension(300, 20));
        langPicker.setAlignmentY(Component.CENTER_ALIGNMENT);
        langPicker.setAlignmentX(Component.CENTER_ALIGNMENT);
        langPicker.setActionCommand("langPicker"); //$NON-NLS-1$
        langPicker.addActionListener(cardController);
        add(langPicker);
    }

    public int getLanguage() {
        // This is an index into the sorted list, not into the file's order; with the built-in
        // table, 0 is English and 1 is Español.
        return langPicker.getSelectedIndex();
    }

    public Locale getLocale() {
        // The field is assigned in the constructor, so this branch covers only calls made before
        // that assignment.
        if (langPickerProps == null) {
            return Locale.ENGLISH;
        } else {
            String language = (String) langPicker.getSelectedItem();
            String localeString = langPickerProps.getProperty(language);
            // Splits the locale string on underscores: es_US gives language es and country US, and
            // a third part becomes the variant.
            String[] tokens = localeString.split("_"); //$NON-NLS-1$

            Locale aLoc = null;
            if (tokens.length == 3) {
                aLoc = new Locale(tokens[0], tokens[1], tokens[2]);
            } else if (tokens.length == 2) {
                aLoc = new Locale(tokens[0], tokens[1]);
            } else if (tokens.length == 1) {
                aLoc = new Locale(tokens[0]);
            } else {
                // Reached for four or more parts, or for a value such as "_" whose split leaves no
                // tokens.
                aLoc = Locale.ENGLISH;
            }
            return aLoc;
        }
    }

    public void resetFlowButton() {
        // Restores the default text and makes the button enabled and visible; like the init
        // methods, it only stores the values, which reach the controller on the next showing.
        initFlowButton(Messages.getString("CardBase.0"), true, true); //$NON-NLS-1$
    }
}
