/*
 * Base for reading an installer package. A subclass supplies lookForInputStream and
 * lookForFileSize for the package contents, and this class falls back to the local file system
 * when they find nothing. parseInstallerDocument loads installer.xml through that same lookup into
 * the document field. Every other getter reads attributes or elements from that document, so
 * parseInstallerDocument must be called first. Image names are built as prefix-target.postfix from
 * the root element's attributes.
 */
package com.belraria.nova.installer.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class InstallerModel
{
    Document document;

    public void parseInstallerDocument() throws IOException
    {
        try
        {
            // External general and parameter entities and external DTD loading are turned off, and
            // entity references are not expanded, so parsing reads only the content of
            // installer.xml itself.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the package contents
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            document = db.parse(getInputStream("installer.xml"));
        }
        catch (Exception ex)
        {
            // Any failure becomes an IOException, including a missing installer.xml or a feature
            // the parser does not support. Its message ends with the cause's message, and its
            // stack trace is copied from the cause.
            IOException ioex = new IOException(
                    "Installer.xml cannot be parsed! There may be a problem with the base ROM and or Customization package you have chosen."
                            + ex.getMessage());
            ioex.setStackTrace(ex.getStackTrace());
            throw ioex;
        }
    }

    protected abstract InputStream lookForInputStream(String filename) throws IOException;

    public InputStream getInputStream(String filename) throws IOException
    {
        // null from the subclass means "not in the package". The name is then opened as a local
        // path, which throws FileNotFoundException if that fails too.
        InputStream is = lookForInputStream(filename);
        if (is == null)
        {
            is = new FileInputStream(filename);
        }
        return is;
    }

    abstract long lookForFileSize(String filename) throws IOException;

    public long getFileSize(String filename) throws IOException
    {
        // -1 means "not found in the package". File.length then gives the local size, or 0 when no
        // such file exists.
        long size = lookForFileSize(filename);
        if (size == -1)
        {
            File file = new File(filename);
            size = file.length();
        }
        return size;
    }

    public String getTarget()
    {
        // getAttribute returns an empty string, not null, when the attribute is absent; the other
        // root-attribute getters behave the same way.
        return document.getDocumentElement().getAttribute("target");
    }

    public String getImage()
    {
        return document.getDocumentElement().getAttribute("image");
    }

    public String getVersion()
    {
        return document.getDocumentElement().getAttribute("version");
    }

    public String getRamDisk()
    {
        return document.getDocumentElement().getAttribute("ramdisk");
    }

    public String getBootFile()
    {
        return document.getDocumentElement().getAttribute("bootfile");
    }

    public String getName()
    {
        return document.getDocumentElement().getAttribute("name");
    }

    public String getDestination()
    {
        return document.getDocumentElement().getAttribute("destination");
    }

    public String getDMSetToken() throws FileNotFoundException
    {
        NodeList dmSetNodeList = document.getElementsByTagName("DMSet");
        // Only the first DMSet element is read. With none, item(0) is null and a
        // FileNotFoundException is thrown.
        Element dmSetElement = (Element) dmSetNodeList.item(0);
        if (dmSetElement == null)
        {
            throw new FileNotFoundException("No DMSet tokens found in installer.xml.");
        }

        return dmSetElement.getAttribute("token");
    }

    public String getBatteryCheckToken() throws FileNotFoundException
    {
        NodeList batCheckNodeList = document.getElementsByTagName("BatteryCheck");
        Element batCheckElement = (Element) batCheckNodeList.item(0);
        if (batCheckElement == null)
        {
            throw new FileNotFoundException("No BatteryCheck tokens found in installer.xml.");
        }

        return batCheckElement.getAttribute("token");
    }

    public String getRamDiskFilename()
    {
        return generateImageName(getRamDisk(), "uImage");
    }

    public long getRootFilesystemMinSize() throws IOException
    {
        String rootFileSystemMinSize = "";

        NodeList rootFileSystemNodeList = document.getElementsByTagName("RootFilesystem");
        Element rootFileSystemElement = (Element) rootFileSystemNodeList.item(0);
        if (rootFileSystemElement != null)
        {
            rootFileSystemMinSize = rootFileSystemElement.getAttribute("min");
            // The attribute must exist and be non-empty. A non-numeric value makes Long.valueOf
            // throw NumberFormatException.
            if (rootFileSystemMinSize.equals(""))
            {
                throw new IOException(
                        "RootFilesystem \"min\" attribute was not found or it was empty in xml document.");
            }
            else
            {
                return Long.valueOf(rootFileSystemMinSize).longValue();
            }
        }
        else
        {
            throw new IOException("\"RootFilesystem\" element not found in xml document.");
        }
    }

    private String generateImageName(String prefix, String postfix)
    {
        // Example: ramdisk attribute "rd", target "t1" and postfix "uImage" give "rd-t1.uImage".
        StringBuffer sb = new StringBuffer(prefix);
        sb.append("-");
        sb.append(getTarget());
        sb.append(".");
        sb.append(postfix);
        return sb.toString();
    }

    public InputStream getImageFileStream() throws IOException
    {
        return getInputStream(generateImageName(getImage(), "rootfs.tar.gz"));
    }

    public InputStream getRamDiskFileStream() throws IOException
    {
        return getInputStream(getRamDiskFilename());
    }

    public String getModemUpdaterFileName(String deviceName) throws FileNotFoundException
    {
        NodeList modemUpdaterNodeList = document.getElementsByTagName("ModemUpdater");
        Element modemUpdaterElement = (Element) modemUpdaterNodeList.item(0);
        if (modemUpdaterElement == null)
        {
            throw new FileNotFoundException("No modem firmware entry in model.");
        }

        // The device name is lowercased to choose the attribute, so "Foo" reads attribute "foo". A
        // missing attribute gives "", which becomes null.
        String fileName = modemUpdaterElement.getAttribute(deviceName.toLowerCase());
        // No modem firmware file for the given device name
        if (fileName.compareTo("") == 0)
        {
            fileName = null;
        }

        return fileName;
    }

    public InputStream getModemUpdaterFileStream(String deviceName) throws IOException
    {
        String fileName = getModemUpdaterFileName(deviceName);
        if (fileName == null)
        {
            // null means the model lists no modem firmware for this device, so the caller gets
            // null rather than an exception.
            return null;
        }
        return getInputStream(fileName);
    }
}
