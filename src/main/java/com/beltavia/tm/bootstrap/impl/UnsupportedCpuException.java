/*
 * Checked exception that CpuPlatform.getPlatform throws with the unmatched os.arch value as its
 * message; the other constructors pass a cause along.
 */
package com.beltavia.tm.bootstrap.impl;

public class UnsupportedCpuException extends Exception{
	
	private static final long serialVersionUID = 7980267620670481032L;

	public UnsupportedCpuException(String message)
	{
		super(message);
	}

	public UnsupportedCpuException(Throwable cause)
	{
		super(cause);
	}

	public UnsupportedCpuException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
