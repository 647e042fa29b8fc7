/*
 * Gives an Equinox application context for tests: the constructor fills the init parameters from
 * the platform install and instance locations and the JVM temp directory. The MBean server is the
 * JVM's platform server, and the argument and branding getters return null. Construction throws a
 * RuntimeException when either location is missing, has no URL or is not a file URL.
 */
package com.ixvorix.azt.test.config.logic;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

public class DefaultApplicationContext implements IApplicationContext
{
   private final Properties initParms = new Properties();


   public DefaultApplicationContext()
   {
      // obligatory default values - initParms
      this.initParms.setProperty("APPLICATION", "ABS");
      // instdir and userdir both pass through locationAsString, so either check there can abort
      // construction.
      this.initParms.setProperty("instdir", locationAsString(Platform
         .getInstallLocation()));
      this.initParms.setProperty("userdir", locationAsString(Platform
         .getInstanceLocation()));
      this.initParms.setProperty("tmpdir", System.getProperty("java.io.tmpdir"));
      // logdir takes the same temp directory value as tmpdir.
      this.initParms.setProperty("logdir", System.getProperty("java.io.tmpdir"));

      Platform.getBundle("de.allianz.abs.test"); //$NON-NLS-1$
   }

   private static String locationAsString(final Location loc)
   {
      if (loc == null)
      {
         throw new RuntimeException("location is null");
      }
      final URL url = loc.getURL();
      if (url == null)
      {
         throw new RuntimeException("location has no URL");
      }
      // The protocol test ignores case, so FILE: passes too; the path part is returned as is, e.g.
      // file:/opt/app/ gives /opt/app/.
      if (!url.getProtocol().equalsIgnoreCase("file"))
      {
         throw new RuntimeException(
            "location is not in file system");
      }
      return url.getPath();
   }

   public Properties getInitParms()
   {
      // The live Properties object is returned, so a caller's changes show in later reads.
      return this.initParms;
   }

   public MBeanServer getMBeanServer()
   {
      return ManagementFactory.getPlatformMBeanServer();
   }

   public ObjectName addProperties(final ObjectName name)
   {
      // The name comes back unchanged, with no properties added.
      return name;
   }

   @Override
   public Map<?, ?> getArguments()
   {
      return null;
   }

   @Override
   public void applicationRunning()
   {
   }

   @Override
   public String getBrandingApplication()
   {
      return null;
   }

   @Override
   public String getBrandingName()
   {
      return null;
   }

   @Override
   public String getBrandingDescription()
   {
      return null;
   }

   @Override
   public String getBrandingId()
   {
      return null;
   }

   @Override
   public String getBrandingProperty(final String key)
   {
      return null;
   }

   @Override
   public Bundle getBrandingBundle()
   {
      return null;
   }

   @Override
   public void setResult(final Object result, final IApplication application)
   {
   }
}
