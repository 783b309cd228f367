/*
 * Checks how CommandLineParameters reads the launcher options, in both their well-formed and their
 * rejected forms.
 */
package com.beltavia.tm.bootstrap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandLineParametersTest
{
  @Test
  public void parsesConfigurationUpdateAllAndQuotedSource()
  {
    final CommandLineParameters parameters = new CommandLineParameters();
    // -update_from takes the next argument as its value and drops the surrounding double quotes,
    // so the quoted /srv/a b comes back without them.
    parameters.parseArguments(new String[] {"-active_configuration:3", "-update_all", "-update_from", "\"/srv/a b\""});
    assertEquals(3, parameters.getActiveConfiguration());
    assertTrue(parameters.isUpdateAll());
    assertEquals("/srv/a b", parameters.getUpdateSource());
  }

  @Test
  public void badConfigurationAndMissingSourceAreNotTaken()
  {
    final CommandLineParameters parameters = new CommandLineParameters();
    parameters.parseArguments(new String[] {"-active_configuration:x", "-update_from"});
    // A non-numeric value after the colon leaves the configuration at -1, and -update_from as the
    // last argument has no value, so the source stays null.
    assertEquals(-1, parameters.getActiveConfiguration());
    assertFalse(parameters.isUpdateAll());
    assertNull(parameters.getUpdateSource());
  }
}
