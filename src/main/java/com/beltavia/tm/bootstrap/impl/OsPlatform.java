/*
 * Maps OSInfo family checks to an OsPlatform, testing Windows, then Mac, then Unix so the first
 * match wins; no match raises UnsupportedPlatformException with os.name.
 */
package com.beltavia.tm.bootstrap.impl;

public enum OsPlatform {
	
	Windows,
	Linux,
	MacOS;
	
	public static OsPlatform getPalform() throws UnsupportedPlatformException
	{
		if ( OSInfo.isFamilyWindows() )
        {
             return Windows;
        }
        if ( OSInfo.isFamilyMac() ) 
        {
            return MacOS;
        }
        if ( OSInfo.isFamilyUnix() ) 
        {
            return Linux;
        }
        throw new UnsupportedPlatformException(System.getProperty("os.name"));
	}

}
