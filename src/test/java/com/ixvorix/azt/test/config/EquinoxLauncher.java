package com.ixvorix.azt.test.config;

import com.ixvorix.azt.test.config.logic.ConfigContextData;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Starts the plug-in in Equinox as an Eclipse launch would, then opens its config context as a calling
 * plug-in does, prints the sources read and the config tree, and shuts the platform down. Its arguments
 * are the platform's command line, e.g. <code>/CONFIGFILE=some/config.data</code> or
 * <code>-debug optionsfile</code>.
 */
public final class EquinoxLauncher
{
   private EquinoxLauncher()
   {
   }

   public static void main(final String[] args) throws Exception
   {
      start(args);
      try
      {
         print(open(null), System.out);
      }
      finally
      {
         EclipseStarter.shutdown();
      }
   }

   /**
    * Starts Equinox with install, instance and configuration areas in a new folder, installs the Eclipse
    * runtime bundles, the stand-in bundle and the plug-in from the class path, starts them and sets the
    * plug-in's class loader as the thread's context class loader.
    *
    * @param args
    *           the platform's command line
    * @return the plug-in bundle
    */
   public static Bundle start(final String... args) throws Exception
   {
      final File area = Files.createTempDirectory("equinox").toFile();
      final Map<String, String> props = new HashMap<String, String>();
      props.put("osgi.install.area", new File(area, "install").toURI().toString());
      props.put("osgi.instance.area", new File(area, "instance").toURI().toString());
      props.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
      props.put("eclipse.ignoreApp", "true");
      props.put("osgi.noShutdown", "true");
      EclipseStarter.setInitialProperties(props);
      final BundleContext context = EclipseStarter.startup(args, null);

      final List<Bundle> bundles = new ArrayList<Bundle>();
      final Enumeration<URL> manifests = EquinoxLauncher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
      while (manifests.hasMoreElements())
      {
         final URL url = manifests.nextElement();
         String name;
         try (InputStream in = url.openStream())
         {
            name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
         }
         name = name == null ? "" : name.split(";")[0].trim();
         if ((name.startsWith("org.eclipse.") || name.startsWith("org.osgi.") || name.equals("at.allianz.base")
            || name.equals(Activator.PLUGIN_ID)) && !name.equals("org.eclipse.osgi"))
         {
            final String location = url.toString().replaceFirst("^jar:", "").replaceFirst("!?/META-INF/MANIFEST.MF$", "");
            bundles.add(context.installBundle("reference:" + location));
         }
      }
      Bundle plugin = null;
      for (final Bundle b : bundles)
      {
         b.start();
         if (b.getSymbolicName().equals(Activator.PLUGIN_ID))
            plugin = b;
      }
      Thread.currentThread().setContextClassLoader(plugin.adapt(BundleWiring.class).getClassLoader());
      return plugin;
   }

   /**
    * Opens the plug-in's context as a calling plug-in does.
    *
    * @param providerUrl
    *           the {@link Context#PROVIDER_URL}, <code>null</code> for the config context
    */
   public static Context open(final String providerUrl) throws NamingException
   {
      final Hashtable<String, Object> env = new Hashtable<String, Object>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ixvorix.azt.test.config.logic.ABSContextFactory");
      if (providerUrl != null)
         env.put(Context.PROVIDER_URL, providerUrl);
      return new InitialContext(env);
   }

   /**
    * Prints the sources read and the config tree, one section a top-level key.
    */
   public static void print(final Context ctx, final PrintStream out) throws Exception
   {
      out.println("Sources read:");
      for (final String source : (String[]) ctx.getEnvironment().get(ConfigContextData.LOCATIONS_PROPERTY))
         out.println("  " + source);
      final PrintWriter w = new PrintWriter(out);
      final NamingEnumeration<Binding> keys = ctx.listBindings("");
      while (keys.hasMore())
      {
         final Binding key = keys.next();
         w.println("[" + key.getName() + "]");
         final Object sub = key.getObject();
         sub.getClass().getMethod("dump", PrintWriter.class, String.class, boolean.class).invoke(sub, w, "", true);
      }
      w.flush();
   }
}
