/*
 * Covers the launcher's configuration helpers: descriptor files round-trip through a lib folder,
 * configuration keys are read regardless of case, and getLibDirFromConfiguration returns the
 * lib-location text or throws.
 */
package com.beltavia.tm.bootstrap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherConfigurationTest
{
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @Test
  public void descriptorFilesAreSavedAndLoaded() throws Exception
  {
    final File libDir = m_folder.getRoot();
    // The client and server descriptors are saved side by side in one folder and each is read back
    // unchanged, so the two files must not overwrite each other.
    AbstractLauncher.saveClientDescriptor(libDir, "$module:A:1:S");
    AbstractLauncher.saveServerDescriptorFile(libDir, "$module:B:2:S");
    assertEquals("$module:A:1:S", AbstractLauncher.loadClientDescriptor(libDir));
    assertEquals("$module:B:2:S", AbstractLauncher.loadServerDescriptorFile(libDir));
  }

  @Test
  public void configurationKeysIgnoreCase()
  {
    final Properties props = new Properties();
    props.setProperty("configuration_2", "two.xml");
    props.setProperty("ACTIVE_CONFIGURATION", "2");
    // configuration_2 becomes the entry 2 -> two.xml, and ACTIVE_CONFIGURATION, given in upper
    // case, is not taken as a configuration entry.
    assertEquals(Collections.singletonMap(2, "two.xml"), new ClientLauncher(new String[0]).fillConfigurations(props));
  }

  @Test
  public void libLocationIsReadAndMustNotBeMissingOrEmpty() throws Throwable
  {
    final ClientLauncher launcher = new ClientLauncher(new String[0]);
    assertEquals("lib", launcher.getLibDirFromConfiguration(write("<c><lib-location>lib</lib-location></c>")));
    // A missing lib-location element and an empty one must both fail with the same message prefix.
    for (String configuration : new String[] {"<c><jre-version>8</jre-version></c>", "<c><lib-location></lib-location></c>"})
    {
      try
      {
        launcher.getLibDirFromConfiguration(write(configuration));
        fail(configuration);
      }
      catch (Exception e)
      {
        assertEquals(true, e.getMessage().startsWith("<lib-location> tag not found"));
      }
    }
  }

  private String write(String xml) throws Exception
  {
    final File file = m_folder.newFile();
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }
}
