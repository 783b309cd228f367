/*
 * Finds where a class was loaded from. getClassFile asks the class loader for the class's ".class"
 * resource URL, decodes it and cuts it down to a file path, the jar itself for "jar:" URLs.
 * getExecutionDirectory turns that into the jar's directory or the class path root. Failures are
 * logged through java.util.logging and reported as null.
 */
package com.beltavia.tm.bootstrap.impl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecutionEnvironmentHelper {
	
	private static final Logger LOGGER = Logger.getLogger(ExecutionEnvironmentHelper.class.getName());
	
	private ExecutionEnvironmentHelper() {
		throw new IllegalStateException("Attempt to instantiate utility class ExecutionEnvironmentHelper");
	}


	public static String getExecutionDirectory() {
		return getExecutionDirectory(ExecutionEnvironmentHelper.class);
	}

	/**
	 * For a jar, returns the jar's directory. For a class file, climbs one directory per package
	 * segment. Example: /app/classes/com/beltavia/X.class for com.beltavia.X gives /app/classes.
	 */
	public static String getExecutionDirectory(Class<?> thisClass) {
		File retval = ExecutionEnvironmentHelper.getClassFile(thisClass);
		if (retval == null) return null;
		String name = retval.getName();
		boolean isJar = name.toLowerCase().endsWith(".jar");
		retval = retval.getParentFile();
		if (isJar) return retval.getAbsolutePath();
		String className = thisClass.getName();
		// A default-package class has no dot, so indexOf gives 0, the loop is skipped and the
		// class file's own directory is returned.
		int startIndex = className.indexOf('.') + 1;
		while (startIndex > 0) {
			retval = retval.getParentFile();
			className = className.substring(startIndex);
			startIndex = className.indexOf('.') + 1;
		}
		return retval.getAbsolutePath();
	}

	public static File getClassFile(Class<?> cls) {
		return getClassFile(cls, cls.getClassLoader());
	}

	public static File getClassFile(Class<?> cls, ClassLoader ldr) {
		String className = cls.getName().replace('.', '/') + ".class";
		URL url = ldr.getResource(className);
		String path = null;
		if (url != null) {
			try {
				// URLDecoder turns a literal '+' into a space, so it is encoded first and "a+b"
				// survives decoding as "a+b".
				path = url.toString().replace("+", "%2B");
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				path = url.toString();
			}
			// "jar:file:/opt/app/x.jar!/com/B.class" has "file:/" at 4, so the path starts at 10
			// and, cut at "!", becomes "opt/app/x.jar"; a URL without "file:/" gives 5 and is
			// rejected.
			int startIndex = path.indexOf("file:/") + 6;
			if (startIndex < 6) {
                LOGGER.log(Level.SEVERE, "cannot find pattern 'file:/' in the path [{0}]", path);
                return null;
            }

			int endIndex = path.length();
            boolean isJar = path.startsWith("jar:");
			if (isJar) {
                endIndex = path.indexOf("!");
            }
			path = path.substring(startIndex, endIndex);
			
			// Restores the leading slash dropped above, giving "/opt/app/x.jar".
			if(OSInfo.isFamilyUnix() || OSInfo.isFamilyMac())
			{
				path = "/" + path;
			}
			
			// A drive path such as "C:/a" is left as is, while one still starting with a slash
			// gets another prepended.
			if(OSInfo.isFamilyWindows())
			{
			    if(path.startsWith("/"))
                {
			        path = "/" + path;
                }					
			}
			
			return new File ( path );
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Failed to locate URL for resource [{0}]", className);
		}
		return null;
	}
}
