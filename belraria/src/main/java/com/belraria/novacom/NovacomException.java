package com.belraria.novacom;

/**
 * Novacom exceptions, which have two flavors: 
 * <li> errors in a command write device errors to the stream, so that the client can parse them by index. </li>
 * <li> errors in a request, which can be numbered by code, but have text.</li>
 */
public class NovacomException extends Exception
{
	private static final long serialVersionUID = 6245913675842921680L;
	
	/**
	 * Exit codes travel in exitCode, apart from errorCode. Numbering has gaps, and each value is a
	 * fixed code, so existing values should not be renumbered.
	 */
	public static final int EXIT_OK = 0;
	public static final int EXIT_COMMAND_ERROR = 2;
	public static final int EXIT_UNKNOWN = 3;
	public static final int EXIT_XML = 4;
	public static final int EXIT_CONNECT = 5;
	public static final int EXIT_IO = 6;
	public static final int EXIT_ACCESS = 7;
	public static final int EXIT_COMPONENT_NOT_FOUND = 10;
	public static final int EXIT_COMPONENT_NOT_ON_SERVER = 11;
	public static final int EXIT_CUST_NOT_ON_SERVER = 13;
	public static final int EXIT_SERVER_ERR = 14;
	public static final int EXIT_IMAGE_FILE_NOT_FOUND = 15;
	public static final int EXIT_CUST_FILE_NOT_FOUND = 16;
	public static final int EXIT_BUILD_AUTH = 17;
	public static final int EXIT_CARRIER = 18;
	public static final int EXIT_NO_DEVICE = 20;
	public static final int EXIT_DEVICE_BOOTIE = 21;
	public static final int EXIT_DEVICE_RAMDISK  = 22;
	public static final int EXIT_DEVICE_BATTERY = 23;
	public static final int EXIT_RAMDISK_ERR = 24;
	public static final int EXIT_CHARGE = 25;
	public static final int EXIT_CHARGER = 26;
	public static final int EXIT_ROM_VERIFY = 30;
	public static final int EXIT_NV_WRITE = 35;
	public static final int EXIT_NV_READ = 36;
	public static final int EXIT_TOKENS = 37;
	public static final int EXIT_MISSING_PART = 40;
	public static final int EXIT_MOUNT_ERR = 41;
	public static final int EXIT_MODEM = 45;
	public static final int EXIT_UPDATE_SITE = 50;
	public static final int EXIT_BONUS_ERR = 60;
	public static final int EXIT_TRENCHCOAT = 100;

	private int errorCode;
	private int exitCode;
	private String errorMsg;

	/**
	 * Build an exception with error code number and message.
	 * Exit code is assumed to be unknown.
	 * @param ecode a number
	 * @param emsg a descriptive message
	 */
	public NovacomException(int ecode, String emsg)
	{
		// The exit code becomes EXIT_UNKNOWN (3), not EXIT_OK.
		this(ecode, EXIT_UNKNOWN, emsg);
	}

	/**
	 * Build an exception with error code, exit code and message.
	 * @param error_code
	 * @param exit_code
	 * @param error_msg
	 */
	public NovacomException(int error_code, int exit_code, String error_msg)
	{
		// Passing the message to super makes getMessage and getErrorMessage return the same
		// string.
		super(error_msg);
		errorCode = error_code;
		exitCode = exit_code;
		errorMsg = error_msg;
	}

	/**
	 * @return a descriptive string
	 */
	public String toString() {
		// Replaces Throwable.toString, so stack trace headers show this form without class name or
		// exit code: error 5 with "refused" prints err 5 "refused".
		return "err "+errorCode+" \""+errorMsg+"\"";
	}

	/**
	 * Get the error code number 
	 * @return an error code number
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
	
	/**
	 * Get the exit code number, if supported
	 * @return an exit code number
	 */
	public int getExitCode()
	{
		return exitCode;
	}
	
	/**
	 * Get the exception message
	 * @return an exception message
	 */
	public String getErrorMessage()
	{
		return errorMsg;
	}
}
