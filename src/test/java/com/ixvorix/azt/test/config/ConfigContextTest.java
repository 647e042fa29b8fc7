/*
 * Writes a config file with each value format and some faulty lines, then starts the platform with
 * it and with a debug options file for access logging. Records of the a3k logger are collected in
 * RECORDS, and the default context is opened once into ctx. The tests read and change that one
 * shared context through JNDI, and reach plug-in classes such as ConfigContextData only by
 * reflection through the plug-in bundle. Bindings persist from test to test, so the tests use
 * their own key prefixes such as Changes and Debug. One test restarts the plug-in and reopens ctx.
 */
package com.ixvorix.azt.test.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.OperationNotSupportedException;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The data format and the operations of the config context, through JNDI in the running
 * platform, started with the debug option for access logging.
 */
public class ConfigContextTest
{
   /**
    * The class name expected for every subkey in listings.
    */
   private static final String ABS_CONTEXT = "com.ixvorix.azt.test.config.logic.ABSContext";

   /**
    * The logger that warnings, break reports and access traces are expected on; level ALL lets
    * FINEST records through.
    */
   private static final Logger LOG = Logger.getLogger("a3k");

   /**
    * Synchronized so the handler can add records while a test reads them; iteration still needs
    * the explicit lock taken in messages and in the break test.
    */
   private static final List<LogRecord> RECORDS = Collections.synchronizedList(new ArrayList<LogRecord>());

   private static Bundle plugin;

   private static Context ctx;

