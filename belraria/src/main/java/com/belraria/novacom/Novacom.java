package com.belraria.novacom;

import com.belraria.novacom.internal.NovacomController;

public class Novacom
{
	public static final String NOVACOM_VERSION = "$HeadURL: http://svn.vendor.example/main/nova/com.belraria.novacom/submissions/26/src/com/belraria/novacom/Novacom.java $";
	/** Default port which Novacom uses for communication. **/
	public static final int DEFAULT_PORT = 6968;
	/** Default host for remote ops. **/
	public static final String DEFAULT_HOST = "127.0.0.1";
	/** Error flag bit for port less functions. **/
	public static final int ERROR = -1;
	/**
	 * Kept distinct from ERROR so a failed socket read can be told apart from other errors.
	 */
	public static final int ERROR_SOCKET_READ = -2;
	/** Disk areas which may be addressed on device directly. **/
	public enum DiskAreas { DISKMODE, ROOT, USER, SDCARD };
	public enum DeviceState { UNKNOWN, BOOTLOADER, INSTALLER, OS };
	
	/**
	 * Get a Novacom::Controller pointed at the given host/port combo.
	 * This does not open any connections with novacomd.
	 * @param host IP address of novacomd
	 * @param port port which novacomd is listening on
	 * @return a Novacom controller; this needs to be closed by the developer.
	 */
	public static INovacomController getController(String host, int port)
	{
		// Each call builds a new controller without connecting; every controller returned must be
		// closed by the caller.
		return new NovacomController(host, port);
	}
	/**
	 * Get a Novacom::Controller pointed at the given host.
	 * This does not open any connections with novacomd.
	 * @param host IP address of novacomd
	 * @return a Novacom controller; this needs to be closed by the developer.
	 */
	public static INovacomController getController(String host)
	{
		// Uses port 6968.
		return getController(host, Novacom.DEFAULT_PORT);
	}
	
	/**
	 * Get a Novacom::Controller pointed at the default host and port.
	 * This does not open any connections with novacomd.
	 * @return a Novacom controller; this needs to be closed by the developer.
	 */
	public static INovacomController getController()
	{
		return getController(Novacom.DEFAULT_HOST, Novacom.DEFAULT_PORT);
	}
}
