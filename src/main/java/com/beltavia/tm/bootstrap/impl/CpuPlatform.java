/*
 * Picks one of four CPU kinds for the OS family returned by OsPlatform.getPalform. On Windows,
 * OSInfo.getJavaBitWidth below 64 gives x32 and anything else x64; on Linux and MacOS the os.arch
 * property is matched, and an unlisted value raises UnsupportedCpuException carrying the raw
 * property.
 */
package com.beltavia.tm.bootstrap.impl;

import java.util.Locale;

public enum CpuPlatform {
	x32,
	x64,
	arm32,
	arm64;
	
	private static final String OS_ARCH = "os.arch";
	
	public static CpuPlatform getPlatform() throws UnsupportedPlatformException, UnsupportedCpuException
	{
		OsPlatform platform = OsPlatform.getPalform();
		switch(platform)
		{
		case Windows:
			if ( OSInfo.getJavaBitWidth() < 64 )
	        {
	            return x32;
	        }
	        // Otherwise, assume 64bit
	        return x64;
		case Linux:
			// Lowercasing with Locale.US keeps matching independent of the default locale, so
			// "AMD64" becomes "amd64" and maps to x64.
			switch (System.getProperty(OS_ARCH).toLowerCase(Locale.US))
            {
            case "i386":
                return x32;
            case "x86_64":
            case "amd64":
                return x64;
            case "arm":
        	case "armv7":
        	case "armv7l":
        	case "armeabi-v7a":
        	case "aarch32":
                return arm32;
            case "aarch64":
                return arm64;
            default:
                throw new UnsupportedCpuException(System.getProperty(OS_ARCH));
            }
		case MacOS:
			switch (System.getProperty(OS_ARCH).toLowerCase(Locale.US))
            {
            case "i386":
                return x32;
            case "amd64":
            case "x86_64":
                return x64;
            case "arm":
        	case "armv7":
        	case "armv7l":
        	case "armeabi-v7a":
        	case "aarch32":
                return arm32;
            case "aarch64":
                return arm64;
            default:
                throw new UnsupportedCpuException(System.getProperty(OS_ARCH));
            }
		default:
			throw new UnsupportedPlatformException(System.getProperty("os.name"));
		}
	}
	
}
