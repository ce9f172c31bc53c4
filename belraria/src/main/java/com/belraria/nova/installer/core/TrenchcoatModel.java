/*
 * Gathers what trenchcoat needs for a flash and renders it as one line of XML. The constructor
 * fixes the version, the customization version and the root file system size, and adds the first
 * two files, rootfs then boot. The init, add and preserve methods set optional tokens and append
 * mass-storage data. toXMLString then reads all of this state. The lists files, fileTypes and
 * fileSizes share one index per file, so getFilesInOrder and the file elements of the XML name the
 * same files in the same order, which is the order the caller streams them. Each size is read when
 * its file is added.
 */
package com.belraria.nova.installer.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What /sbin/trenchcoat is told: one line of XML naming the image, the sizes and tokens, and
 * each file that follows it on trenchcoat's stdin, in order and with its exact size.
 */
public class TrenchcoatModel {
	public static final String ROOTFS = "rootfs";
	public static final String BOOT = "boot";
	public static final String MASS_STORAGE = "massstorage";

	private final InstallerModel installerModel;
	private final String version;
	private final String customizationVersion;
	private final long rootfsSize;
	/**
	 * addFile is the only method that appends to these three lists, and it appends to all three at
	 * once, so index i always describes one file; appending to one list alone would shift the type
	 * and size attributes onto the wrong names.
	 */
	private final List<String> files = new ArrayList<String>();
	private final List<String> fileTypes = new ArrayList<String>();
	private final List<Long> fileSizes = new ArrayList<Long>();
	/**
	 * A null token leaves its attribute out of the XML.
	 */
	private String dmSet1 = null;
	private String dmSet2 = null;
	private String batteryCheckToken = null;
	private boolean preserveMsm = false;

	/**
	 * @param rootfsMargin percent added to the installer's minimum root file system size
	 */
	public TrenchcoatModel(InstallerModel base, TarredInstallerModel cust, int rootfsMargin)
			throws IOException {
		installerModel = base;
		version = base.getVersion();
		customizationVersion = (cust != null) ? cust.getVersion() : null;
		long min = base.getRootFilesystemMinSize();
		// The multiplication comes before the division so that small margins are not truncated to
		// zero; with min 1000 and margin 10 this gives 1000 + 10000 / 100 = 1100.
		rootfsSize = min + (min * rootfsMargin) / 100;
		// The name is built from the image and the target, so "nova" and "castle" give
		// "nova-castle.rootfs.tar.gz"; it is added first and is therefore streamed first.
		addFile(base.getImage() + "-" + base.getTarget() + ".rootfs.tar.gz", ROOTFS);
		addFile(base.getBootFile(), BOOT);
	}

	private void addFile(String name, String type) throws IOException {
		// A null or empty name is skipped, so an installer without a boot file gets no file
		// element and no size lookup.
		if (name == null || name.length() == 0)
			return;
		files.add(name);
		fileTypes.add(type);
		// The size is asked of the installer model at this point and stored, so later calls to
		// toXMLString give the same number.
		fileSizes.add(installerModel.getFileSize(name));
	}

	public void initDmSetsToken(String token1, String token2) {
		dmSet1 = token1;
		dmSet2 = token2;
	}

	public void initBatteryCheckToken() throws FileNotFoundException {
		// A FileNotFoundException from the installer model propagates, and the token stays null.
		batteryCheckToken = installerModel.getBatteryCheckToken();
	}

	/**
	 * The file, from the package or else from the host, is streamed after the others.
	 */
	public void addMassStorageData(String file) throws IOException {
		// Mass storage comes after rootfs and boot because the constructor has already added those
		// two; each call appends one more entry.
		addFile(file, MASS_STORAGE);
	}

	public void doPreserveMsmContents(boolean preserve) {
		preserveMsm = preserve;
	}

	public InstallerModel getInstallerModel() {
		return installerModel;
	}

	public String[] getFilesInOrder() {
		// The caller gets a new array, so changes to it leave the model's list as it is.
		return files.toArray(new String[files.size()]);
	}

	public String toXMLString() throws TransformerException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// The parser error is wrapped so that callers handle a single exception type.
			throw new TransformerException(e);
		}
		Element root = doc.createElement("trenchcoat");
		doc.appendChild(root);
		root.setAttribute("version", version);
		if (customizationVersion != null)
			root.setAttribute("customization", customizationVersion);
		root.setAttribute("rootfsSize", Long.toString(rootfsSize));
		if (dmSet1 != null)
			root.setAttribute("dmset1", dmSet1);
		if (dmSet2 != null)
			root.setAttribute("dmset2", dmSet2);
		if (batteryCheckToken != null)
			root.setAttribute("batteryCheck", batteryCheckToken);
		// Unlike the tokens, preserveMsm is always written, as "true" or "false".
		root.setAttribute("preserveMsm", Boolean.toString(preserveMsm));
		// One file element per entry, in list order, with the type, name and size taken from the
		// same index.
		for (int i = 0; i < files.size(); i++) {
			Element file = doc.createElement("file");
			file.setAttribute("type", fileTypes.get(i));
			file.setAttribute("name", files.get(i));
			file.setAttribute("size", Long.toString(fileSizes.get(i)));
			root.appendChild(file);
		}

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// With no declaration and no indenting, the output stays on one line, which trenchcoat
		// reads as its header.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
