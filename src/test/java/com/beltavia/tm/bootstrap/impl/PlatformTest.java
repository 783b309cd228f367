/*
 * Drives OsPlatform and CpuPlatform by overwriting os.name and os.arch. After each test it
 * restores the values that were captured when the test instance was built.
 */
package com.beltavia.tm.bootstrap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class PlatformTest
{
  private final String m_osName = System.getProperty("os.name");

  private final String m_osArch = System.getProperty("os.arch");

  @After
  public void restore()
  {
    System.setProperty("os.name", m_osName);
    System.setProperty("os.arch", m_osArch);
  }

  private static void set(String osName, String osArch)
  {
    System.setProperty("os.name", osName);
    System.setProperty("os.arch", osArch);
  }

  @Test
  public void detectsOsAndCpu() throws Exception
  {
    set("Linux", "amd64");
    assertEquals(OsPlatform.Linux, OsPlatform.getPalform());
    assertEquals(CpuPlatform.x64, CpuPlatform.getPlatform());
    set("Mac OS X", "aarch64");
    assertEquals(OsPlatform.MacOS, OsPlatform.getPalform());
    assertEquals(CpuPlatform.arm64, CpuPlatform.getPlatform());
    set("Windows 10", "whatever");
    assertEquals(OsPlatform.Windows, OsPlatform.getPalform());
    // On Windows the arch "whatever" is still accepted, and the expected CPU follows the JVM bit
    // width: below 64 gives x32, otherwise x64.
    assertEquals(OSInfo.getJavaBitWidth() < 64 ? CpuPlatform.x32 : CpuPlatform.x64, CpuPlatform.getPlatform());
  }

  @Test
  public void unknownOsAndCpuThrow() throws Exception
  {
    set("Plan9", "amd64");
    try
    {
      // CpuPlatform rejects the unknown OS even though amd64 is a known arch, and uses the raw
      // os.name as the message.
      CpuPlatform.getPlatform();
      fail();
    }
    catch (UnsupportedPlatformException e)
    {
      assertEquals("Plan9", e.getMessage());
    }
    set("Linux", "sparc");
    try
    {
      CpuPlatform.getPlatform();
      fail();
    }
    catch (UnsupportedCpuException e)
    {
      // A known OS with an unknown arch fails with UnsupportedCpuException, which carries the
      // os.arch value.
      assertEquals("sparc", e.getMessage());
    }
  }
}
