package com.belraria.novacom;

import java.io.IOException;

/**
 * Operations on one device, as returned by a controller's connectToDevice.
 */
public interface INovacomDevice
{
	void close();

	/** Pull a file from the device. **/
	INovacomStream getFile(String path_on_device) throws NovacomException, IOException;

	/** Push a file to the device. **/
	INovacomStream putFile(String path_on_device) throws NovacomException, IOException;

	/** Check existence of a file path on the device. 
	 * @param path_on_device a string like /foo/bar which should exist.
	 * @return true if it can read the directory, false otherwise.
	 **/
	boolean checkFile(String path_on_device);

	/** Open a terminal, on the given port. **/
	INovacomStream openTerminal(int term_port) throws NovacomException, IOException;

	/**
	 * runProgram hands back a stream to the running program; runProgramAndWait returns nothing and
	 * has the same checked exceptions.
	 */
	INovacomStream runProgram(String command, String[] args) throws NovacomException, IOException;
	
	void runProgramAndWait(String command, String[] args) throws NovacomException, IOException;

	/**
	 * Runs the script text through the named interpreter and returns its stream.
	 */
	INovacomStream runScript(String scriptinterp, String script) throws NovacomException, IOException;

	/** 
	 * Create a temporary file in memory that can be accessed
	 * by both the host and the device, and transfer the file to/from it.
	 * Access the file over the returned NovacomStream.
	 * @param size size of file
	 * @param toHost direction of transfer, true = to host, false = to phone.
	 * @returns a stream which you can read from; call stream.close() when done.
	 */
	INovacomStream putInMemory(long size, boolean toHost) throws NovacomException, IOException;
	/** 
	 * Create a temporary file in memory that can be accessed
	 * by both the host and the device, and transfer the file to/from it.
	 * Access the file over the returned NovacomStream.
	 * @param name name of file
	 * @param toHost direction of transfer, true = to host, false = to phone.
	 * @returns a stream which you can read from; call stream.close() when done.
	 */
	INovacomStream putInMemory(String name, boolean toHost) throws NovacomException, IOException;

	INovacomStream connectDevicePort(int device_port) throws NovacomException, IOException;

	/**
	 * One of UNKNOWN, BOOTLOADER, INSTALLER or OS, telling which stage the device is running.
	 */
	Novacom.DeviceState getState() throws IOException;

	void killConnection() throws IOException, NovacomException;
	
	/**
	 * Return a {@link NovaDeviceInfo} class that has information of the current device info
	 */
	NovaDeviceInfo getDeviceInfo();
	
	void waitForDeviceToAppear() throws IOException, NovacomException;
	/**
	 * Same as the no-argument form but with an explicit poll period between checks.
	 */
	void waitForDeviceToAppear(long pollPeriod) throws IOException, NovacomException;
	boolean isConnected() throws IOException, NovacomException;
	
	/** 
	 * Authenticate the device-dev service with the given password. If the
	 * password is incorrect, a NovacomException will be thrown.
	 * @param password the device-dev password to send to the device
	 * @throws IOException 
	 * @throws NovacomException 
	 */
	void devPass(String password) throws IOException, NovacomException;
	/**
	 * Unlike devPass, which signals a wrong password by throwing, these return a boolean result;
	 * IOException and NovacomException can still be thrown.
	 */
	boolean devLogin(String password) throws IOException, NovacomException;
	boolean devLogout() throws IOException, NovacomException;
	boolean devAddToken(String token) throws IOException, NovacomException;
	boolean devRmToken(String token) throws IOException, NovacomException;
}
