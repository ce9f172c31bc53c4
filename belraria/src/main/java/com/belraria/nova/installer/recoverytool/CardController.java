/*
 * Drives a wizard-style window whose steps are panels in a CardLayout, shown one at a time in a
 * fixed region above two shared buttons. The constructor applies a Synth skin, sets the default
 * locale from a language properties resource, and adds only the language picker card. The
 * remaining cards are built once a language is chosen. Button clicks in actionPerformed and the
 * completion callbacks from the device discovery runner, the system check runner, the battery
 * charger and the flasher each decide which card comes next. The shared currentCard and device
 * fields steer every transition.
 */
package com.belraria.nova.installer.recoverytool;

import com.belraria.nova.installer.core.IFlasherLogger;
import com.belraria.nova.installer.core.LoggerUtils;
import com.belraria.nova.installer.core.RdxUtils;
import com.belraria.nova.installer.recoverytool.cards.BatteryChargingCard;
import com.belraria.nova.installer.recoverytool.cards.BeginFlashingCard;
import com.belraria.nova.installer.recoverytool.cards.BootiefyCard;
import com.belraria.nova.installer.recoverytool.cards.CheckSystemCard;
import com.belraria.nova.installer.recoverytool.cards.ConfirmLanguageCard;
import com.belraria.nova.installer.recoverytool.cards.ConnectDeviceCard;
import com.belraria.nova.installer.recoverytool.cards.DeviceUnpluggedCard;
import com.belraria.nova.installer.recoverytool.cards.EndFlashingCard;
import com.belraria.nova.installer.recoverytool.cards.EulaCard;
import com.belraria.nova.installer.recoverytool.cards.FlashingFailedCard;
import com.belraria.nova.installer.recoverytool.cards.FlashingProgressCard;
import com.belraria.nova.installer.recoverytool.cards.LanguagePickerCard;
import com.belraria.nova.installer.recoverytool.cards.Messages;
import com.belraria.nova.installer.recoverytool.cards.NeedWallChargingFailedCard;
import com.belraria.nova.installer.recoverytool.cards.RFSOverLimitFailedCard;
import com.belraria.nova.installer.recoverytool.cards.TokenMismatchFailedCard;
import com.belraria.nova.installer.recoverytool.cards.UnauthorizedBuildFailedCard;
import com.belraria.nova.installer.recoverytool.runner.DeviceDiscoveryRunner;
import com.belraria.nova.installer.recoverytool.runner.RunnerCallback;
import com.belraria.nova.installer.recoverytool.runner.SystemCheckRunner;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.synth.SynthLookAndFeel;

public class CardController extends JFrame implements ActionListener, RunnerCallback, IFlasherLogger {
	private static final long serialVersionUID = -5685004007837089200L;
	private final Logger logger;

	/**
	 * Last result of the device discovery runner, or null when nothing was found. It decides the
	 * step after the connect card and whether startFlash proceeds.
	 */
	INovacomDevice device = null;
	/**
	 * Classpath paths of the background images; setBackgroundImage swaps the back label between
	 * them.
	 */
	public static final String BACKGROUND_NORMAL = "/resources/bg1.png";
	public static final String BACKGROUND_DEVICE_ATTACH = "/resources/bg2.png";
	public static final String BACKGROUND_NO_WARNING_ICON = "/resources/bg3.png";

	/**
	 * Path of the image the back label shows. setBackgroundImage compares against it to skip
	 * needless reloads.
	 */
	String currentBackgroundName;
	JLabel backlabel;

	/**
	 * Holds every card under its sz name, which is the key passed to CardLayout.show; showing a
	 * name that was never added changes nothing.
	 */
	JPanel cards;
	private static final String szLangPickerCard = "langPickerCard";
	LanguagePickerCard langPickerCard;

	private static final String szConfirmLanguageCard = "confirmLanguageCard";
	ConfirmLanguageCard confirmLanguageCard;

	private static final String szEulaCard = "eulaCard";
	EulaCard eulaCard;

	private static final String szBeginCard = "beginFlashingCard";
	BeginFlashingCard beginCard;

	private static final String szCheckSystemCard = "checkSystemCard";
	CheckSystemCard checkSystemCard;

