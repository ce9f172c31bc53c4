package com.belraria.nova.installer.recoverytool.cards;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the window, from the messages bundle for the default locale.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.belraria.nova.installer.recoverytool.cards.messages"; //$NON-NLS-1$

	/**
	 * Loaded when the class is initialized, for the default locale at that time. resetLocal
	 * replaces it.
	 */
	private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Only static methods, so there are no instances.
	 */
	private Messages() {
	}

	/**
	 * A key the bundle lacks gives !key!.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Reads the bundle again for the current default locale.
	 */
	public static void resetLocal() {
		RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
	}
}
