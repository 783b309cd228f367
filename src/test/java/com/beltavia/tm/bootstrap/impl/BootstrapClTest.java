package com.beltavia.tm.bootstrap.impl;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapClTest
{
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @Test
  public void classInItsJarAndInTheParentIsDefinedByIt() throws Exception
  {
    final String entry = CommandLineParameters.class.getName().replace('.', '/') + ".class";
    final File jar = m_folder.newFile("child.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        InputStream in = getClass().getClassLoader().getResourceAsStream(entry))
    {
      out.putNextEntry(new JarEntry(entry));
      out.write(in.readAllBytes());
    }
    try (BootstrapCl loader = new BootstrapCl(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader(), true))
    {
      final Class<?> loaded = loader.loadClass(CommandLineParameters.class.getName());
      assertSame(loader, loaded.getClassLoader());
      assertNotSame(CommandLineParameters.class, loaded);
      // Classes that the jar does not hold come from the parent.
      assertSame(OSInfo.class, loader.loadClass(OSInfo.class.getName()));
    }
  }
}
