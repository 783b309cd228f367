package com.beltavia.tm.bootstrap.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import com.beltavia.tm.bootstrap.impl.ApplicationClassLoader;
import com.beltavia.tm.bootstrap.impl.OSInfo;
import com.beltavia.tm.bootstrap.model.ICoreModuleLoader;

/**
 * Loads the core module and the JRE modules from the lib-location of a configuration file.
 * The launcher creates it from coreloader.jar; the configuration is the path of that file.
 */
public class CoreModuleLoader implements ICoreModuleLoader {

	private static final String MODULE_PREFIX = "$module";

	private String m_productId = null;

	/**
	 * The descriptor "$module:name:version:flag" names the jar name-version.jar in the
	 * lib-location; the class that its manifest names as Main-Class is created through the
	 * application class loader.
	 */
	@Override
	public Object loadCoreModule(String descriptor, String configuration, boolean server, ClassLoader appClassLoader, File cacheDir) throws Exception
	{
		final String[] parts = descriptor.split(":");
		if (parts.length != 4 || !MODULE_PREFIX.equals(parts[0]))
		{
			throw new IllegalArgumentException("Bad module descriptor '" + descriptor + "'");
		}
		final File moduleJar = new File(getLibLocation(configuration), parts[1] + "-" + parts[2] + ".jar");
		if (!moduleJar.exists())
		{
			throw new FileNotFoundException("Core module jar " + moduleJar.getAbsolutePath() + " not found");
		}
		String mainClass;
		try (JarFile jar = new JarFile(moduleJar))
		{
			mainClass = jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
		}
		((ApplicationClassLoader) appClassLoader).extendClassPath(moduleJar);
		return Class.forName(mainClass, true, appClassLoader).getDeclaredConstructor().newInstance();
	}

	/**
	 * A JRE module is the folder jre&lt;version&gt; in the lib-location, with its java command at
	 * jre/bin/java below it.
	 */
	@Override
	public String getJavaCommand(int jreVersion, String configuration, boolean server, File cacheDir) throws Exception
	{
		final String command = OSInfo.isFamilyWindows() ? "java.exe" : "java";
		final File javaCommand = new File(getLibLocation(configuration), "jre" + jreVersion + "/jre/bin/" + command);
		if (!javaCommand.exists())
		{
			throw new FileNotFoundException("Java command " + javaCommand.getAbsolutePath() + " not found");
		}
		return javaCommand.getAbsolutePath();
	}

	@Override
	public String getProductId()
	{
		return m_productId;
	}

	@Override
	public void setProductId(String productId)
	{
		m_productId = productId;
	}

	/**
	 * The jre-version element; 0 when there is none.
	 */
	@Override
	public int getTargetJreVersion(String configuration, File cacheDir) throws Exception
	{
		final String version = getElementText(configuration, "jre-version");
		return version == null ? 0 : Integer.parseInt(version);
	}

	@Override
	public boolean isStandaloneConfiguration(String configuration, File cacheDir) throws Exception
	{
		return Boolean.parseBoolean(getElementText(configuration, "standalone"));
	}

	private static String getLibLocation(String configuration) throws Exception
	{
		return getElementText(configuration, "lib-location");
	}

	/**
	 * The trimmed text of the first element of that name in the configuration file, or null.
	 */
	private static String getElementText(String configuration, String tag) throws Exception
	{
		final NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configuration))
				.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
