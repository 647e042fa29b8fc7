package com.ixvorix.azt.test.config.logic;

import at.allianz.base.configuration.logic.ConfigLocation;
import at.allianz.base.configuration.logic.FileConfigLocation;
import at.allianz.base.configuration.logic.IConfigLocationFinder;
import at.allianz.base.configuration.logic.ResourceConfigLocation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

/**
 * Implements a {@link IConfigLocationFinder}, which provides {@link ConfigLocation}('s) for/from one or more (see parameter 'CONFIGFILE') files
 * for tests.
 *
 */
public class ConfigLocationFinderForTest implements IConfigLocationFinder
{
   private static final Logger LOG = Logger.getLogger(ConfigLocationFinderForTest.class.getName());


   /**
    * {@inheritDoc}
    */
   @Override
   public List<ConfigLocation> getConfigLocations()
   {
      String configFileName = "config.data"; // Builtin resource name, overridable by /CONFIGFILENAME

      /*
       * Handle parameter "CONFIGFILE"
       *
       * /CONFIGFILE names a config file or a directory holding config*.data files
       * /CONFIGFILENAME names the classpath resource used as last fallback
       *
       * If config*.data files are at the current dir we load all of them.
       * If none are found at the current dir then we change into parent dir and do the same.
       */
      final String[] args = Platform.getCommandLineArgs();
      File configFile;
      // Arguments are scanned in order and the first existing /CONFIGFILE returns at once, so a
      // /CONFIGFILENAME after it has no effect.
      if (args != null)
         for (final String current : args)
            if (current.startsWith("/CONFIGFILE") && !current.startsWith("/CONFIGFILENAME"))
            {
               // Takes the text after the first '='. Without '=', indexOf gives -1 and the whole
               // argument becomes the path.
               configFile = new File(current.substring(current.indexOf("=") + 1));
               if (configFile.exists() && !configFile.isDirectory())
                  return getFileLocations(configFile.getAbsolutePath());
               // An existing directory returns its matches even if there are none, which skips all
               // fallbacks. File.list gives no guaranteed order.
               if (configFile.exists())
                  return createLocations(configFile, configFile.list(new ConfigFileFilter()));
            }
            else if (current.startsWith("/CONFIGFILENAME"))
            {
               // The /CONFIGFILE test must exclude this case, since "/CONFIGFILENAME" also starts
               // with "/CONFIGFILE".
               configFileName = current.substring(current.indexOf("=") + 1);
            }

      /*
       * Go on if parameter is not set
       *
       * We look for any config*.data file in the current dir
       *   If at least one config*.data file is found in current dir
       *     Then load all config*.data files at current dir and finish
       *   If no config*.data file in current dir was found
       *     Then do the same for the parent dir
       */
      File workingDir = new File("");

      // Look in current dir for config*.data file
      List<ConfigLocation> result = getLocationsForDir(new File(workingDir.getAbsolutePath()));

      // Look in parent dir for config*.data file
      if (result.isEmpty())
      {
         String parentDir = workingDir.getAbsolutePath();
         String delimiter = "/"; // Linux

         // A backslash anywhere in the path selects the Windows separator.
         if (parentDir.contains("\\"))
            delimiter = "\\"; // Windows

         // Cuts at the last separator: "/home/u/run" becomes "/home/u".
         parentDir = parentDir.substring(0, parentDir.lastIndexOf(delimiter));

         result = getLocationsForDir(new File(parentDir));
      }

      if (!result.isEmpty())
         return result;

      // If there are no config*.data files we take the config resource from the classpath
      return getResourceLocations(getClass().getClassLoader(), configFileName);
   }


   /**
    * Creates the List of {@link ConfigLocation} for given dir.
    *
    * @param dir
    * @return the List
    */
   private List<ConfigLocation> getLocationsForDir(final File dir)
   {
      List<ConfigLocation> result = new ArrayList<ConfigLocation>();

      // A missing path or a plain file yields an empty list, which triggers the next fallback.
      if (dir != null && dir.isDirectory())
         result = createLocations(dir, dir.list(new ConfigFileFilter()));

      return result;
   }


   /**
    * Creates a List of a single {@link ConfigLocation} with given fileName.
    *
    * @param fileName
    * @return the List
    */
   private List<ConfigLocation> getFileLocations(final String fileName)
   {
      LOG.info("Loading config file " + fileName);

      return Arrays.asList(new FileConfigLocation(fileName, false, false));
   }


   /**
    * Creates a List of {@link ConfigLocation}('s).
    *
    * @param parent
    * @param files
    * @return the List
    */
   private List<ConfigLocation> createLocations(final File parent, final String[] files)
   {
      File currentFile;
      final List<ConfigLocation> result = new ArrayList<ConfigLocation>();

      for (final String current : files)
      {
         currentFile = new File(parent, current);
         LOG.info("Loading config file " + currentFile.getAbsolutePath());
         result.add(new FileConfigLocation(currentFile.getAbsolutePath(), false, false));
      }

      return result;
   }


   /**
    * Configuration file is loaded from a classpath location.
    *
    * @param classLoader
    * @param resourceName
    *           the name of the resource file, relative to the classPath root.
    * @return resource location
    */
   private List<ConfigLocation> getResourceLocations(final ClassLoader classLoader, final String resourceName)
   {
      LOG.info("Configuration file is loaded as resource from " + resourceName);

      return Arrays.asList(new ResourceConfigLocation(classLoader, resourceName));
   }


   /**
    * Implements a {@link FilenameFilter}
    * which provide any files which are beginning with <b>config</b> and ending
    * of <b>.data</b> in a given directory.
    *
    */
   private class ConfigFileFilter implements FilenameFilter
   {
      /**
       * {@inheritDoc}
       */
      @Override
      public boolean accept(final File dir, final String name)
      {
         // The match is case-sensitive: "config.data" and "config-x.data" pass, "Config.data" does
         // not.
         return name.startsWith("config") && name.endsWith(".data");
      }
   }
}
