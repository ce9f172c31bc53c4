package com.belraria.novacom;

import java.io.IOException;

/**
 * Entry point for listing the devices known to the novacom daemon and opening connections to them.
 * Obtain one from Novacom.getController.
 */
public interface INovacomController {
	
	/**
	 * Return an array of devices attached to the novacom daemon.
	 * @return
	 * @throws IOException
	 * @throws NovacomException
	 */
	public NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException;
	
	/**
	 * Get a connection to a device
	 * @param deviceInfo A valid NovaDeviceInfo object.
	 * @return INovacomDevice
	 * @throws IOException
	 * @throws NovacomException
	 */
	public INovacomDevice connectToDevice(NovaDeviceInfo deviceInfo) throws IOException, NovacomException;

	/**
	 * Connect to the first device we can find.
	 * @return INovacomDevice
	 * @throws IOException
	 * @throws NovacomException
	 */
	public INovacomDevice connectDefaultDevice() throws IOException, NovacomException;

	/**
	 * Return the devices attached to the novacom daemon over usb.
	 */
	public NovaDeviceInfo[] getDeviceListOnUsb() throws IOException, NovacomException;

	/**
	 * Return the devices attached to the novacom daemon over tcp.
	 */
	public NovaDeviceInfo[] getDeviceListOnTcp() throws IOException, NovacomException;
}
