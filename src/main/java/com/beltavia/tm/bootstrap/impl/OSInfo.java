package com.beltavia.tm.bootstrap.impl;

import java.util.Locale;

/**
 * Operating system family and JVM bit width of the running JVM. os.name is read on every call.
 * macOS is reported as a Unix family as well.
 */
public final class OSInfo {
	
	private OSInfo()
	{
	}

	private static String getOsName()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.US);
	}

	public static boolean isFamilyWindows()
	{
		return getOsName().startsWith("windows");
	}

	public static boolean isFamilyMac()
	{
		return getOsName().startsWith("mac");
	}

	public static boolean isFamilyUnix()
	{
		final String name = getOsName();
		return isFamilyMac() || name.contains("linux") || name.contains("nix") || name.contains("bsd")
				|| name.contains("sunos") || name.contains("aix");
	}

	/**
	 * 32 or 64, from the JVM's data model; 64 when the JVM does not tell.
	 */
	public static int getJavaBitWidth()
	{
		return Integer.getInteger("sun.arch.data.model", 64);
	}
}