	private static final String szConnectDeviceCard = "connectDeviceCard";
	ConnectDeviceCard connectDeviceCard;

	private static final String szBatteryChargingCard = "batteryChargingCard";
	BatteryChargingCard batteryChargingCard;

	private static final String szFlashProgressCard = "flashProgressCard";
	FlashingProgressCard flashProgressCard;

	private static final String szEndFlashingCard = "endFlashingCard";
	EndFlashingCard endFlashingCard;

	private static final String szFlashingFailedCard = "flashingFailedCard";
	FlashingFailedCard flashingFailedCard;

	private static final String szTokenMismatchFailedCard = "tokenMismatchFailedCard";
	TokenMismatchFailedCard tokenMismatchFailedCard;

	private static final String szRFSOverLimitFailedCard = "rfsOverLimitFailedCard";
	RFSOverLimitFailedCard rfsOverLimitFailedCard;

	
	private static final String szUnauthorizedBuildFailedCard = "unauthorizedBuildFailedCard";
	UnauthorizedBuildFailedCard unauthorizedBuildFailedCard;
	
	private static final String szNeedWallChargingFailedCard = "needWallChargingFailedCard";
	NeedWallChargingFailedCard needWallChargingFailedCard;
	
	private static final String szDeviceUnpluggedCard = "deviceUnpluggedCard";
	DeviceUnpluggedCard deviceUnpluggedCard;

	private static final String szBootiefyCard = "bootiefyCard";
	BootiefyCard bootiefyCard;

	/**
	 * Card recorded by setCurrentCardState. Every comparison against it is by identity, so it must
	 * be one of the card fields below.
	 */
	JPanel currentCard;

	/**
	 * No action command is set on flowPathBtn, so Swing reports its label text as the command and
	 * its clicks fall through to the exit or gotoNextCard branches of actionPerformed.
	 */
	JButton flowPathBtn;
	JButton secondBtn;

	/**
	 * Each runner is built with its id and passes it back to runnerFinished, which switches on it.
	 */
	static final int RUNNER_ID_DEVICE_DISCOVERY = 1;
	private final DeviceDiscoveryRunner deviceDiscoveryRunner;

	static final int RUNNER_ID_SYSTEM_CHECK = 2;
	private final SystemCheckRunner systemCheckRunner;
	
	/**
	 * Replaced with a new instance on every startBatteryCharge call.
	 */
	private BatteryCharger batteryCharger;

	/**
	 * Writes the log file named by RecoveryTool.LOGGER_FILE_NAME. It is called on the failure
	 * paths that end on a failed card and in handleFailCase.
	 */
	public static void saveLogs() {
		RdxUtils.saveLogs(RecoveryTool.LOGGER_FILE_NAME);
	}

	/**
	 * The URL is looked up in Messages at click time rather than stored, so it comes from whatever
	 * bundle Messages holds then.
	 */
	private void launchHelpUrl() {
		BareBonesBrowserLaunch.openURL(Messages.getString("CardController.14"));
	}

	private void launchSupportUrl() {
		BareBonesBrowserLaunch.openURL(Messages.getString("FlashingFailedCard.5"));
	}

	private void launchTokenMismatchUrl() {
		BareBonesBrowserLaunch.openURL(Messages.getString("FlashingFailedCard.7"));
	}

