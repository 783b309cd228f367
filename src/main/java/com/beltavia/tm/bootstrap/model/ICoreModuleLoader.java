package com.beltavia.tm.bootstrap.model;

import java.io.File;

/**
 * Provide information about the source for loading the core module.
 *
 */
public interface ICoreModuleLoader {

	/**
	 * Load the module defined by <tt>className</tt> from the specified
	 * <tt>jarPath</tt>.
	 *
	 * @param className Fully qualified class name that implements {@link ICoreModule} interface
	 * @param jarPath file path to the jar file that contains the specified class
	 * @param appClassLoader application classLoader
	 * @param applicationDirectory directory of the application
	 * @return object that implement the {@link ICoreModule} interface
	 */
	public Object loadCoreModule(String className, String jarPath, boolean debug, ClassLoader appClassLoader, File applicationDirectory) throws Exception;

	/**
	 * Returns the Java command which might be used for launching the core
	 * module.
	 *
	 * @param jreVersion Version of JRE that should be used to launch the core module
	 * @param applicationDirectory directory of the application
	 * @return java command
	 */
	public String getJavaCommand(int jreVersion, String productID, boolean debug, File applicationDirectory) throws Exception;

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
	 * @param productID id of the running product
	 */
	public int getTargetJreVersion(String productID, File jassPath) throws Exception;

	/**
	 * Returns <code>true</code> if it is a standalone configuration.
	 *
	 * @param productID id of the running product
	 */
	public boolean isStandaloneConfiguration(String productID, File jassPath) throws Exception;
}
