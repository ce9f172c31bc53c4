package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * This class paints images to the device's screen, can center an image and
 * classifies the device's screen by size.
 */
public class ScreenPainter
{
	/**
	 * Screens which are classified as "small"
	 */
	public static final int SMALL = 0;

	/**
	 * Screens which are classified as "medium"
	 */
	public static final int MEDIUM = 1;

	/**
	 * Screens which are classified as "large"
	 */
	public static final int LARGE = 2;
	
	/**
	 * Screens which are classified as "extra large"
	 */
	public static final int EXTRA_LARGE = 3;	
	
	/**
	 * The path of the fbdraw utility on the device.
	 */
	public static final String FBDRAW_UTIL = "/usr/bin/fbdraw";
	
	/**
	 * The path of the fbset utility on the device.
	 */
	public static final String FBSET_UTIL = "/usr/sbin/fbset";
	
	private final INovacomDevice device;
	/**
	 * Cached screen size. It stays null until fbset reports a geometry line, so a failed read is
	 * retried on the next call.
	 */
	private Rectangle geometry = null;
	
	/**
	 * This constructor requires an INovacomDevice in order to interface with the device
	 * 
	 * @param device The {@link INovacomDevice} which uses the fbdraw utility to 
	 *               paint the images on the device
	 */
	public ScreenPainter(INovacomDevice device)
	{
		this.device = device;
	}
	
	/**
	 * Fills a 320x480 area starting at the top left corner with a specific color
	 * 
	 * @param r Red value
	 * @param g Green value
	 * @param b Blue value
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void fillScreen(int r, int g, int b) throws IOException, NovacomException
	{
		// Each channel is masked to 0..255, so 256 becomes 0 and -1 becomes 255. The area is
		// always 320x480 at the origin, whatever the real screen size.
		String[] args = {"-fill", Integer.toString(r & 0xff), Integer.toString(g & 0xff), Integer.toString(b & 0xff), "255", "0", "0", "320", "480"};
		
		device.runProgram(FBDRAW_UTIL, args);
	}
	
	/**
	 * Draws the image located at x,y
	 * 
	 * @param x This is the x position of the image starting from the top left corner
	 * @param y This is the y position of the image starting from the top left corner
	 * @param filename This is the fully qualified path of a filename
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void drawImage(int x, int y, String filename) throws IOException, NovacomException
	{
		BufferedImage bufferedImage = ImageIO.read(new File(filename));
		drawImage(x, y, bufferedImage);
	}
	
	/**
	 * Draws the image located at x,y
	 * 
	 * @param x This is the x position of the image starting from the top left corner
	 * @param y This is the y position of the image starting from the top left corner
	 * @param stream The stream the image is read from
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void drawImage(int x, int y, InputStream stream) throws IOException, NovacomException
	{
		BufferedImage bufferedImage = ImageIO.read(stream);
		drawImage(x, y, bufferedImage);
	}
	
	/**
	 * Draws the image such that it gets centered on the screen
	 * 
	 * @param filename This is the fully qualified path of a filename
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void drawImageCentered(String filename) throws IOException, NovacomException
	{
		BufferedImage bufferedImage = ImageIO.read(new File(filename));
		drawImageCentered(bufferedImage);
	}
	
	/**
	 * Draws the image such that it gets centered on the screen
	 * 
	 * @param stream The stream the image is read from
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void drawImageCentered(InputStream stream) throws IOException, NovacomException
	{
		BufferedImage bufferedImage = ImageIO.read(stream);
		drawImageCentered(bufferedImage);
	}

	/**
	 * Draws the buffered image such that it gets centered on the screen
	 * 
	 * @param bufferedImage This is the {@link BufferedImage} to be centered.
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void drawImageCentered(BufferedImage bufferedImage) throws IOException, NovacomException
	{
		// An axis stays at 0 when the image is as large as or larger than the screen on that axis.
		// This anchors oversized images at the top-left instead of giving negative offsets.
		int x = 0, y = 0;
		
		Rectangle geo = getScreenGeometry();
		// If the geometry is unknown, nothing is drawn and no error is raised.
		if(null == geo)
			return;
		
		int imageWidth = bufferedImage.getWidth();
		int imageHeight = bufferedImage.getHeight();
		
		// Example: a 320-wide screen and a 100-wide image give x = (320 - 100) / 2 = 110.
		if(geo.width > imageWidth)
			x = (geo.width - imageWidth) / 2;
		
		if(geo.height > imageHeight)
			y = (geo.height - imageHeight) / 2;
		
		drawImage(x, y, bufferedImage);
	}
	
	/**
	 * This method will determine the screen geometry of the device
	 * 
	 * @return A {@link Rectangle} of the screen geometry.  If null was returned, then there was a problem detecting the screen size.
	 * @throws NovacomException
	 * @throws IOException
	 */
	public synchronized Rectangle getScreenGeometry() throws NovacomException, IOException
	{
		// Synchronized with the cache, so once geometry is set, concurrent callers reuse it
		// without running fbset again.
		if(geometry != null)
			return geometry;
		
		INovacomStream stream = device.runProgram(FBSET_UTIL, new String[] { "-s" });
		
		String line = stream.readLine();
		
		// Stops at the first empty line or once geometry is parsed. With no geometry line, the
		// method returns null.
		while(line.length() > 0 && null == geometry)
		{
			if(line.contains("geometry"))
			{
				// Expects single spaces, e.g. "geometry 320 480 ...", where fields 1 and 2 give a
				// 320x480 rectangle.
				String[] geoArray = line.trim().split(" ");
				geometry = new Rectangle(0, 0, Integer.parseInt(geoArray[1]), Integer.parseInt(geoArray[2]));
			}
			else
			{
				line = stream.readLine();
			}
		}
		
		stream.close();
		
		return geometry;
		
	}
	
	
	/**
	 * Determines if the screen is SMALL, MEDIUM, LARGE, or EXTRA_LARGE
	 * 
	 * @return Returns either the SMALL, MEDIUM, LARGE, EXTRA_LARGE for the device's resolution.
	 */
	public int getGeneralSize()
	{
		try
		{
			Rectangle geo = getScreenGeometry();
			int w = geo.width;
			int h = geo.height;
			
			// Both sides must reach the threshold, so the shorter side decides. 320x480 is SMALL
			// and 480x800 is MEDIUM.
			if (w >= 800 && h >= 800)
				return EXTRA_LARGE;
			else if (w >= 640 && h >= 640)
				return LARGE;
			else if (w >= 480 && h >= 480)
				return MEDIUM;
			else
				return SMALL;
		}
		catch (Exception e)
		{
			// Any failure, including a null geometry, falls back to SMALL.
			return SMALL;
		}
	}