	public CardController() {
		// The window title includes the build version read from the ConfigFileMgr singleton.
		super("HP(R) webOS(tm) Doctor (Build " + ConfigFileMgr.getInstance().getPhoenixBuildVersion() + ")");
		logger = Logger.getLogger(RecoveryTool.LOGGER);
		logger.info("+++++CardController");

		// Both runners get this controller as their callback and report back through
		// runnerFinished.
		deviceDiscoveryRunner = new DeviceDiscoveryRunner(this, RUNNER_ID_DEVICE_DISCOVERY);
		systemCheckRunner = new SystemCheckRunner(this, RUNNER_ID_SYSTEM_CHECK);

		setDefaultCloseOperation(EXIT_ON_CLOSE);

		// If the skin cannot be read, parsed or installed, a warning is logged and the default
		// look and feel stays in place.
		SynthLookAndFeel lookAndFeel = new SynthLookAndFeel();
		try (InputStream synthInStream = getClass().getResourceAsStream("/resources/synthSkin.xml")) {
			lookAndFeel.load(synthInStream, getClass());
			UIManager.setLookAndFeel(lookAndFeel);
		} catch (IOException e1) {
			logger.log(Level.WARNING, "", e1);
		} catch (ParseException e1) {
			e1.printStackTrace();
			logger.log(Level.WARNING, "", e1);
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
			logger.log(Level.WARNING, "", e);
		}

		JPanel contentPane = (JPanel) getContentPane();
		// With a null layout only the explicit setBounds calls place components. The coordinates
		// below assume the 800x600 frame and background image.
		contentPane.setLayout(null);
		contentPane.setSize(800, 600);
		contentPane.setOpaque(false);

		// Maps display names to locale strings, plus a Default entry naming the display name to
		// start with. If the resource is missing or unreadable, three built-in entries are used
		// instead.
		Properties langPickerProps = new Properties();
		try {
			InputStream langPickerPropsFile = getClass().getResourceAsStream("/resources/languagePicker.properties");
			if (langPickerPropsFile != null) {
				try {
					langPickerProps.load(langPickerPropsFile);
				} finally {
					langPickerPropsFile.close();
				}
			} else {
				langPickerProps.setProperty("Default", "English");
				langPickerProps.setProperty("Español", "es_US");
				langPickerProps.setProperty("English", "en_US");
			}
		} catch (IOException e) {
			langPickerProps.setProperty("Default", "English");
			langPickerProps.setProperty("Español", "es_US");
			langPickerProps.setProperty("English", "en_US");
		}

		// The Default entry is read and then removed from the map. If it is absent, English is
		// assumed.
		String defaultLanguage = langPickerProps.getProperty("Default");
		if (defaultLanguage != null)
			langPickerProps.remove("Default");
		else
			defaultLanguage = "English";

		String localeName = langPickerProps.getProperty(defaultLanguage);
		logger.info("getLocale is : " + localeName);
		// Splits on underscores. For example, "es_US" gives two parts and new Locale("es","US"),
		// one part gives a language-only locale, three parts add a variant, and any other count
		// falls back to Locale.ENGLISH.
		String[] parts = localeName.split("_");
		Locale newLocale;
		if (parts.length == 3)
			newLocale = new Locale(parts[0], parts[1], parts[2]);
		else if (parts.length == 2)
			newLocale = new Locale(parts[0], parts[1]);
		else if (parts.length == 1)
			newLocale = new Locale(parts[0]);
		else
			newLocale = Locale.ENGLISH;

		// Set before the button labels and the first card are created below.
		Locale.setDefault(newLocale);

		currentBackgroundName = BACKGROUND_NORMAL;

		URL imgURL = getClass().getResource(BACKGROUND_NORMAL);
		ImageIcon imageIcon = new ImageIcon(imgURL, "background");
		backlabel = new JLabel(imageIcon);

		JLayeredPane layeredPane = getLayeredPane();

		// The label is sized to the image and placed at layer Integer.MIN_VALUE, below the content
		// pane's layer. Because the content pane is not opaque, the image shows behind the cards
		// and buttons.
		backlabel.setBounds(0, 0, imageIcon.getIconWidth(), imageIcon.getIconHeight());
		layeredPane.add(backlabel, Integer.valueOf(Integer.MIN_VALUE));

		secondBtn = new JButton(Messages.getString("CardBase.1"));
		secondBtn.setEnabled(true);
		// This is the command that actionPerformed matches for the second button.
		secondBtn.setActionCommand("secondButton");
		secondBtn.addActionListener(this);

		flowPathBtn = new JButton(Messages.getString("CardBase.0"));
		flowPathBtn.addActionListener(this);
		flowPathBtn.setEnabled(true);
		// The component name is what the Synth skin can bind a style to. setFlowButton switches it
		// between NextButton and GreenButton.
		flowPathBtn.setName("NextButton");

		// Only the language picker is added here. gotoNextCard builds all other cards once the
		// user moves past it.
		cards = new JPanel(new CardLayout());
		cards.setOpaque(false);

		langPickerCard = new LanguagePickerCard(this);
		cards.add(langPickerCard, szLangPickerCard);
		langPickerCard.setVisible(true);

		cards.setBounds(375, 170, 385, 185);
		contentPane.add(cards);

		secondBtn.setBounds(535, 370, 110, 30);
		contentPane.add(secondBtn);

		flowPathBtn.setBounds(650, 370, 110, 30);
		contentPane.add(flowPathBtn);

		setSize(800, 600);
		setResizable(false);
		setVisible(true);
	}

