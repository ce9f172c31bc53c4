/*
 * Checks message lookup: a key with no entry comes back wrapped in exclamation marks, and with an
 * es_US default locale a key gives Spanish text.
 */
package com.belraria.nova.installer.recoverytool.cards;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class MessagesTest {
	@Test
	public void aMissingKeyIsShownMarked() {
		assertEquals("Next", Messages.getString("CardBase.0"));
		assertEquals("!NoSuchCard.0!", Messages.getString("NoSuchCard.0"));
	}

	@Test
	public void spanishComesFromItsOwnBundle() {
		Locale before = Locale.getDefault();
		Locale.setDefault(new Locale("es", "US"));
		// Messages is reset after each locale change so its lookups follow the new default. The
		// finally block restores the old locale for later tests.
		Messages.resetLocal();
		try {
			assertEquals("\u00bfContinuar en este idioma?", Messages.getString("ConfirmLanguageCard.0"));
		} finally {
			Locale.setDefault(before);
			Messages.resetLocal();
		}
	}
}
