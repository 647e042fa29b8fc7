// Stand-in for the application core of the outside package
// at.allianz.gfb.core.logik.application.configuration: a plain stand-in that keeps its constructor's
// arguments and answers a fixed core version.
package at.allianz.gfb.core.logik.application.configuration;

import at.allianz.a3k.logic.ApplicationVersion;

/**
 * The application core.
 */
public abstract class AbsKernApplication
{
   /** Version of the stand-in core. */
   public static final ApplicationVersion CORE_VERSION = new ApplicationVersion("1.0.0", "1.0", "1.0");

   protected final String appName;

   protected final String companyName;

   protected final String registeredCompanyName;

   protected final String configurationKey;

   protected final String initialConfigurationKey;

   protected AbsKernApplication(final String appName, final String companyName,
      final String registeredCompanyName, final String configurationKey, final String initialConfigurationKey)
   {
      this.appName = appName;
      this.companyName = companyName;
      this.registeredCompanyName = registeredCompanyName;
      this.configurationKey = configurationKey;
      this.initialConfigurationKey = initialConfigurationKey;
   }

   /**
    * @return the version of the core
    */
   public ApplicationVersion getCoreVersionObject()
   {
      return CORE_VERSION;
   }
}
