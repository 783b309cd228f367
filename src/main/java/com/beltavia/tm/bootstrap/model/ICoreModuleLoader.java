package com.beltavia.tm.bootstrap.model;

import java.io.File;

/**
 * Provide information about the source for loading the core module.
 *
 */
public interface ICoreModuleLoader {

	/**
	 * Load the module defined by <tt>descriptor</tt> from the specified
	 * <tt>configuration</tt>.
	 *
	 * @param descriptor descriptor of the module whose class implements {@link ICoreModule} interface
	 * @param configuration file path to the configuration file that names the module's folder
	 * @param appClassLoader application classLoader
	 * @param cacheDir local cache directory of the application
	 * @return object that implement the {@link ICoreModule} interface
	 */
	public Object loadCoreModule(String descriptor, String configuration, boolean server, ClassLoader appClassLoader, File cacheDir) throws Exception;

	/**
	 * Returns the Java command which might be used for launching the core
	 * module.
	 *
	 * @param jreVersion Version of JRE that should be used to launch the core module
	 * @param cacheDir local cache directory of the application
	 * @return java command
	 */
	public String getJavaCommand(int jreVersion, String configuration, boolean server, File cacheDir) throws Exception;

	/**
	 * Returns the product id of the currently running application.
	 *
	 * @return product id
	 */
	public String getProductId();

	/**
	 * Sets the product id of the currently running application.
	 */
	public void setProductId(String productId);

	/**
	 * Returns the version of the target JRE.
	 *
	 * @param configuration file path to the configuration file
	 */
	public int getTargetJreVersion(String configuration, File cacheDir) throws Exception;

	/**
	 * Returns <code>true</code> if it is a standalone configuration.
	 *
	 * @param configuration file path to the configuration file
	 */
	public boolean isStandaloneConfiguration(String configuration, File cacheDir) throws Exception;
}
