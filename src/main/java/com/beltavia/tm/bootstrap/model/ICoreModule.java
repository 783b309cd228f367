package com.beltavia.tm.bootstrap.model;

/**
 * Interface that defines API available for the core module.
 *
 */
public interface ICoreModule {
	/**
	 * loadCoreModule returns Object, so callers cast to this interface before launching.
	 */
	public void launch(String args[]);
}
