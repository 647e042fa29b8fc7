/*
 * Starts the platform once with a config file holding one section, and reads its values through
 * JNDI. The restart test then rewrites the file through write, stops and starts the plug-in, and
 * checks that the config is read again and that earlier bindings are gone. The file field is
 * shared by the setup, write and both tests.
 */
package com.ixvorix.azt.test.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvorix.azt.test.config.logic.ConfigContextData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The plug-in starts and stops in Equinox, and its config context is read through JNDI.
 */
public class PluginLifecycleTest
{
   private static File file;

   private static Bundle plugin;

   @BeforeClass
   public static void start() throws Exception
   {
      file = File.createTempFile("config", ".data");
      // Keys below a section header are relative to it, so url becomes App/Db/Settings/url; two
      // quoted values separated by a comma make a String array.
      write("[App/Db]\nSettings/url=\"jdbc:one\"\nSettings/port=dword:0000000a\nSettings/hosts=\"a\",\"b\"\n");
      plugin = EquinoxLauncher.start("/CONFIGFILE=" + file);
   }

   @AfterClass
   public static void stop() throws Exception
   {
      EclipseStarter.shutdown();
   }

   private static void write(final String data) throws Exception
   {
      Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
   }

   @Test
   public void configFileIsReadThroughJndi() throws Exception
   {
      final Context ctx = EquinoxLauncher.open(null);
      assertEquals("jdbc:one", ctx.lookup("App/Db/Settings/url"));
      assertEquals(10, ctx.lookup("App/Db/Settings/port"));
      assertArrayEquals(new String[] { "a", "b" }, (String[]) ctx.lookup("App/Db/Settings/hosts"));
      // The environment lists the absolute paths of the sources read, here only the temp file.
      assertArrayEquals(new String[] { file.getAbsolutePath() },
         (String[]) ctx.getEnvironment().get(ConfigContextData.LOCATIONS_PROPERTY));
      // every caller gets the same context
      ctx.bind("App/Db/Settings/shared", "yes");
      assertEquals("yes", EquinoxLauncher.open(null).lookup("App/Db/Settings/shared"));
   }

   @Test
   public void restartReleasesTheContextAndRereadsTheConfig() throws Exception
   {
      // Bound before the restart to show that it does not survive it.
      EquinoxLauncher.open(null).bind("App/Db/Settings/bound", "x");
      // The file is rewritten before stop and start, so jdbc:two can only come from reading it
      // again; the old content would give jdbc:one.
      write("[App/Db]\nSettings/url=\"jdbc:two\"\n");
      final List<String> messages = new ArrayList<String>();
      final Logger log = Logger.getLogger("a3k");
      // FINE lets the "Reading config from" message through, and the handler is in place before
      // the restart logs it.
      log.setLevel(Level.FINE);
      log.addHandler(new Handler()
      {
         @Override
         public void publish(final LogRecord record)
         {
            messages.add(record.getMessage());
         }

         @Override
         public void flush()
         {
         }

         @Override
         public void close()
         {
         }
      });
      plugin.stop();
      plugin.start();
      // After start returns, the bundle is expected to be ACTIVE.
      assertEquals(Bundle.ACTIVE, plugin.getState());
      final Context ctx = EquinoxLauncher.open(null);
      assertEquals("jdbc:two", ctx.lookup("App/Db/Settings/url"));
      assertTrue(messages.contains("Reading config from " + file.getAbsolutePath()));
      // the released context is gone with what was bound to it
      assertThrows(NameNotFoundException.class, () -> ctx.lookup("App/Db/Settings/bound"));
   }
}
