/*
 * Starts the application either by loading a core module in the running JVM or by relaunching
 * itself as a child process under another Java version. start() drives the sequence: set up
 * logging, read the XML properties file, pick the numbered configuration, then ask a core module
 * loader whether a different JRE major version is wanted. The loader is created reflectively from
 * a separate jar in its own class loader. The properties, the properties file and the loader are
 * cached lazily in fields, so getAppXmlProperties must run before getAppXmlFile can return a file,
 * and the configuration string must be set before the loader is queried. Subclasses supply the
 * module name, the product id and which relaunch style applies.
 */
package com.beltavia.tm.bootstrap.impl;

import com.beltavia.tm.bootstrap.model.ICoreModule;
import com.beltavia.tm.bootstrap.model.ICoreModuleLoader;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S00118", "squid:S1135", "squid:S00115", "squid:S1311", "squid:S2083", "squid:S106", "squid:ClassVariableVisibilityCheck", "squid:S00128"})
public abstract class AbstractLauncher
{
  private static final String USER_DIR = "user.dir";

  private static final String USER_HOME = "user.home";

  private static final String CORELOADER_FILE_NAME = "coreloader.jar";

  public static final String CLIENT_MAIN_MODULE_DESCR_FILE = "ClientMainModule.dat";

  public static final String SERVER_MAIN_MODULE_DESCR_FILE = "ServerMainModule.dat";

  // Client descriptor used when the lib directory has no ClientMainModule.dat; the server one
  // below plays the same role for ServerMainModule.dat.
  public static final String DEFAULT_CLIENT_MAIN_MODULE_DESCR = "$module:DrTaxCore2:1:S";

  public static final String DEFAULT_SERVER_MAIN_MODULE_DESCR = "$module:DrTaxServerCore2:1:S";

  // System property holding a path whose parent directory is searched for the properties file; the
  // child process receives the file's absolute path here, so its parent is the directory that
  // holds the file.
  protected static final String PROP_APP_XML_PATH = "app.xml.path";

  protected static final String APP_XML = "app.xml";

  protected static final String APP_CLIENT_XML = "app.client.xml";

  // Only the exact string "true" selects app.client.xml; any other value, or none, selects
  // app.xml.
  protected static final String PROP_RUN_AS_CLIENT = "run.as.client";

  // Properties key giving the configuration number when the command line names none.
  protected static final String PROP_ACTIVE_CONFIGURATION = "ACTIVE_CONFIGURATION";

  // Matched against upper-cased keys, so "configuration_3" also counts as configuration 3.
  private static final String CONFIGURATION_PREFIX = "CONFIGURATION_";

  // Used both as a system property name and as a -D option name in the child command line.
  protected static final String PROP_CLIENT_LOCAL_CACHE_FOLDER = "CLIENT.LOCAL.CACHE.FOLDER";

  private static final String TAG_LIB_LOCATION = "lib-location";

  // Fallback versions used when the loader reports 0 or fails; both are 8, so either branch yields
  // 8 today.
  protected static final int DEFAULT_JRE_VERSION_STANDALONE = 8;

  protected static final int DEFAULT_JRE_VERSION_CLIENT = 8;

  // Set to true on every child command line, so needAnotherJvm returns false there and the child
  // cannot relaunch again.
  private static final String PROP_SKIP_JVM_SWITCH = "skip.jvm.switch";

  // Copied into EXE4J_MODULE_NAME_ORIGINAL; the warnings below say process restart will not work
  // without it.
  private static final String EXE4J_MODULE_NAME = "exe4j.moduleName";

  private static final String EXE4J_MODULE_NAME_ORIGINAL = "exe4j.moduleName.original";

  // Raw command-line arguments, passed unchanged to the core module and appended to any child
  // command line.
  private final String[] m_args;

  // Chooses server or client descriptors and is passed to every loader call.
  private final boolean m_server;

  // Chosen configuration value; getLibDirFromConfiguration opens it as a file path.
  private String m_configurationString;

  // Stays null unless the cache-folder system property is set.
  private File m_localCacheDir;

  // Cached after the first call even when empty, so the missing-file dialog appears at most once
  // per instance.
  private Properties m_appXmlProps;

  // Cached only after a successful load; a null result leaves it null, so the next call tries
  // again.
  private ICoreModuleLoader m_moduleLoader;

  // Set only when the properties file exists, before it is parsed.
  private File m_appXmlFile;

  protected AbstractLauncher(String[] args, boolean isServer)
  {
    super();
    m_args = args;
    m_server = isServer;
    m_configurationString = null;
    m_localCacheDir = null;
    m_appXmlProps = null;
    m_moduleLoader = null;
    m_appXmlFile = null;
  }

  protected String[] getArgs()
  {
    return m_args;
  }

  protected String getConfigurationString()
  {
    return m_configurationString;
  }