	/**
	 * Posts to the event thread, so runner and flasher threads may call it. A text of
	 * ConfirmLanguageCard.GREEN_CHECKBOX_BUTTON is a marker: it renames the button and clears its label.
	 */
	public void setFlowButton(final String text, final boolean enabled, final boolean visible) {
		// text must be non-null, because the marker check calls equals on it inside the
		// event-thread task.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (text.equals(ConfirmLanguageCard.GREEN_CHECKBOX_BUTTON)) {
					flowPathBtn.setName("GreenButton");
					flowPathBtn.setText("");
				} else {
					flowPathBtn.setName("NextButton");
					flowPathBtn.setText(text);
				}

				flowPathBtn.setVisible(visible);
				flowPathBtn.setEnabled(enabled);
			}
		});
	}

	/**
	 * A text of ConfirmLanguageCard.RED_EX_BUTTON is a marker: it renames the button and clears its label.
	 */
	public void setSecondButton(final String text, final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (text.equals(ConfirmLanguageCard.RED_EX_BUTTON)) {
					secondBtn.setName("RedButton");
					secondBtn.setVisible(visible);
					secondBtn.setText("");
				} else {
					secondBtn.setName("Button");
					secondBtn.setText(text);
					secondBtn.setVisible(visible);
				}
			}
		});
	}

	public void setBackgroundImage(final String newBackground) {
		// Skips the reload when the path is already current. For example, passing
		// BACKGROUND_NORMAL right after construction does nothing.
		if (currentBackgroundName.equals(newBackground) == false) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					currentBackgroundName = newBackground;
					URL imgURL = getClass().getResource(newBackground);
					ImageIcon imageIcon = new ImageIcon(imgURL, "background");
					backlabel.setIcon(imageIcon);
				}
			});
		}
	}

	/**
	 * Three cases are handled explicitly. Otherwise CardLayout.next shows the card added after the
	 * visible one, so the add order below is the default sequence. From the connect card, a found
	 * device jumps to battery charging; with no device, next goes to the bootiefy card.
	 */
	private void gotoNextCard() {
		CardLayout cl = (CardLayout) cards.getLayout();

		if (currentCard == connectDeviceCard && device != null) {
			cl.show(cards, szBatteryChargingCard);
		} else if (currentCard == deviceUnpluggedCard) {
			cl.show(cards, szConnectDeviceCard);
		} else if (currentCard == langPickerCard) {
			// Everything is rebuilt, with the picker kept first. If the user returns to the picker
			// and continues again, fresh cards are created under the newly chosen locale.
			cards.removeAll();

			cards.add(langPickerCard, szLangPickerCard);
			langPickerCard.setVisible(true);

			confirmLanguageCard = new ConfirmLanguageCard(this);
			cards.add(confirmLanguageCard, szConfirmLanguageCard);

			eulaCard = new EulaCard(this);
			cards.add(eulaCard, szEulaCard);

			beginCard = new BeginFlashingCard(this);
			cards.add(beginCard, szBeginCard);

			checkSystemCard = new CheckSystemCard(this);
			cards.add(checkSystemCard, szCheckSystemCard);

			connectDeviceCard = new ConnectDeviceCard(this);
			cards.add(connectDeviceCard, szConnectDeviceCard);

			bootiefyCard = new BootiefyCard(this);
			cards.add(bootiefyCard, szBootiefyCard);

			batteryChargingCard = new BatteryChargingCard(this);
			cards.add(batteryChargingCard, szBatteryChargingCard);

			flashProgressCard = new FlashingProgressCard(this);
			cards.add(flashProgressCard, szFlashProgressCard);

			endFlashingCard = new EndFlashingCard(this);
			cards.add(endFlashingCard, szEndFlashingCard);

			deviceUnpluggedCard = new DeviceUnpluggedCard(this);
			cards.add(deviceUnpluggedCard, szDeviceUnpluggedCard);

			flashingFailedCard = new FlashingFailedCard(this);
			cards.add(flashingFailedCard, szFlashingFailedCard);

			tokenMismatchFailedCard = new TokenMismatchFailedCard(this);
			cards.add(tokenMismatchFailedCard, szTokenMismatchFailedCard);

			rfsOverLimitFailedCard = new RFSOverLimitFailedCard(this);
			cards.add(rfsOverLimitFailedCard, szRFSOverLimitFailedCard);
			
			unauthorizedBuildFailedCard = new UnauthorizedBuildFailedCard(this);
			cards.add(unauthorizedBuildFailedCard, szUnauthorizedBuildFailedCard);
			
			needWallChargingFailedCard = new NeedWallChargingFailedCard(this);
			cards.add(needWallChargingFailedCard, szNeedWallChargingFailedCard);			

			// Relabels the second button from Messages, then jumps straight to the confirmation
			// card.
			secondBtn.setText(Messages.getString("CardBase.1"));
			cl.show(cards, szConfirmLanguageCard);
		} else {
			cl.next(cards);
		}
	}

	/**
	 * Named commands are checked first. After that, any click while the end card or a failure card
	 * is current exits the program, and every other click advances.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("launchHelp") == true) {
			launchSupportUrl();
		} else if (e.getActionCommand().equals("launchTokenMismatchHelp") == true) {
			launchTokenMismatchUrl();
		} else if (e.getActionCommand().equals("secondButton") == true) {
			// On the confirmation card the second button means go back: the picker's flow button
			// is reset and the picker is shown. On any other card it opens the help URL.
			if (currentCard == confirmLanguageCard) {
				CardLayout cl = (CardLayout) cards.getLayout();
				langPickerCard.resetFlowButton();
				cl.show(cards, szLangPickerCard);
			} else
				launchHelpUrl();
		} else if (e.getActionCommand().equals("langPicker") == true) {
			// Applies the picked locale immediately and reloads Messages, so the flow button is
			// relabeled before the user moves on.
			Locale.setDefault(langPickerCard.getLocale());
			Messages.resetLocal();
			flowPathBtn.setText(Messages.getString("CardBase.0"));
		} else if (currentCard == endFlashingCard || currentCard == flashingFailedCard || currentCard == tokenMismatchFailedCard || currentCard == rfsOverLimitFailedCard || currentCard == unauthorizedBuildFailedCard || currentCard == needWallChargingFailedCard) {
			System.exit(0);
		} else {
			gotoNextCard();
		}
	}

	/**
	 * The timeout is set before start. The result arrives in runnerFinished under
	 * RUNNER_ID_DEVICE_DISCOVERY. handleFailCase also reuses this with a 5000 ms timeout.
	 */
	public void lookForDevice(Long timeout) {
		deviceDiscoveryRunner.setTimeout(timeout);
		deviceDiscoveryRunner.start();
	}

	/**
	 * Next is disabled and closing the window is blocked until runnerFinished for the system check
	 * restores EXIT_ON_CLOSE.
	 */
	public void startCheckSystem() {
		flowPathBtn.setEnabled(false);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		systemCheckRunner.start();
	}

	public void setCurrentCardState(JPanel currentCard) {
		this.currentCard = currentCard;
	}

	/**
	 * Runs on a new thread with the current device, which is null if no discovery has found one.
	 */
	public void startBatteryCharge() {
		batteryCharger = new BatteryCharger(this);
		batteryCharger.setDevice(device);
		new Thread(batteryCharger).start();
	}
	
	/**
	 * A null exception means success and advances. A message containing the wall-charging marker
	 * goes to handleNeedWallChargeCase, and any other message goes to handleFailCase.
	 */
	public void batteryChargingFinished(Exception e) {
		if (null == e) {
			gotoNextCard();
		} else {
			if (e.getMessage().contains("NEED WALL CHARGING: battery")) {
				logger.info("Handling device needing WALL Charging error");
				handleNeedWallChargeCase();
			}  else {
				logger.log(Level.WARNING, "Battery Charge Failure:", e);
				logger.info("Battery Charging End time (Fail) "
						+ System.currentTimeMillis());
				handleFailCase();
			}
		}
	}
	
	/**
	 * A missing device is reported by throwing into the catch below, so it ends on the flashing
	 * failed card with logs saved. postFlashEvent handles the flasher's completion, failure and
	 * percent events.
	 */
	public void startFlash() {
		try {
			if (device == null) {
				throw new NovacomException(-1,
						"no valid device attached");
			}

			flowPathBtn.setEnabled(false);
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

			MainFlasher mainFlasher = new MainFlasher(this);
			mainFlasher.configureFlasherThread();
			mainFlasher.runFlasherThread();
		} catch (IOException e) {
			e.printStackTrace();
			LoggerUtils.getInstance().getLogger("FlashingProgressCard").log(Level.WARNING, "", e);
			logger.warning("ioexception setting up flash, move to failed card");
			CardLayout cl = (CardLayout) cards.getLayout();
			cl.show(cards, szFlashingFailedCard);
			saveLogs();
		} catch (NovacomException e) {
			e.printStackTrace();
			LoggerUtils.getInstance().getLogger("FlashingProgressCard").log(Level.WARNING, "", e);
			logger.warning("novacom exception setting up flash, move to failed card");
			CardLayout cl = (CardLayout) cards.getLayout();
			cl.show(cards, szFlashingFailedCard);
			saveLogs();
		}
	}

	/**
	 * After saving logs, it sleeps on the thread that reported the failure; an interrupt only cuts
	 * the wait short. It then starts a fresh discovery, and runnerFinished picks the unplugged or
	 * failed card from its result.
	 */
	private void handleFailCase() {
		saveLogs();

		// wait 2 seconds then kick off a device discovery
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		logger.info("something failed, query to see if device is plugged in");
		lookForDevice(5000L);
		logger.info("exiting handleFailCase()");
	}

	/**
	 * No new discovery is run here; the runner's last result is read. Nothing is shown unless the
	 * progress card is current. The migration error in postFlashEvent also comes here.
	 */
	private void handleTokenFailCase() {
		device = deviceDiscoveryRunner.getResult();

		if (currentCard == flashProgressCard) {

			CardLayout cl = (CardLayout) cards.getLayout();
			if (device == null) {
				logger.warning("the device seems to have been unplugged, try again");
				cl.show(cards, szDeviceUnpluggedCard);
			} else {
				logger.warning("flashing failed, move to Token failed card");
				cl.show(cards, szTokenMismatchFailedCard);
			}
		}
	}
	
	/**
	 * Same pattern as handleTokenFailCase, but a present device leads to the storage-over-limit
	 * card.
	 */
	private void handleRFSOverLimitFailCase() {
		device = deviceDiscoveryRunner.getResult();

		if (currentCard == flashProgressCard) {

			CardLayout cl = (CardLayout) cards.getLayout();
			if (device == null) {
				logger.warning("the device seems to have been unplugged, try again");
				cl.show(cards, szDeviceUnpluggedCard);
			} else {
				logger.warning("flashing failed, move to Token failed card");
				cl.show(cards, szRFSOverLimitFailedCard);
			}
		}
	}
	
	/**
	 * Same pattern again, but a present device leads to the unauthorized build card.
	 */
	private void handleUnauthorizedBuildFailedCase() {
		device = deviceDiscoveryRunner.getResult();

		if (currentCard == flashProgressCard) {

			CardLayout cl = (CardLayout) cards.getLayout();
			if (device == null) {
				logger.warning("the device seems to have been unplugged, try again");
				cl.show(cards, szDeviceUnpluggedCard);
			} else {
				logger.warning("flashing failed, move to Token failed card");
				cl.show(cards, szUnauthorizedBuildFailedCard);
			}
		}
	}
	
	/**
	 * Keyed on the battery charging card rather than the progress card, since the wall-charge
	 * error comes from the charger.
	 */
	private void handleNeedWallChargeCase() {
		device = deviceDiscoveryRunner.getResult();

		if (currentCard == batteryChargingCard) {

			CardLayout cl = (CardLayout) cards.getLayout();
			if (device == null) {
				logger.warning("the device seems to have been unplugged, try again");
				cl.show(cards, szDeviceUnpluggedCard);
			} else {
				logger.warning("flashing failed, move to Needs wall charging failed card");
				cl.show(cards, szNeedWallChargingFailedCard);
			}
		}
	}

	@Override
	public void runnerFinished(int id) {
		switch (id) {
		case RUNNER_ID_DEVICE_DISCOVERY:
			logger.info("device runner done");
			device = deviceDiscoveryRunner.getResult();

			// if the current card is the connect device, we'll assume that the
			// NEXT button was hit
			if (currentCard == connectDeviceCard) {
				// On the connect card, whether or not a device was found, Next is only re-enabled.
				// gotoNextCard later uses device to choose battery charging or bootiefy.
				flowPathBtn.setEnabled(true);
			} else if (currentCard == connectDeviceCard) {
				gotoNextCard();
			} else if (currentCard == batteryChargingCard || currentCard == flashProgressCard) {
				// a failure while charging or flashing caused the device lookup
				CardLayout cl = (CardLayout) cards.getLayout();
				{
					// A discovery started by handleFailCase ends here. No device means unplugged;
					// a device that is still present means a genuine failure.
					if (device == null) {
						logger.warning("the device seems to have been unplugged, try again");
						cl.show(cards, szDeviceUnpluggedCard);
					}
					else {
						logger.warning("flashing failed, move to failed card");
						cl.show(cards, szFlashingFailedCard);
					}
				}

			}
			break;

		case RUNNER_ID_SYSTEM_CHECK:
			// Closing is allowed again whatever the result. On success from the check system card,
			// next in add order is the connect device card.
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			if (systemCheckRunner.getResult().booleanValue() == true)
				gotoNextCard();
			else {
				logger.warning("failed to install drivers, move to failed card");
				 CardLayout cl = (CardLayout) cards.getLayout();

				cl.show(cards, szFlashingFailedCard);
				saveLogs();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Forwards the progress value to the charging card, which exists only after the language step
	 * has built the cards.
	 */
	public void batteryChargingUpdate(int progress) {
		logger.info("battery check update");
		batteryChargingCard.batterySetCurrent(progress);
	}

	@Override
	public void runnerHasUpdate(int id, Object o) {
		// No runner updates are handled; every id reaches the default branch.
		switch (id) {
		default:
			break;
		}
	}

	@Override
	public void logPrint(String data) {
		// Flasher output goes to the window's logger at INFO level.
		logger.info(data);
	}

	@Override
	public void logPrintln(String data) {
		logPrint(data + "\n");
	}

	@Override
	public void postFlashEvent(FlashEvents event, Object obj) {
		switch (event) {
		case COMPLETED:
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			logger.info("Flash End time (Success)" + System.currentTimeMillis());
			gotoNextCard();
			break;

		case FAILED: {
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			Exception e = (Exception) obj;
			logger.log(Level.WARNING, "Flash Failure ", e);
			logger.info("Flash End time (Fail) " + System.currentTimeMillis());

			// handle the token mismatch error
			if (e.getMessage().contains("TOKEN MISMATCH: Failed to find match for")) {
				logger.info("Handling TOKEN Mismatch error");
				handleTokenFailCase();
			}
			else if (e.getMessage().contains("contents of /media/internal will be lost")) {
				logger.info("Handling RFS being overlimit error, /media/internal may be wiped out");
				handleRFSOverLimitFailCase();
			}
			else if (e.getMessage().contains("UNAUTHORIZED BUILD: This WOS build")) {
				handleUnauthorizedBuildFailedCase();
			}			
			else if (e.getMessage().contains("MIGRATION ERROR: device cannot be recovered")) {
				logger.info("Handling Migration Stage Error");
				handleTokenFailCase();
			} else {
				handleFailCase();
			}
			break;
		}

		case PERCENT_UPDATE:
			int percent = (Integer) obj;
			flashProgressCard.setPercent(percent);
			break;
		}
	}
}
