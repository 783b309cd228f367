package com.beltavia.tm.bootstrap.impl;

/**
 * Checked exception. OsPlatform and CpuPlatform use the raw os.name value as the message.
 */
public class UnsupportedPlatformException extends Exception{
	
	private static final long serialVersionUID = 2412873508245915342L;

	public UnsupportedPlatformException(String message)
	{
		super(message);
	}
}
