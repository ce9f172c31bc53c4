/*
 * Drives the recovery window through its flow button, card by card, against a StandIn device
 * process, and checks which card the flow ends on. Before the class runs, a shell script builds
 * the payload tars and they are copied into target/, where the tool looks for them. After the
 * class, they are deleted. Each test builds a new controller on the Swing event thread, and the
 * after-method disposes it there.
 */
package com.belraria.nova.installer.recoverytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.novacom.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window, driven through its own buttons against the device stand-in (needs a display). Run
 * from target/classes, the tool takes its payload from next to that folder, in target/.
 */
public class RecoveryWindowTest {
	private static final String[] TARS = { "nova-base-castle.tar", "wr-castle.tar" };
	private CardController controller;

	@BeforeClass
	public static void makePayload() throws Exception {
		Path payload = Files.createTempDirectory("payload");
		// The script path and target/ are resolved against the working directory, so the tests
		// must run from belraria/ with stubs/ beside it.
		Process make = new ProcessBuilder("bash", "../stubs/payload/make-payload.sh", payload.toString()).inheritIO().start();
		assertEquals(0, make.waitFor());
		for (String tar : TARS)
			Files.copy(payload.resolve("resources/" + tar), Paths.get("target", tar), StandardCopyOption.REPLACE_EXISTING);
	}

	@AfterClass
	public static void removePayload() throws Exception {
		for (String tar : TARS)
			Files.deleteIfExists(Paths.get("target", tar));
	}

	@After
	public void closeWindow() throws Exception {
		// This runs after the test's try block has closed its StandIn, so the window is disposed
		// once the device process is gone.
		SwingUtilities.invokeAndWait(() -> controller.dispose());
	}

	private void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 180000 ms (three minutes). After that the assertion fails
		// with a message naming what was awaited.
		long end = System.currentTimeMillis() + 180000;
		while (!condition.call()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Clicks the flow button once the card is showing and the button takes clicks. */
	private void next(String card, Callable<JPanel> expected) throws Exception {
		// The expected card is fetched again on every poll and compared by identity. A card that
		// shows while its button is still disabled is not clicked yet.
		waitFor(card, () -> controller.currentCard == expected.call() && controller.flowPathBtn.isEnabled());
		SwingUtilities.invokeAndWait(() -> controller.flowPathBtn.doClick());
	}

	private void openAndFlash() throws Exception {
		SwingUtilities.invokeAndWait(() -> controller = new CardController());
		next("language picker", () -> controller.langPickerCard);
		next("language confirmation", () -> controller.confirmLanguageCard);
		next("EULA", () -> controller.eulaCard);
		next("begin", () -> controller.beginCard);
		// No click is made after the one on the connect card. Callers then wait for whichever card
		// the run ends on.
		next("connect", () -> controller.connectDeviceCard);
	}

	@Test
	public void recoversTheDeviceFromPickerToEndCard() throws Exception {
		try (StandIn device = new StandIn()) {
			openAndFlash();
			waitFor("end card", () -> controller.currentCard == controller.endFlashingCard);
			assertTrue(device.read("parts/store-root/etc/palm-build-info").contains("BUILDNUMBER=0100"));
		}
	}

	@Test
	public void showsTheTokenMismatchCardForAnotherCarrier() throws Exception {
		try (StandIn device = new StandIn("--token", "DMCARRIER=att")) {
			openAndFlash();
			waitFor("token mismatch card", () -> controller.cards.isAncestorOf(controller.tokenMismatchFailedCard)
					&& controller.tokenMismatchFailedCard.isVisible());
		}
	}
}
