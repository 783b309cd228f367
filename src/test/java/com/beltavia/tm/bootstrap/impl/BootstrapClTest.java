/*
 * Tests BootstrapCl over a jar that holds only a copy of CommandLineParameters.class, a class the
 * parent loader also has. The loader must define that class itself, pass other classes to the
 * parent, and give every thread the same result when many threads load the class at once.
 */
package com.beltavia.tm.bootstrap.impl;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapClTest
{
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  /**
   * Copies the compiled class bytes from the test class path into a fresh temporary jar under the
   * class's resource name, so the jar and the parent hold the same class.
   */
  private BootstrapCl loaderOfCommandLineParametersJar() throws Exception
  {
    final String entry = CommandLineParameters.class.getName().replace('.', '/') + ".class";
    final File jar = m_folder.newFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        InputStream in = getClass().getClassLoader().getResourceAsStream(entry))
    {
      out.putNextEntry(new JarEntry(entry));
      out.write(in.readAllBytes());
    }
    return new BootstrapCl(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader(), true);
  }

  @Test
  public void classInItsJarAndInTheParentIsDefinedByIt() throws Exception
  {
    try (BootstrapCl loader = loaderOfCommandLineParametersJar())
    {
      final Class<?> loaded = loader.loadClass(CommandLineParameters.class.getName());
      assertSame(loader, loaded.getClassLoader());
      // A Class object that differs from the parent's shows that this loader defined the jar's
      // copy instead of delegating to the parent first.
      assertNotSame(CommandLineParameters.class, loaded);
      // Classes that the jar does not hold come from the parent.
      assertSame(OSInfo.class, loader.loadClass(OSInfo.class.getName()));
    }
  }

  @Test
  public void threadsLoadingTheSameClassAtOnceAllGetIt() throws Exception
  {
    final ExecutorService threads = Executors.newFixedThreadPool(8);
    for (int round = 0; round < 20; round++)
    {
      try (BootstrapCl loader = loaderOfCommandLineParametersJar())
      {
        // The latch holds all eight tasks until every one is submitted, so their loadClass calls
        // overlap; 20 rounds, each with a new loader, repeat the race.
        final CountDownLatch start = new CountDownLatch(1);
        final List<Future<Class<?>>> loaded = new ArrayList<>();
        for (int i = 0; i < 8; i++)
        {
          loaded.add(threads.submit(() -> {
            start.await();
            return loader.loadClass(CommandLineParameters.class.getName());
          }));
        }
        start.countDown();
        for (Future<Class<?>> result : loaded)
        {
          // If any thread's loadClass threw, get() rethrows it wrapped in an ExecutionException
          // and the test fails.
          assertSame(loader, result.get().getClassLoader());
        }
      }
    }
    threads.shutdown();
  }
}
