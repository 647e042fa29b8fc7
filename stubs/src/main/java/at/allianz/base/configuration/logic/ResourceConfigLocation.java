// Stand-in for the outside package at.allianz.base.configuration.logic: only the members the plug-in calls.
package at.allianz.base.configuration.logic;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Config data read in UTF-8 from a class-path resource.
 */
public class ResourceConfigLocation extends ConfigLocation
{
   private final ClassLoader classLoader;

   private final String resourceName;

   /**
    * @param classLoader
    *           the class loader that finds the resource
    * @param resourceName
    *           the resource, relative to the class-path root
    */
   public ResourceConfigLocation(final ClassLoader classLoader, final String resourceName)
   {
      this.classLoader = classLoader;
      this.resourceName = resourceName;
   }

   @Override
   public Reader getInputData()
   {
      final InputStream in = classLoader.getResourceAsStream(resourceName);
      return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
   }

   @Override
   public String toString()
   {
      return "resource " + resourceName;
   }
}