	/**
	 * This is the core method of this class.  It draws images to the screen at {x,y} location.  You must have the bufferedImage to draw first.
	 * 
	 * @param x The x coordinate starting from the top-left of the image
	 * @param y The y coordinate starting from the top-left of the image
	 * @param bufferedImage A {@link BufferedImage} to draw on the screen
	 * @throws IOException
	 * @throws NovacomException
	 */
	public void drawImage(int x, int y, BufferedImage bufferedImage) throws IOException, NovacomException
	{
		// fbdraw needs some pretty specific ARGS to work properly.
		String[] args = {"-pic", Integer.toString(x), Integer.toString(y), Integer.toString(bufferedImage.getWidth()), Integer.toString(bufferedImage.getHeight())};
		
		// Packed ARGB ints, row by row, with the scan width equal to the image width.
		int imageData[] = bufferedImage.getRGB(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null, 0, bufferedImage.getWidth());
		byte[] bData = new byte[imageData.length * 4];
		
		// fbdraw is started first and reads the pixel bytes from its input.
		INovacomStream stream = device.runProgram(FBDRAW_UTIL, args);
		// convert ARGB pixels to RGBA bytes
		for(int i = 0; i < imageData.length; i++)
		{
			int idx = i * 4;
	        int pixel = imageData[i];
	        // Byte order per pixel is R, G, B, A; for example 0x80FF2010 becomes FF 20 10 80. The
	        // cast keeps only the low 8 bits, so sign extension from the alpha shift has no
	        // effect.
	        bData[idx+2]   = (byte) (pixel & 0xff);
	        bData[idx+1] = (byte) ((pixel & 0x0000ff00) >> 8);
	        bData[idx+0]  = (byte) ((pixel & 0x00ff0000) >> 16);
	        bData[idx+3] = (byte) ((pixel & 0xff000000) >> 24);
		}
		
		stream.write(bData);
		// Closing output marks the end of the pixel data. The wait for the exit code comes before
		// closing the stream.
		stream.closeOutput();
		stream.waitForReturnCode();
		stream.close();
	}
	
}