   @BeforeClass
   public static void start() throws Exception
   {
      final File file = File.createTempFile("config", ".data");
      Files.write(file.toPath(), ("\ufeff# registry export\n" // 1
         + "Top=\"top default\"\n" // 2
         + "[Kinds]\n" // 3
         + "values/text=\"say \"\"hi\"\"\"\n" // 4
         + "values/multi=\"a\", \"b \"\"c\"\"\"\n" // 5
         + "values/ten=dword:0000000a\n" // 6
         + "values/minus=dword:ffffffff\n" // 7
         + "values/bytes=hex:01,ff\n" // 8
         + "values/multisz=hex(7):61,00,00,00,62,00,00,00,00,00\n" // 9
         + "values/stop=break:\"inner\"\n" // 10
         + "\n" // 11
         + "[broken\n" // 12
         + "no data here\n" // 13
         + "values/odd=unknown:1\n" // 14
         + "[Kinds/after]\n" // 15
         + "late/ok=\"still read\"\n").getBytes(StandardCharsets.UTF_8));
      final File options = File.createTempFile("options", ".txt");
      // This option, passed with -debug, is what the last test expects to produce FINEST access
      // records.
      Files.write(options.toPath(), "com.ixvorix.azt.test.config/debug/access=true\n".getBytes(StandardCharsets.UTF_8));
      plugin = EquinoxLauncher.start("/CONFIGFILE=" + file, "-debug", options.toString());
      // The handler is attached before ctx is opened at the end of this method, so records logged
      // while opening are captured.
      LOG.setLevel(Level.ALL);
      LOG.addHandler(new Handler()
      {
         @Override
         public void publish(final LogRecord record)
         {
            RECORDS.add(record);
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
      // One default context for all tests; providerUrlContextsAreEmptyAndSharedPerUrl assigns it
      // again after the restart.
      ctx = EquinoxLauncher.open(null);
   }

   @AfterClass
   public static void stop() throws Exception
   {
      EclipseStarter.shutdown();
   }

   /**
    * Returns the messages of captured records at exactly this level, in arrival order.
    */
   private static List<String> messages(final Level level)
   {
      final List<String> result = new ArrayList<String>();
      synchronized (RECORDS)
      {
         for (final LogRecord r : RECORDS)
            if (r.getLevel() == level)
               result.add(r.getMessage());
      }
      return result;
   }

   /**
    * Matches on name and parameter count only; invoke unboxes the arguments for primitive
    * parameters such as dump's boolean.
    */
   private static Object call(final Object target, final String name, final Object... args) throws Exception
   {
      for (final Method m : target.getClass().getMethods())
         if (m.getName().equals(name) && m.getParameterCount() == args.length)
            return m.invoke(target, args);
      throw new NoSuchMethodException(name);
   }

   @Test
   public void dataFormatReadFromFile() throws Exception
   {
      assertEquals("say \"hi\"", ctx.lookup("Kinds/values/text"));
      assertArrayEquals(new String[] { "a", "b \"c\"" }, (String[]) ctx.lookup("Kinds/values/multi"));
      // dword values come back as Integer: 0000000a is 10, and ffffffff read as a signed 32-bit
      // int is -1.
      assertEquals(10, ctx.lookup("Kinds/values/ten"));
      assertEquals(-1, ctx.lookup("Kinds/values/minus"));
      // hex: gives the bytes as signed values, so ff becomes -1; hex(7) yields a String array.
      assertArrayEquals(new byte[] { 1, -1 }, (byte[]) ctx.lookup("Kinds/values/bytes"));
      assertArrayEquals(new String[] { "a", "b" }, (String[]) ctx.lookup("Kinds/values/multisz"));
      // the byte order mark and the comment give no warning; a faulty line is skipped, the rest is read
      assertEquals(List.of("line 12: prefix syntax error", "line 13: no data", "line 14: unknown data format"),
         messages(Level.WARNING));
      // The section after the faulty lines is still parsed, so a bad line loses only itself.
      assertEquals("still read", ctx.lookup("Kinds/after/late/ok"));
   }

   @Test
   public void formatDataItemWritesWhatParseDataItemReads() throws Exception
   {
      // The static formatDataItem and parseDataItem are checked as inverses of each other.
      final Class<?> data = plugin.loadClass("com.ixvorix.azt.test.config.logic.ConfigContextData");
      final Method format = data.getMethod("formatDataItem", Object.class);
      final Method parse = data.getMethod("parseDataItem", String.class);
      // Break is built with -1 boxed to Integer as its Serializable value, and formatting puts
      // break: before the inner value's own format.
      final Object brk = plugin.loadClass("at.allianz.base.configuration.logic.internal.Break")
         .getConstructor(Serializable.class).newInstance(-1);
      assertEquals("break:dword:ffffffff", format.invoke(null, brk));
      // Parsing the break text gives a Break again, whose getValue is the inner -1.
      assertEquals(-1, call(parse.invoke(null, "break:dword:ffffffff"), "getValue"));
      assertEquals("say \"hi\"", parse.invoke(null, format.invoke(null, "say \"hi\"")));
      final String[] multi = { "a", "b \"c\"" };
      // The cast to Object passes the array as one argument instead of as the varargs list of
      // invoke.
      assertArrayEquals(multi, (String[]) parse.invoke(null, format.invoke(null, (Object) multi)));
      final byte[] bytes = { 1, -1, 0 };
      assertArrayEquals(bytes, (byte[]) parse.invoke(null, format.invoke(null, bytes)));
   }

   @Test
   public void lookupOfValuesSubcontextsAndDefaults() throws Exception
   {
      // A value before any section header lives at the top level.
      assertEquals("top default", ctx.lookup("Top"));
      // Looking up a section path yields a Context whose lookups are relative to it.
      final Context after = (Context) ctx.lookup("Kinds/after");
      assertEquals("still read", after.lookup("late/ok"));
      // A missing top key, a missing subkey on the way and a missing value all raise
      // NameNotFoundException rather than returning null.
      assertThrows(NameNotFoundException.class, () -> ctx.lookup("Missing"));
      assertThrows(NameNotFoundException.class, () -> ctx.lookup("Kinds/missing/x"));
      assertThrows(NameNotFoundException.class, () -> ctx.lookup("Kinds/values/missing"));
   }

   @Test
   public void breakValueIsLoggedAndResolved() throws Exception
   {
      // A break value resolves to what it wraps, while the lookup is logged at SEVERE with the
      // path as message and a ConfigDataBreakWarning attached.
      assertEquals("inner", ctx.lookup("Kinds/values/stop"));
      // Keeps the last SEVERE record seen; if none was logged, severe stays null and the assertion
      // fails with a NullPointerException.
      LogRecord severe = null;
      synchronized (RECORDS)
      {
         for (final LogRecord r : RECORDS)
            if (r.getLevel() == Level.SEVERE)
               severe = r;
      }
      assertEquals("Kinds/values/stop", severe.getMessage());
      assertEquals("at.allianz.base.configuration.logic.internal.ConfigDataBreakWarning",
         severe.getThrown().getClass().getName());
   }

   @Test
   public void bindRebindUnbindAndDestroy() throws Exception
   {
      // bind creates the absent Changes and a keys on the way, and rebind then replaces the String
      // with an Integer.
      ctx.bind("Changes/a/one", "1");
      ctx.rebind("Changes/a/one", 2);
      // A freshly opened context sees the change, so default contexts share one tree.
      assertEquals(2, EquinoxLauncher.open(null).lookup("Changes/a/one"));
      ctx.unbind("Changes/a/one");
      assertThrows(NameNotFoundException.class, () -> ctx.lookup("Changes/a/one"));
      ctx.bind("Changes/b/two", "2");
      // destroySubcontext removes the whole key together with its values.
      ctx.destroySubcontext("Changes/b");
      assertThrows(NameNotFoundException.class, () -> ctx.lookup("Changes/b/two"));
      // The empty name is the root, which can be neither bound nor unbound; unbinding an absent
      // key fails rather than doing nothing.
      assertThrows(OperationNotSupportedException.class, () -> ctx.bind("", "x"));
      assertThrows(OperationNotSupportedException.class, () -> ctx.unbind(""));
      assertThrows(NameNotFoundException.class, () -> ctx.unbind("No/such/key"));
   }

   @Test
   public void composeNameAndUnsupportedOperations() throws Exception
   {
      final Context after = (Context) ctx.lookup("Kinds/after");
      // composeName puts the prefix before the name with a slash between them.
      assertEquals("Kinds/after/late", after.composeName("late", "Kinds/after"));
      assertThrows(OperationNotSupportedException.class, () -> ctx.rename("Kinds/after", "Kinds/before"));
      assertThrows(OperationNotSupportedException.class, () -> ctx.createSubcontext("Kinds/new"));
      assertThrows(OperationNotSupportedException.class, () -> ctx.getNameInNamespace());
   }

   @Test
   public void listSubkeysAndValues() throws Exception
   {
      final List<String> names = new ArrayList<String>();
      // list on Kinds returns its two subkeys in alphabetical order, each with the context class
      // as its class name.
      final NamingEnumeration<NameClassPair> keys = ctx.list("Kinds");
      while (keys.hasMore())
      {
         final NameClassPair key = keys.next();
         names.add(key.getName() + ":" + key.getClassName());
      }
      assertEquals(List.of("after:" + ABS_CONTEXT, "values:" + ABS_CONTEXT), names);

      names.clear();
      // listBindings reports the values in name order, each with the Java class its format maps
      // to; values/odd is absent because its line was skipped.
      final NamingEnumeration<Binding> values = ctx.listBindings("Kinds/values");
      while (values.hasMore())
      {
         final Binding value = values.next();
         names.add(value.getName() + ":" + value.getClassName());
      }
      assertEquals(List.of("bytes:[B", "minus:java.lang.Integer", "multi:[Ljava.lang.String;",
         "multisz:[Ljava.lang.String;", "stop:at.allianz.base.configuration.logic.internal.Break",
         "ten:java.lang.Integer", "text:java.lang.String"), names);
   }

   @Test
   public void providerUrlContextsAreEmptyAndSharedPerUrl() throws Exception
   {
      // A provider URL gives a separate, empty tree that holds none of the file's keys.
      final Context a = EquinoxLauncher.open("mem:a");
      assertThrows(NameNotFoundException.class, () -> a.lookup("Kinds/after/late/ok"));
      a.bind("x/y", "in a");
      // Opening the same URL again returns the same tree, while another URL has its own.
      assertEquals("in a", EquinoxLauncher.open("mem:a").lookup("x/y"));
      assertThrows(NameNotFoundException.class, () -> EquinoxLauncher.open("mem:b").lookup("x/y"));
      // Restarting the plug-in drops the URL trees; ctx is then reopened so later tests use a
      // context from the restarted plug-in.
      plugin.stop();
      plugin.start();
      assertThrows(NameNotFoundException.class, () -> EquinoxLauncher.open("mem:a").lookup("x/y"));
      ctx = EquinoxLauncher.open(null);
   }

   @Test
   public void dumpSizeAndSerialization() throws Exception
   {
      // The root's bindings are walked up to the Kinds entry, whose object is its context.
      final NamingEnumeration<Binding> keys = ctx.listBindings("");
      Binding kinds;
      do
         kinds = keys.next();
      while (!kinds.getName().equals("Kinds"));
      final StringWriter out = new StringWriter();
      // With the prefix "after" and true, dump prints that subkey as a section with its name
      // upper-cased, followed by its values unquoted.
      call(kinds.getObject(), "dump", new PrintWriter(out), "after", true);
      assertEquals("[AFTER]\nlate/ok=still read\n", out.toString().replace(System.lineSeparator(), "\n"));
      // size counts every value below Kinds: seven under values and one under after make 8.
      assertEquals(8, call(kinds.getObject(), "size"));

      final Object after = ctx.lookup("Kinds/after");
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream o = new ObjectOutputStream(bytes))
      {
         o.writeObject(after);
      }
      final Object copy;
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
      {
         @Override
         protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException
         {
            // By default the stream would resolve classes through this test's loader; the
            // context's own loader gives the plug-in's classes.
            return Class.forName(desc.getName(), false, after.getClass().getClassLoader());
         }
      })
      {
         copy = in.readObject();
      }
      assertNotSame(after, copy);
      assertEquals("still read", ((Context) copy).lookup("late/ok"));
      // The copy is a distinct object that holds only the after subtree, so its size is 1.
      assertEquals(1, call(copy, "size"));
   }

   @Test
   public void debugOptionLogsAccessAtFinest() throws Exception
   {
      // One lookup and one bind, each expected to leave a FINEST record: the lookup with the path,
      // the bind with path=value.
      ctx.lookup("Kinds/after/late/ok");
      ctx.bind("Debug/x/y", "z");
      final List<String> finest = messages(Level.FINEST);
      assertTrue(finest.toString(), finest.contains("lookup value: Kinds/after/late/ok"));
      assertTrue(finest.toString(), finest.contains("Debug/x/y=z"));
   }
}
