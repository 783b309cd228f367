package com.beltavia.tm.bootstrap.stub;

import java.util.Arrays;

import com.beltavia.tm.bootstrap.model.ICoreModule;

/**
 * Stand-in for the core module, the application itself, which is not part of this project.
 * It prints one line with the arguments it got, the location its class was loaded from and the
 * java.specification.version it runs on.
 */
public class CoreModuleStandIn implements ICoreModule {

	@Override
	public void launch(String[] args)
	{
		System.out.println("Core module stand-in: arguments " + Arrays.toString(args) + ", loaded from "
				+ getClass().getProtectionDomain().getCodeSource().getLocation() + ", java "
				+ System.getProperty("java.specification.version"));
	}
}
