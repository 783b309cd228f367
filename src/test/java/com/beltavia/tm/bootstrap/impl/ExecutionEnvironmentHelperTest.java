/*
 * Checks getExecutionDirectory for both kinds of class location: a class in a directory yields the
 * root above its package folders, here target/classes relative to the working directory, and a
 * class in a jar yields the jar's folder.
 */
package com.beltavia.tm.bootstrap.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ExecutionEnvironmentHelperTest
{
  @Test
  public void folderAboveThePackagesOrFolderOfTheJar() throws Exception
  {
    assertEquals(new File("target/classes").getAbsolutePath(),
        ExecutionEnvironmentHelper.getExecutionDirectory(CommandLineParameters.class));
    final File slf4jJar = new File(LoggerFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    assertEquals(slf4jJar.getParent(), ExecutionEnvironmentHelper.getExecutionDirectory(LoggerFactory.class));
  }
}
