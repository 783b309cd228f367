/*
 * Tests CoreModuleLoader against a configuration whose lib-location is an empty temporary folder,
 * so every lookup for a module jar or a JRE there fails.
 */
package com.beltavia.tm.bootstrap.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.beltavia.tm.bootstrap.impl.ApplicationClassLoader;

public class CoreModuleLoaderTest
{
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  private final CoreModuleLoader m_loader = new CoreModuleLoader();

  private String m_configuration;

  @Before
  public void writeConfiguration() throws Exception
  {
    final File configuration = m_folder.newFile("configuration.xml");
    Files.write(configuration.toPath(), ("<configuration><lib-location>" + m_folder.newFolder("lib")
        + "</lib-location></configuration>").getBytes(StandardCharsets.UTF_8));
    m_configuration = configuration.getPath();
  }

  /**
   * The exception class must match exactly, not as a subclass; the AssertionError from fail() is
   * an Error, so this catch does not take it and the test still fails.
   */
  private void assertLoadFails(String descriptor, Class<?> exception, String message) throws Exception
  {
    try (ApplicationClassLoader classLoader = new ApplicationClassLoader(new URL[0], getClass().getClassLoader()))
    {
      m_loader.loadCoreModule(descriptor, m_configuration, false, classLoader, null);
      fail(descriptor);
    }
    catch (Exception e)
    {
      assertEquals(exception, e.getClass());
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void badDescriptorOrMissingModuleJarThrows() throws Exception
  {
    // The descriptor has three parts and lacks the $ prefix, so it is rejected before any file is
    // looked at.
    assertLoadFails("module:Core:1", IllegalArgumentException.class, "module:Core:1");
    // Splitting on ':' gives $module, Core, 1 and S followed by a newline: four parts, with the
    // newline only in the last. The descriptor is therefore accepted, and the missing
    // lib/Core-1.jar is reported.
    assertLoadFails("$module:Core:1:S\n", FileNotFoundException.class, "lib" + File.separator + "Core-1.jar");
  }

  @Test
  public void noJreVersionIsZeroAndMissingJreThrows() throws Exception
  {
    // The configuration has no jre-version element, so the target version is 0.
    assertEquals(0, m_loader.getTargetJreVersion(m_configuration, null));
    try
    {
      m_loader.getJavaCommand(99, m_configuration, false, null);
      fail();
    }
    catch (FileNotFoundException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("jre99/jre/bin/java"));
    }
  }
}
