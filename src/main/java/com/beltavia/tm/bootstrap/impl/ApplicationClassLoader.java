package com.beltavia.tm.bootstrap.impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of the application: the core loader adds the core module's jar to it and creates
 * the core module through it. Parent first, like any URLClassLoader.
 */
public class ApplicationClassLoader extends URLClassLoader {

	public ApplicationClassLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
	}

	public void extendClassPath(File cpEntry) throws MalformedURLException
	{
		addURL(cpEntry.toURI().toURL());
	}
}
