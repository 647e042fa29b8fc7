/*
 * Starts the platform with an empty temporary config file and the /CURRENTUSER option, then
 * installs the location of the test classes as a bundle, which contributes two postprocessors. The
 * tests check the order the postprocessors run in, which application context the plug-in hands
 * out, and the versions and configuration key of AZTApplication. Plug-in classes are reached only
 * by reflection through the plug-in bundle, via call and applicationContext. All tests share one
 * platform, and the application-context test installs more bundles and restarts the plug-in.
 */
package com.ixvorix.azt.test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Config postprocessors, the application context and AZTApplication, in the platform
 * started with /CURRENTUSER and a test bundle that contributes two postprocessors.
 */
public class ApplicationTest
{
   private static File testData;

   private static Bundle plugin;

   private static BundleContext system;

   @BeforeClass
   public static void start() throws Exception
   {
      final File file = File.createTempFile("config", ".data");
      plugin = EquinoxLauncher.start("/CONFIGFILE=" + file, "/CURRENTUSER");
      // Bundle 0 is the framework's system bundle, and its context installs the further bundles
      // without going through the plug-in.
      system = plugin.getBundleContext().getBundle(0).getBundleContext();
      // The code source of this test class is the root of the test output; the test bundle and its
      // appctx1 and appctx2 subfolders are installed from it.
      testData = new File(ApplicationTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      system.installBundle("reference:" + testData.toURI()).start();
   }

   @AfterClass
   public static void stop() throws Exception
   {
      EclipseStarter.shutdown();
   }

   private static Object call(final Object target, final String name) throws Exception
   {
      // Only public methods without parameters are found. An exception thrown inside the method
      // arrives wrapped in InvocationTargetException, which the last assertion of the
      // application-context test unwraps.
      return target.getClass().getMethod(name).invoke(target);
   }

   private static Object applicationContext() throws Exception
   {
      // Activator is loaded through the plug-in bundle so that getDefault returns the running
      // bundle's instance; getDefault is static, hence the null target.
      return call(plugin.loadClass(Activator.class.getName()).getMethod("getDefault").invoke(null),
         "getApplicationContext");
   }

   @Test
   public void postprocessorsRunInOrderOnTheNewContext() throws Exception
   {
      // First binds 1 and Second appends 2 to what it reads, so "12" shows that both ran, First
      // before Second, on the context that a fresh open returns.
      assertEquals("12", EquinoxLauncher.open(null).lookup("Post/order/second"));
   }

   @Test
   public void applicationContextIsTheDefaultOrTheOneContributed() throws Exception
   {
      final Object defaultContext = applicationContext();
      assertEquals("com.ixvorix.azt.test.config.logic.DefaultApplicationContext", defaultContext.getClass().getName());
      final Properties parms = (Properties) call(defaultContext, "getInitParms");
      assertEquals("ABS", parms.getProperty("APPLICATION"));
      // The area properties are file: URIs, so dropping five characters leaves the path; comparing
      // them as File values ignores a trailing separator.
      assertEquals(new File(System.getProperty("osgi.install.area").substring(5)), new File(parms.getProperty("instdir")));
      assertEquals(new File(System.getProperty("osgi.instance.area").substring(5)), new File(parms.getProperty("userdir")));
      assertEquals(System.getProperty("java.io.tmpdir"), parms.getProperty("tmpdir"));
      assertEquals(System.getProperty("java.io.tmpdir"), parms.getProperty("logdir"));
      assertSame(ManagementFactory.getPlatformMBeanServer(), call(defaultContext, "getMBeanServer"));

      // After appctx1 is installed, the plug-in is restarted before the context is fetched again,
      // and the test expects TestApplicationContext.
      system.installBundle("reference:" + new File(testData, "appctx1").toURI()).start();
      plugin.stop();
      plugin.start();
      final Object contributed = applicationContext();
      assertEquals("com.ixvorix.azt.test.config.testbundle.TestApplicationContext", contributed.getClass().getName());
      // Stopping the plug-in must call release on the contributed context, which sets this public
      // field, so the field is read after stop.
      final Field released = contributed.getClass().getField("released");
      plugin.stop();
      assertTrue(released.getBoolean(contributed));

      // appctx1 stays installed, so with appctx2 two bundles contribute a context and the lookup
      // fails. The plug-in is already stopped, so only start is called.
      system.installBundle("reference:" + new File(testData, "appctx2").toURI()).start();
      plugin.start();
      final InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> applicationContext());
      assertEquals("More than one extender for ApplicationContext", e.getCause().getMessage());
   }

   @Test
   public void aztApplicationVersionsAndConfigurationKey() throws Exception
   {
      final Object app = plugin.loadClass("com.ixvorix.azt.test.config.logic.AZTApplication").getConstructor().newInstance();
      assertEquals(plugin.getHeaders().get("Bundle-Version"), call(app, "getVersion"));
      final Object core = call(app, "getCoreVersionObject");
      final Object version = call(app, "getVersionObject");
      assertEquals(call(core, "getDbVersion"), call(version, "getDbVersion"));
      assertEquals(call(core, "getGgrlVersion"), call(version, "getGgrlVersion"));
      // configurationKey is declared in the superclass of AZTApplication, so the field is taken
      // from getSuperclass, and setAccessible lets a non-public field be read.
      final Field key = app.getClass().getSuperclass().getDeclaredField("configurationKey");
      key.setAccessible(true);
      assertEquals("HKEY_CURRENT_USER\\SOFTWARE", key.get(app));
   }
}
