package com.belraria.nova.installer.recoverytool.cards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {
	@Test
	public void aMissingKeyIsShownMarked() {
		assertEquals("Next", Messages.getString("CardBase.0"));
		assertEquals("!NoSuchCard.0!", Messages.getString("NoSuchCard.0"));
	}
}
