/*
 * Turns startup arguments into an active configuration number, an update-all flag and an update
 * source, read through the getters after parseArguments; until then, or for null or empty input,
 * they stay -1, false and null. Options match case-insensitively, a repeated option overwrites the
 * earlier value, and unknown ones are logged and skipped.
 */
package com.beltavia.tm.bootstrap.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineParameters {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineParameters.class);
	private static final String ACTIVE_CONFIGURATION = "-active_configuration:";
	private static final String UPDATE_ALL = "-update_all";
	private static final String UPDATE_FROM = "-update_from";
	
	private int    m_configuration = -1;
	private boolean m_updateAll = false;
	private String m_updateSource = null;

	public void parseArguments(String[] args) {
		if (args == null)
		{
			return;
		}
		if (args.length <= 0)
		{
			return;
		}
		for (int i = 0; i < args.length; ++i) 
		{
			String arg = args[i].toLowerCase();
			if (arg.startsWith(ACTIVE_CONFIGURATION))
			{
				// "-active_configuration:3" gives two parts and sets 3; "-active_configuration:"
				// or "-active_configuration:1:2" give other part counts and only log, keeping the
				// earlier value, while a non-number resets it to -1.
				String[] parts = arg.split(":");
				if (parts.length != 2) 
				{
					LOGGER.warn(
							"Failed to parse command line parameter '{}'", arg);
				} 
				else 
				{
					try 
					{
						m_configuration = Integer.parseInt(parts[1]);
					} 
					catch (NumberFormatException e) 
					{
						LOGGER.warn(
								"Failed to parse command line parameter '{}'",
								arg, e);
						m_configuration = -1;
					}
				}
			} 
			else if (UPDATE_ALL.equals(arg))
			{
				m_updateAll = true;
			}
			else if (UPDATE_FROM.equals(arg))
			{
				// Takes the next argument, in its original case, as the source.
				++i;
				if (i >= args.length) {
					LOGGER.warn("Parameter missing after {}", UPDATE_FROM);
				} else {
					m_updateSource = removeQuotes(args[i]);
				}
			}
			else
			{
				LOGGER.warn("Unrecognized parameter '{}' ignored.", args[i]);
			}
		}
	}

	/**
	 * For example "'C:\x'" gives C:\x, "\"abc" gives abc, and "\"abc'" gives abc' because the
	 * quotes differ.
	 */
	private String removeQuotes(String updateSource) {
		if(updateSource == null || updateSource.length() < 1)
		{
			return updateSource;
		}
		char first = updateSource.charAt(0);
		if(first == '"' || first == '\'')
		{
			updateSource = updateSource.substring(1);
			// Strip the closing quote only if it matches the opening one
			if(updateSource.length() > 0)
			{
				char last = updateSource.charAt(updateSource.length() - 1);
				if(last == first)
				{
					updateSource = updateSource.substring(0, updateSource.length() - 1);
				}
			}
		}
		return updateSource;
	}

	public int getActiveConfiguration() {
		return m_configuration;
	}
	
	public boolean isUpdateAll() {
		return this.m_updateAll;
	}
	
	public String getUpdateSource() {
		return this.m_updateSource;
	}
}