  protected void setConfigurationString(String configurationString)
  {
    m_configurationString = configurationString;
  }

  protected File getLocalCacheDir()
  {
    return m_localCacheDir;
  }

  protected void setLocalCacheDir(File cacheDir)
  {
    m_localCacheDir = cacheDir;
  }

  // The bridge is reached by reflection, so a missing bridge library is only logged instead of
  // stopping this class from loading.
  protected void configureLogging()
  {
    Logger LOGGER = LoggerFactory.getLogger(getClass());
    try
    {
      final Class<?> clazz = Class.forName("org.slf4j.bridge.SLF4JBridgeHandler");
      Method method = clazz.getMethod("removeHandlersForRootLogger");
      method.invoke(null);
      method = clazz.getMethod("install");
      method.invoke(null);
      LOGGER.debug("Legacy Logging bridge is installed successfully");
    }
    catch (ClassNotFoundException e)
    {
      LOGGER.error("Logger bridge not found, legacy logging cannot be redirected", e);
    }
    catch (NoSuchMethodException e)
    {
      LOGGER.error("Method install not found in the SLF4JBridgeHandler", e);
    }
    catch (Throwable e)
    {
      LOGGER.error("Legacy logging cannot be redirected", e);
    }
    // Root java.util.logging level is set to INFO after the bridge is in place, whatever the
    // bridge step did.
    java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
    rootLogger.setLevel(Level.INFO);
    // An already installed default handler is kept; one is added only when none exists.
    if (Thread.getDefaultUncaughtExceptionHandler() == null)
    {
      Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> LOGGER.warn("uncaught exception", ex));
    }
  }

  /**
   * Runs the start: reads the active configuration, switches to another JVM when it asks for one,
   * else loads the core module and launches it with the arguments. Returns false after a fatal
   * error.
   */
  protected boolean start() throws Throwable
  {
    configureLogging();
    final CommandLineParameters parameters = new CommandLineParameters();
    // A negative active configuration from the parser means the command line named none.
    parameters.parseArguments(getArgs());
    final Properties props = getAppXmlProperties();
    // Empty properties mean the file was missing or yielded no entries; getAppXmlProperties has
    // already reported it.
    if (props.isEmpty())
    {
      return false;
    }
    int activeConfiguration = parameters.getActiveConfiguration();
    if (activeConfiguration < 0)
    {
      // A missing key makes trim throw a NullPointerException, which leaves start as a throwable.
      activeConfiguration = Integer.parseInt(props.getProperty(PROP_ACTIVE_CONFIGURATION).trim());
    }
    // Example: ACTIVE_CONFIGURATION=2 and CONFIGURATION_2=conf/two.xml give the map
    // {2=conf/two.xml}, so "conf/two.xml" is chosen.
    final String configuration = fillConfigurations(props).get(activeConfiguration);
    if (configuration == null)
    {
      final String message = "Configuration " + activeConfiguration + " not found in " + getAppXmlFile().getAbsolutePath();
      final Logger LOGGER = LoggerFactory.getLogger(getClass());
      LOGGER.error(message);
      fatalError(message);
      return false;
    }
    setConfigurationString(configuration);
    // Read before the JVM check because the loader queries behind needAnotherJvm take the cache
    // directory.
    if (System.getProperty(PROP_CLIENT_LOCAL_CACHE_FOLDER) != null)
    {
      setLocalCacheDir(new File(System.getProperty(PROP_CLIENT_LOCAL_CACHE_FOLDER)));
    }
    // Runs after setConfigurationString, since the target-version query passes the configuration
    // string to the loader.
    if (needAnotherJvm())
    {
      // Once the child is started this process does not launch the module; true still signals
      // success.
      startTargetJvm(getClass());
      return true;
    }
    final File libDir = new File(getLibDirFromConfiguration(configuration));
    // The default descriptor is kept unless the matching .dat file exists, whose content then
    // replaces it.
    String descriptor = m_server ? DEFAULT_SERVER_MAIN_MODULE_DESCR : DEFAULT_CLIENT_MAIN_MODULE_DESCR;
    if (new File(libDir, m_server ? SERVER_MAIN_MODULE_DESCR_FILE : CLIENT_MAIN_MODULE_DESCR_FILE).exists())
    {
      descriptor = m_server ? loadServerDescriptorFile(libDir) : loadClientDescriptor(libDir);
    }
    // A null here covers a missing loader jar, a loader failure and a result that is not a core
    // module.
    final ICoreModule coreModule = loadCoreModule(descriptor);
    if (coreModule == null)
    {
      fatalError("Unable to load the core module " + descriptor);
      return false;
    }
    coreModule.launch(getArgs());
    return true;
  }

  protected Properties getAppXmlProperties()
  {
    // Loaded once; later calls return the cached object, empty or not.
    if (m_appXmlProps == null)
    {
      Class<?> binDirClass = null;
      try
      {
        // The bootstrap class's location is preferred for finding the directory; when it is absent
        // this launcher's own class is used.
        binDirClass = Class.forName("com.beltavia.tm.loader.Bootstrap");
      }
      catch (ClassNotFoundException e)
      {
        // ignore
      }
      if (binDirClass == null)
        binDirClass = getClass();

      File binDirPath = null;
      // Example: app.xml.path=/opt/app/app.xml makes /opt/app the directory searched; otherwise
      // the parent of the execution directory, one level above it, is searched.
      if (this.hasValue(System.getProperty(PROP_APP_XML_PATH)))
      {
        binDirPath = new File(System.getProperty(PROP_APP_XML_PATH));
      }
      else
      {
        binDirPath = new File(ExecutionEnvironmentHelper.getExecutionDirectory(binDirClass));
      }
      m_appXmlProps = this.loadAppXml(binDirPath.getParentFile());
      // The logged path is built again here because loadAppXml does not set m_appXmlFile when the
      // file is missing.
      if (m_appXmlProps.isEmpty())
      {
        final File appXml = new File(binDirPath.getParentFile(), getAppXmlName());
        final Logger LOGGER = LoggerFactory.getLogger(getClass());
        LOGGER.error("Unable to load configuration file '{}'", appXml.getAbsolutePath());
        this.fatalError("Unable to load configuration file '" + appXml.getAbsolutePath() + "'");
      }
    }
    return m_appXmlProps;
  }

  private Properties loadAppXml(File pgmdir)
  {
    final Logger LOGGER = LoggerFactory.getLogger(getClass());
    final File appXml = new File(pgmdir, getAppXmlName());
    // A missing file yields empty properties and leaves m_appXmlFile unchanged.
    if (!appXml.exists())
    {
      LOGGER.error("File {} not found", appXml.getAbsolutePath());
      return new Properties();
    }
    final Properties props = new Properties();
    // Recorded before parsing, so getAppXmlFile names the file even if parsing fails.
    m_appXmlFile = appXml;
    try (final InputStream in = new FileInputStream(appXml);)
    {
      // Expects the java.util.Properties XML format, not arbitrary XML.
      props.loadFromXML(in);
    }
    catch (Throwable e)
    {
      LOGGER.error("Error parsing {}", appXml.getAbsolutePath(), e);
    }
    LOGGER.info("File {} is loaded", appXml.getAbsolutePath());
    return props;
  }

  private static String getAppXmlName()
  {
    return "true".equals(System.getProperty(PROP_RUN_AS_CLIENT)) ? APP_CLIENT_XML : APP_XML;
  }

  protected File getAppXmlFile()
  {
    return m_appXmlFile;
  }

  protected Map<Integer, String> fillConfigurations(Properties props)
  {
    // Keys without the prefix are ignored; the number after the prefix becomes the map key.
    final HashMap<Integer, String> retval = new HashMap<>();
    final Iterator<Map.Entry<Object, Object>> i = props.entrySet().iterator();
    while (i.hasNext())
    {
      final Map.Entry<Object, Object> item = i.next();
      // Example: "configuration_07" becomes "CONFIGURATION_07", the suffix "07" parses to 7, so
      // keys differing only in case or leading zeros land on the same entry and one overwrites the
      // other.
      final String key = ((String) item.getKey()).toUpperCase(Locale.ENGLISH);
      if (key.startsWith(CONFIGURATION_PREFIX))
      {
        final String val = (String) item.getValue();
        final String num = key.substring(CONFIGURATION_PREFIX.length());
        // A non-numeric suffix throws NumberFormatException, which propagates out to start.
        final Integer pos = Integer.valueOf(num);
        retval.put(pos, val);
      }
    }

    return retval;
  }

  /**
   * Reads the text of the lib-location element from the given configuration file.
   */
  @SuppressWarnings("squid:S2095")
  protected String getLibDirFromConfiguration(String configurationString) throws Throwable
  {

    final Logger LOGGER = LoggerFactory.getLogger(getClass());
    final XMLInputFactory factory = XMLInputFactory.newInstance();

    // With DTD support off, a DOCTYPE in the configuration file is not processed.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

    XMLStreamReader reader = null;
    final StringBuilder retval = new StringBuilder();
    // The configuration string is used as a file path and read as UTF-8.
    try (FileInputStream fs = new FileInputStream(configurationString);
        InputStreamReader isr = new InputStreamReader(fs, StandardCharsets.UTF_8))
    {
      boolean readText = false;
      reader = factory.createXMLStreamReader(isr);
      boolean breakLoop = false;
      // Text is collected from the start of a lib-location element until its end, including text
      // of any nested elements, and reading stops at the first lib-location end tag.
      while (reader.hasNext())
      {
        switch (reader.next())
        {
          case XMLStreamConstants.START_ELEMENT:
            if (TAG_LIB_LOCATION.equals(reader.getLocalName()))
              readText = true;
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (TAG_LIB_LOCATION.equals(reader.getLocalName()))
              breakLoop = true;
            break;

          case XMLStreamConstants.CHARACTERS:
            if (readText)
            {
              // Text can arrive in several CHARACTERS events, so pieces are appended rather than
              // replaced.
              retval.append(reader.getText());
            }
            break;

          default:
            break;
        }
        if (breakLoop)
          break;
      }
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (XMLStreamException e)
        {
          LOGGER.warn("Error closing XML reader", e);
        }
        reader = null;
      }
    }

    // Only an empty result fails; whitespace-only or padded text is returned untrimmed.
    if (retval.length() < 1)
    {
      throw new Exception("<lib-location> tag not found in the configuration file " + configurationString);
    }

    return retval.toString();
  }

  protected static File getExecutionDirectory(Class<?> baseClass)
  {
    String execDir = ExecutionEnvironmentHelper.getExecutionDirectory(baseClass);
    // With -Dide=true the parent of the detected directory is used instead.
    if (Boolean.getBoolean("ide"))
    {
      execDir = (new File(execDir)).getParent();
    }
    return new File(execDir);
  }

  protected ICoreModuleLoader getCoreModuleLoader()
  {
    if (m_moduleLoader == null)
    {
      final Logger LOGGER = LoggerFactory.getLogger(getClass());
      final File execDir = getExecutionDirectory(getClass());
      LOGGER.info("Execution directory is '{}'", execDir.getAbsolutePath());
      final File coreloaderJar = new File(execDir, CORELOADER_FILE_NAME);
      // A missing jar returns null without caching, so each later call checks again.
      if (!coreloaderJar.exists())
      {
        LOGGER.error("Core Loader jar {} not found. Fatal error.", coreloaderJar.getAbsolutePath());
        return null;
      }

      // Example: running on Java 11 passes true, on Java 8 false.
      final boolean jvm9plus = getJVMVersion() > 8;
      final BootstrapCl bootstrapCl = new BootstrapCl(new URL[0], getClass().getClassLoader(), jvm9plus);
      try
      {
        // The jar must be added before the lookup, because the loader class is resolved and
        // initialized through this class loader.
        bootstrapCl.extendClassPath(coreloaderJar);
        final Class<?> clazz = Class.forName("com.beltavia.tm.bootstrap.loader.CoreModuleLoader", true, bootstrapCl);
        final Object instance = clazz.getDeclaredConstructor().newInstance();
        // Returning here still runs the finally block, which closes the class loader.
        if ((instance instanceof ICoreModuleLoader) == false)
        {
          LOGGER.error("Core Loader jar {} not found. Fatal error.", coreloaderJar.getAbsolutePath());
          return null;
        }
        m_moduleLoader = (ICoreModuleLoader) instance;
        // The product id comes from the subclass and is set once, when the loader is first
        // created.
        m_moduleLoader.setProductId(getUpdaterProductId());
      }
      catch (final Throwable t)
      {
        // Any throwable leaves m_moduleLoader null, so the method returns null.
        LOGGER.error("Error loading core module", t);
      }
      finally
      {
        // A failed load closes its class loader, so the next call starts with a new one.
        if (m_moduleLoader == null)
        {
          try
          {
            bootstrapCl.close();
          }
          catch (final IOException e)
          {
            LOGGER.warn("Unable to close the core loader class loader", e);
          }
        }
      }
    }

    return m_moduleLoader;
  }

  protected ICoreModule loadCoreModule(String coreModuleDescriptor)
  {
    @SuppressWarnings("squid:S2095")
    final Logger LOGGER = LoggerFactory.getLogger(getClass());
    final ICoreModuleLoader moduleLoader = getCoreModuleLoader();
    // The skip flag marks a child started by this class, which should have received the copied
    // module name from its parent.
    if (Boolean.getBoolean(PROP_SKIP_JVM_SWITCH))
    {
      final String exe4jModuleNameOriginal = System.getProperty(EXE4J_MODULE_NAME_ORIGINAL);
      if (exe4jModuleNameOriginal == null)
      {
        LOGGER.error("Property {} is not defined, process restart will not work.", EXE4J_MODULE_NAME_ORIGINAL);
      }
    }
    else
    {
      final String exe4jModuleName = System.getProperty(EXE4J_MODULE_NAME);
      if (exe4jModuleName != null)
      {
        // Stored so that children started later receive it.
        System.setProperty(EXE4J_MODULE_NAME_ORIGINAL, exe4jModuleName);
      }
      else
      {
        LOGGER.warn("Property {} is not defines, process restart will not work.", EXE4J_MODULE_NAME_ORIGINAL);
      }
    }
    // A fresh application class loader is created on every call and handed to the loader.
    @SuppressWarnings("squid:S2095") final ApplicationClassLoader classLoader = new ApplicationClassLoader(new URL[0], getClass().getClassLoader());
    try
    {
      // If getCoreModuleLoader returned null, this call throws a NullPointerException that the
      // catch below turns into a null result.
      final Object moduleObj = moduleLoader.loadCoreModule(coreModuleDescriptor, getConfigurationString(), m_server,
          classLoader, getLocalCacheDir());
      // A null result also fails this check, because instanceof is false for null.
      if (moduleObj instanceof ICoreModule == false)
      {
        LOGGER.error("Failed to load Core Module. Got object {}", moduleObj);
        return null;
      }
      // Once the module exists, the loader's own class loader is disposed and closed; if it is not
      // a BootstrapCl the ClassCastException is caught below and null is returned.
      try (final BootstrapCl bcl = (BootstrapCl) moduleLoader.getClass().getClassLoader())
      {
        bcl.dispose();
      }
      return (ICoreModule) moduleObj;
    }
    catch (Exception e)
    {
      LOGGER.error("Failed to load coder module", e);
      return null;
    }
  }

  protected int getTargetJreVersion() throws Exception
  {
    // Both queries below go through the cached loader and throw if it could not be created.
    return this.getCoreModuleLoader().getTargetJreVersion(getConfigurationString(), getLocalCacheDir());
  }

  protected boolean isStandaloneConfiguration() throws Exception
  {
    return this.getCoreModuleLoader().isStandaloneConfiguration(getConfigurationString(), getLocalCacheDir());
  }

  protected boolean needAnotherJvm()
  {
    // A child started with the skip flag never switches again.
    if (Boolean.getBoolean(PROP_SKIP_JVM_SWITCH))
    {
      return false;
    }
    final int currentJvmVersion = getJVMVersion();
    int targetJvmVersion = 0;
    try
    {
      // Any failure, including a null loader, leaves the target at 0, which means stay in this
      // JVM.
      targetJvmVersion = this.getTargetJreVersion();
    }
    catch (final Throwable t)
    {
      final Logger LOGGER = LoggerFactory.getLogger(getClass());
      LOGGER.warn("Error getting configured JRE Version, using default", t);
    }
    if (targetJvmVersion == 0)
      return false;
    // Example: running on 11 with a target of 8 returns true; a target equal to the running
    // version returns false.
    return targetJvmVersion != currentJvmVersion;
  }

  protected void startTargetJvm(Class<?> launcherClass)
  {
    // The executable-stub relaunch is used only on Windows and only when the subclass asks for it.
    if (OSInfo.isFamilyWindows() && isDrTaxLauncher())
    {
      this.startTargetDrTaxExe(launcherClass);
    }
    else
    {
      this.startTargetJavaProcess(launcherClass);
    }
  }

  @SuppressWarnings({"squid:S2095", "squid:MethodCyclomaticComplexity"})
  private void startTargetJavaProcess(Class<?> launcherClass)
  {
    final Logger LOGGER = LoggerFactory.getLogger(getClass());
    try
    {
      final ProcessBuilder processBuilder = new ProcessBuilder();
      final ArrayList<String> commandList = new ArrayList<>();
      // The working directory starts as the canonical user directory and is replaced below when
      // the module-name property is set.
      processBuilder.directory((new File(System.getProperty(USER_DIR))).getCanonicalFile());
      // The child shares this process's standard input, output and error.
      processBuilder.inheritIO();

      final boolean isUnix = OSInfo.isFamilyUnix();
      if (isUnix)
      {
        // On Unix the command is prefixed with nohup so the child ignores the hangup signal.
        commandList.add("nohup");
      }
      int targetJvmVersion = 0;
      try
      {
        targetJvmVersion = this.getTargetJreVersion();
      }
      catch (Exception e)
      {
        targetJvmVersion = 0;
      }

      // Fallback order: the loader's version, then 8 by configuration type, then 8 when the type
      // query also fails.
      if (targetJvmVersion == 0)
      {
        try
        {
          targetJvmVersion = this.isStandaloneConfiguration() ? DEFAULT_JRE_VERSION_STANDALONE : DEFAULT_JRE_VERSION_CLIENT;
        }
        catch (Exception e)
        {
          LOGGER.error("Error getting configuration type, assume client/server", e);
          targetJvmVersion = DEFAULT_JRE_VERSION_CLIENT;
        }
      }

      // A null loader throws here, and the outer catch only logs the failure.
      final ICoreModuleLoader coreModuleLoader = this.getCoreModuleLoader();
      final String executable = coreModuleLoader.getJavaCommand(targetJvmVersion, this.getConfigurationString(),
          this.m_server, this.getLocalCacheDir());
      commandList.add(executable);

      // For targets above 8, desktop packages are opened to unnamed-module code and locale
      // providers are set explicitly.
      if (targetJvmVersion > 8)
      {
        commandList.add("--add-opens");
        commandList.add("java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED");
        commandList.add("--add-opens");
        commandList.add("java.desktop/java.awt=ALL-UNNAMED");
        commandList.add("--add-opens");
        commandList.add("java.desktop/javax.swing=ALL-UNNAMED");
        commandList.add("--add-opens");
        commandList.add("java.desktop/javax.swing.text=ALL-UNNAMED");
        commandList.add("-Djava.locale.providers=SPI,CLDR");
      }

      boolean skipArgAfterAddOpens = false;
      for (final String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments())
      {
        // An option starting with "--add-opens" is dropped, and so is the argument after a bare
        // "--add-opens"; the target JVM only gets the opens added above.
        if (arg.startsWith("--add-opens"))
        {
          skipArgAfterAddOpens = arg.equals("--add-opens");
          continue;
        }
        if (skipArgAfterAddOpens)
        {
          skipArgAfterAddOpens = false;
          continue;
        }
        // Cache folder and locale providers are set explicitly elsewhere in this command, so
        // inherited copies are dropped along with these other options.
        if (arg.startsWith("-Djava.library.path") || arg.startsWith("-XX:MaxPermSize")
            || arg.startsWith("-DCLIENT.LOCAL.CACHE.FOLDER") || arg.startsWith("-Djava.locale.providers"))
        {
          continue;
        }
        commandList.add(arg);
      }
      // Every system property sharing the prefix of EXE4J_MODULE_NAME is passed on as a -D option.
      for (final Map.Entry<Object, Object> entry : System.getProperties().entrySet())
      {
        final String name = entry.getKey().toString();
        if (name.startsWith("exe4j."))
        {
          final String value = entry.getValue().toString();
          commandList.add("-D" + name + "=" + value);
        }
      }
      commandList.add("-D" + PROP_SKIP_JVM_SWITCH + "=" + "true");
      // Non-null here, because start returns early unless the properties file was found and gave
      // entries.
      commandList.add("-D" + PROP_APP_XML_PATH + "=" + getAppXmlFile().getAbsolutePath());
      final String exe4jModuleName = System.getProperty(EXE4J_MODULE_NAME);
      if (exe4jModuleName != null)
      {
        commandList.add("-D" + EXE4J_MODULE_NAME_ORIGINAL + "=" + exe4jModuleName);
        // Example: a module name of /opt/app/run puts the child in /opt/app.
        final File workdir = (new File(exe4jModuleName)).getParentFile();
        processBuilder.directory(workdir);
      }
      else
      {
        LOGGER.warn("Property {} is not defined.", EXE4J_MODULE_NAME);
      }
      String cacheFolder = System.getProperty(PROP_CLIENT_LOCAL_CACHE_FOLDER);
      if (cacheFolder == null)
      {
        LOGGER.warn("system property '{}' is not set", PROP_CLIENT_LOCAL_CACHE_FOLDER);
        LOGGER.warn("continuing with a fallback local cache location, but it should be investigated why it was not set by tmloader");
        // Same fallback as getDefaultLocalCacheDir, made canonical.
        cacheFolder = getDefaultLocalCacheDir().getCanonicalPath();
      }
      commandList.add("-D" + PROP_CLIENT_LOCAL_CACHE_FOLDER + "=" + cacheFolder);
      // The classpath is the location the launcher class came from, a jar or a directory, and the
      // launcher class is the child's main class.
      final String classpath = (new File(launcherClass.getProtectionDomain().getCodeSource().getLocation().toURI()))
          .getCanonicalPath();
      commandList.add("-classpath");
      commandList.add(classpath);
      commandList.add(launcherClass.getName());
      final String[] args = getArgs();
      if (args != null && args.length > 0)
      {
        commandList.addAll(Arrays.asList(args));
      }
      LOGGER.info("java {} subprocess command: {}", targetJvmVersion, commandList);
      processBuilder.command(commandList);
      final Process process = processBuilder.start();
      // A child that exits within 3 seconds is reported as a failure except on Unix; a child still
      // running is left to run.
      final boolean terminated = process.waitFor(3, TimeUnit.SECONDS);
      if (terminated)
      {
        if (!isUnix)
          LOGGER.error("failed to start subprocess (terminated within 3 seconds)");
      }
    }
    catch (Throwable t)
    {
      LOGGER.error("failed to start subprocess", t);
    }
    // Reached after success and after a logged failure alike; this method does not stop the
    // process itself.
    LOGGER.info("exit parent process");
  }

  private void startTargetDrTaxExe(Class<?> launcherClass)
  {
    final Logger LOGGER = LoggerFactory.getLogger(getClass());
    try
    {
      final ProcessBuilder processBuilder = new ProcessBuilder();
      final ArrayList<String> commandList = new ArrayList<>();
      // Same setup as startTargetJavaProcess, but no nohup, no added module opens and no
      // classpath.
      processBuilder.directory((new File(System.getProperty(USER_DIR))).getCanonicalFile());
      processBuilder.inheritIO();

      int targetJvmVersion = 0;
      try
      {
        targetJvmVersion = this.getTargetJreVersion();
      }
      catch (Exception e)
      {
        targetJvmVersion = 0;
      }

      if (targetJvmVersion == 0)
      {
        try
        {
          targetJvmVersion = this.isStandaloneConfiguration() ? DEFAULT_JRE_VERSION_STANDALONE : DEFAULT_JRE_VERSION_CLIENT;
        }
        catch (Exception e)
        {
          LOGGER.error("Error getting configuration type, assume client/server", e);
          targetJvmVersion = DEFAULT_JRE_VERSION_CLIENT;
        }
      }

      final ICoreModuleLoader coreModuleLoader = this.getCoreModuleLoader();
      final String executable = coreModuleLoader.getJavaCommand(targetJvmVersion, this.getConfigurationString(),
          this.m_server, this.getLocalCacheDir());
      final File javaExe = new File(executable);
      // Example: C:\m\jre\bin\java.exe gives bin, then jre, then C:\m as the module root searched
      // for the executable.
      final File moduleRoot = javaExe.getParentFile().getParentFile().getParentFile();
      final File drtaxExe = new File(moduleRoot, "DrTax.exe");
      // Without the executable in the module root the plain java relaunch is used instead.
      if (!drtaxExe.exists())
      {
        LOGGER.warn("Java Module does not contains embedded DrTax.exe stub, falling back to legacy process switch");
        this.startTargetJavaProcess(launcherClass);
        return;
      }

      LOGGER.info("Starting embedded in the Java module DrTax.exe");
      commandList.add(drtaxExe.getCanonicalPath());
      if (targetJvmVersion > 8)
      {
        commandList.add("-J-Djava.locale.providers=SPI,CLDR");
      }

      boolean skipArgAfterAddOpens = false;
      for (final String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments())
      {
        if (arg.startsWith("--add-opens"))
        {
          skipArgAfterAddOpens = arg.equals("--add-opens");
          continue;
        }
        if (skipArgAfterAddOpens)
        {
          skipArgAfterAddOpens = false;
          continue;
        }
        if (arg.startsWith("-Djava.library.path") || arg.startsWith("-XX:MaxPermSize")
            || arg.startsWith("-DCLIENT.LOCAL.CACHE.FOLDER") || arg.startsWith("-Djava.locale.providers"))
        {
          continue;
        }
        // Each kept JVM option is prefixed with -J, the form used for every JVM option in this
        // command.
        commandList.add("-J" + arg);
      }
      commandList.add("-J-D" + PROP_SKIP_JVM_SWITCH + "=" + "true");
      commandList.add("-J-D" + PROP_APP_XML_PATH + "=" + getAppXmlFile().getAbsolutePath());
      final String exe4jModuleName = System.getProperty(EXE4J_MODULE_NAME);
      if (exe4jModuleName != null)
      {
        commandList.add("-J-D" + EXE4J_MODULE_NAME_ORIGINAL + "=" + exe4jModuleName);
        final File workdir = (new File(exe4jModuleName)).getParentFile();
        processBuilder.directory(workdir);
      }
      else
      {
        LOGGER.warn("Property {} is not defined.", EXE4J_MODULE_NAME);
      }
      String cacheFolder = System.getProperty(PROP_CLIENT_LOCAL_CACHE_FOLDER);
      if (cacheFolder == null)
      {
        LOGGER.warn("system property '{}' is not set", PROP_CLIENT_LOCAL_CACHE_FOLDER);
        LOGGER.warn("continuing with a fallback local cache location, but it should be investigated why it was not set by tmloader");
        cacheFolder = getDefaultLocalCacheDir().getCanonicalPath();
      }
      commandList.add("-J-D" + PROP_CLIENT_LOCAL_CACHE_FOLDER + "=" + cacheFolder);
      final String[] args = getArgs();
      if (args != null && args.length > 0)
      {
        // Application arguments are appended without the -J prefix.
        commandList.addAll(Arrays.asList(args));
      }
      LOGGER.info("java {} subprocess command: {}", targetJvmVersion, commandList);
      processBuilder.command(commandList);
      final Process process = processBuilder.start();
      final boolean terminated = process.waitFor(3, TimeUnit.SECONDS);
      // Unlike the java relaunch, early exit is reported as an error on every platform.
      if (terminated)
      {
        LOGGER.error("failed to start subprocess (terminated within 3 seconds)");
      }
    }
    catch (Throwable t)
    {
      LOGGER.error("failed to start subprocess", t);
    }
    LOGGER.info("exit parent process");
  }

  private File getDefaultLocalCacheDir()
  {
    // User directory is the base on other systems and on Windows when neither environment variable
    // has a value.
    File baseDir = new File(System.getProperty(USER_DIR));
    if (OSInfo.isFamilyWindows())
    {
      // LOCALAPPDATA is preferred; APPDATA is tried only when it is unset or blank.
      String dirName = System.getenv("LOCALAPPDATA");
      if (isEmpty(dirName))
      {
        dirName = System.getenv("APPDATA");
      }
      if (!isEmpty(dirName))
      {
        baseDir = new File(dirName);
      }
    }
    else if (OSInfo.isFamilyMac())
    {
      baseDir = new File(System.getProperty(USER_HOME), "Library");
    }
    else if (OSInfo.isFamilyUnix())
    {
      baseDir = new File(System.getProperty(USER_HOME), ".appdata");
    }
    // Example: on macOS with home /Users/x and module name App this gives /Users/x/Library/App.
    return new File(baseDir, getModuleName());
  }

  // Last path segment of the fallback cache directory.
  protected abstract String getModuleName();

  protected void fatalError(String errorMessage)
  {
    // The dialog is shown directly only on the event dispatch thread; other threads block in
    // invokeAndWait until it is closed.
    if (EventQueue.isDispatchThread())
    {
      JOptionPane.showMessageDialog(null, errorMessage, "Fatal Error", JOptionPane.ERROR_MESSAGE);
    }
    else
    {
      try
      {
        // Any failure while handing the dialog to the event thread is swallowed, so callers
        // continue without the dialog.
        EventQueue.invokeAndWait(() -> fatalError(errorMessage));
      }
      catch (Throwable e)
      {
        // ignore
      }
    }
  }

  /**
   * Returns the major number of java.specification.version, so, for example, for version "9.0.1" the return
   * value will be 9 and for "1.8" it will be 8
   */
  @SuppressWarnings("squid:S1311")
  protected static int getJVMVersion()
  {
    final String specVersion = System.getProperty("java.specification.version");
    final int pointPosition = specVersion.indexOf('.');
    String trimmedVersion = pointPosition > 0 ? specVersion.substring(0, pointPosition) : specVersion;
    int ver = Integer.parseInt(trimmedVersion);
    // Legacy "1.x" form: for "1.8" the part before the point is 1, so the part after it, 8, is
    // parsed instead; "17" has no point and parses directly to 17.
    if (ver == 1)
    {
      trimmedVersion = specVersion.substring(pointPosition + 1);
      ver = Integer.parseInt(trimmedVersion);
    }
    return ver;
  }

  protected static final boolean isEmpty(final String text)
  {
    // Blank, whitespace-only and null strings all count as empty.
    return text == null || text.trim().length() == 0;
  }

  protected static final boolean hasValue(String text)
  {
    return !isEmpty(text);
  }

  private static String readFile(File file, String encoding) throws IOException
  {
    return IOHelper.fileToString(file, encoding);
  }

  /**
   * Read content of the file ClientMainModule.dat in the specified libDir
   */
  public static String loadClientDescriptor(File libDir) throws IOException
  {
    File destFile = new File(libDir, CLIENT_MAIN_MODULE_DESCR_FILE);
    return readFile(destFile, StandardCharsets.UTF_8.toString());
  }

  /**
   * Write the descriptor to the file ClientMainModule.dat in the specified libDir
   */
  public static void saveClientDescriptor(File libDir, String newDescriptor) throws IOException
  {
    File destFile = new File(libDir, CLIENT_MAIN_MODULE_DESCR_FILE);
    // Written as UTF-8, the encoding loadClientDescriptor reads with.
    IOHelper.stringToFile(newDescriptor, destFile, StandardCharsets.UTF_8.toString());
  }

  /**
   * Read content of the file ServerMainModule.dat in the specified libDir
   */
  public static String loadServerDescriptorFile(File libDir) throws IOException
  {
    File destFile = new File(libDir, SERVER_MAIN_MODULE_DESCR_FILE);
    return readFile(destFile, StandardCharsets.UTF_8.toString());
  }

  /**
   * Write the descriptor to the file ServerMainModule.dat in the specified libDir
   */
  public static void saveServerDescriptorFile(File libDir, String newDescriptor) throws IOException
  {
    File destFile = new File(libDir, SERVER_MAIN_MODULE_DESCR_FILE);
    // Uses UTF-8, matching loadServerDescriptorFile.
    IOHelper.stringToFile(newDescriptor, destFile, StandardCharsets.UTF_8.toString());
  }

  // Passed to the loader through setProductId when it is first created.
  protected abstract String getUpdaterProductId();

  // Selects the executable-stub relaunch, checked only on Windows.
  protected abstract boolean isDrTaxLauncher();

}
