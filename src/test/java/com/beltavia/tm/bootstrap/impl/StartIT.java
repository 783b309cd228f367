/*
 * Runs the launchers in separate JVMs against a copied installation and checks their exit codes
 * and the line the core module prints. Each test installs a fresh copy, may alter its
 * configuration, lib folder or JRE modules, and then runs the client or the server. run must
 * follow install, because it uses the copy as its working directory.
 */
package com.beltavia.tm.bootstrap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program as a user does, from a copy of the installation that the build laid out in
 * target/app.
 */
public class StartIT
{
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  private Path m_app;

  private String m_output;

  private void install() throws Exception
  {
    final Path source = Paths.get("target/app");
    m_app = m_folder.getRoot().toPath().resolve("app");
    try (Stream<Path> files = Files.walk(source))
    {
      // Files.walk lists the root and each folder before its contents, so every directory is
      // copied, as an empty one, before the files inside it.
      for (Path file : (Iterable<Path>) files::iterator)
      {
        Files.copy(file, m_app.resolve(source.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
  }

  private static final String[] CLIENT = {"-jar", "bin/bootstrap.jar"};

  private static final String[] SERVER = {"--add-opens", "java.desktop/javax.swing=ALL-UNNAMED", "-cp", "bin/bootstrap.jar",
      ServerLauncher.class.getName()};

  private int run(String[] start, String... args) throws Exception
  {
    final List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true"));
    command.addAll(Arrays.asList(start));
    command.addAll(Arrays.asList(args));
    // Relative paths such as bin/bootstrap.jar and app.xml resolve against the copy, and stderr is
    // merged into stdout so failures show up in m_output.
    final Process process = new ProcessBuilder(command).directory(m_app.toFile()).redirectErrorStream(true).start();
    // Closing stdin gives the child end of input, and reading all output before waitFor keeps the
    // child from blocking on a full pipe.
    process.getOutputStream().close();
    m_output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return process.waitFor();
  }

  private int runClient(String... args) throws Exception
  {
    return run(CLIENT, args);
  }

  private void assertStandIn(String arguments, String moduleJar, int javaVersion)
  {
    // Builds the exact line the core module prints: the arguments as Arrays.toString renders them,
    // such as [-update_all], then the file URI of the jar in lib and the Java version.
    final String line = "Core module stand-in: arguments " + arguments + ", loaded from "
        + m_app.resolve("lib").resolve(moduleJar).toFile().toURI() + ", java " + javaVersion;
    assertTrue(m_output, m_output.contains(line));
  }

  @Test
  public void clientAndServerStartTheirCoreModule() throws Exception
  {
    install();
    // The quoted update source reaches the core module exactly as given, with the quotes kept.
    assertEquals(m_output, 0, runClient("-update_all", "-update_from", "'/srv/updates'"));
    assertStandIn("[-update_all, -update_from, '/srv/updates']", "ClientCore-1.jar", AbstractLauncher.getJVMVersion());
    assertEquals(m_output, 0, run(SERVER, "-update_all"));
    assertStandIn("[-update_all]", "ServerCore-1.jar", AbstractLauncher.getJVMVersion());
  }

  @Test
  public void appXmlOrAppClientXml() throws Exception
  {
    install();
    Files.move(m_app.resolve("app.xml"), m_app.resolve("app.client.xml"));
    // With only app.client.xml present, the client looks for app.xml and fails;
    // -Drun.as.client=true lets it start.
    assertNotEquals(0, runClient());
    assertTrue(m_output, m_output.contains("Unable to load configuration file '" + m_app.resolve("app.xml") + "'"));
    assertEquals(m_output, 0, run(new String[] {"-Drun.as.client=true", "-jar", "bin/bootstrap.jar"}));
    assertStandIn("[]", "ClientCore-1.jar", AbstractLauncher.getJVMVersion());
  }

  @Test
  public void commandLineConfigurationOverAppXmlAndUnknownOne() throws Exception
  {
    install();
    final Path appXml = m_app.resolve("app.xml");
    Files.write(appXml, new String(Files.readAllBytes(appXml), StandardCharsets.UTF_8)
        .replace("\"ACTIVE_CONFIGURATION\">1<", "\"ACTIVE_CONFIGURATION\">9<").getBytes(StandardCharsets.UTF_8));
    // ACTIVE_CONFIGURATION now names configuration 9, which app.xml does not define, so the start
    // fails until -active_configuration:1 overrides it.
    assertNotEquals(0, runClient());
    assertTrue(m_output, m_output.contains("Configuration 9 not found in " + appXml));
    assertEquals(m_output, 0, runClient("-active_configuration:1"));
    assertStandIn("[-active_configuration:1]", "ClientCore-1.jar", AbstractLauncher.getJVMVersion());
  }

  @Test
  public void defaultDescriptorWithoutDescriptorFile() throws Exception
  {
    install();
    final Path lib = m_app.resolve("lib");
    Files.delete(lib.resolve(AbstractLauncher.CLIENT_MAIN_MODULE_DESCR_FILE));
    final String[] descriptor = AbstractLauncher.DEFAULT_CLIENT_MAIN_MODULE_DESCR.split(":");
    // Renames the jar to the name-version.jar that the default descriptor points to, so the client
    // starts only if it falls back to that descriptor.
    final String moduleJar = descriptor[1] + "-" + descriptor[2] + ".jar";
    Files.move(lib.resolve("ClientCore-1.jar"), lib.resolve(moduleJar));
    assertEquals(m_output, 0, runClient());
    assertStandIn("[]", moduleJar, AbstractLauncher.getJVMVersion());
  }

  @Test
  public void otherJreVersionStartsTheCoreModuleInAChildJvm() throws Exception
  {
    install();
    final int otherVersion = AbstractLauncher.getJVMVersion() + 1;
    Files.write(m_app.resolve("conf/configuration2.xml"), ("<configuration><lib-location>lib</lib-location><jre-version>"
        + otherVersion + "</jre-version></configuration>").getBytes(StandardCharsets.UTF_8));
    final Path jreModule = Files.createDirectory(m_app.resolve("lib/jre" + otherVersion));
    // The jre entry links to the running JDK, so the java command expected at jre/bin/java exists,
    // and the core module reports the current version.
    Files.createSymbolicLink(jreModule.resolve("jre"), new File(System.getProperty("java.home")).toPath());
    // The parent's own JVM options, other than its opens, reach the child.
    assertEquals(m_output, 0, run(new String[] {"--add-opens", "java.desktop/javax.swing=ALL-UNNAMED", "-Dparent.option=kept",
        "-jar", "bin/bootstrap.jar"}, "-active_configuration:2", "-update_all"));
    assertTrue(m_output, m_output.contains(", -Dparent.option=kept, "));
    assertTrue(m_output, m_output.contains("exit parent process"));
    assertStandIn("[-active_configuration:2, -update_all]", "ClientCore-1.jar", AbstractLauncher.getJVMVersion());
  }
}
