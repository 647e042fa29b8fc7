/*
 * Each test writes config files into a temporary folder and runs EquinoxLauncher's main in a new
 * JVM with a working directory of the test's choice. It then checks the list of sources and the
 * tree that the child printed. A separate process gives each run a fresh platform and its own
 * working directory, which a running JVM cannot change for itself.
 */
package com.ixvorix.azt.test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The config sources that ConfigLocationFinderForTest finds when the plug-in is started as a user
 * starts it, in a folder of the test's own.
 */
public class ConfigSourcesTest
{
   @Rule
   public final TemporaryFolder folder = new TemporaryFolder();

   private static File write(final File dir, final String name, final String data) throws Exception
   {
      dir.mkdirs();
      final File file = new File(dir, name);
      Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
      return file;
   }

   /** Runs the launcher in its own process and returns what it printed. */
   private static String start(final File dir, final String... args) throws Exception
   {
      // Four fixed elements come before the arguments: the java binary, -cp, this JVM's class path
      // and the main class.
      final String[] command = new String[args.length + 4];
      command[0] = System.getProperty("java.home") + "/bin/java";
      command[1] = "-cp";
      command[2] = System.getProperty("java.class.path");
      command[3] = EquinoxLauncher.class.getName();
      System.arraycopy(args, 0, command, 4, args.length);
      // Error output goes straight to this process's stderr. Reading stdout to its end before
      // waitFor keeps the child from blocking on a full pipe.
      final Process p = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // If the exit code is not 0, the printed output becomes the failure message.
      assertEquals(out, 0, p.waitFor());
      return out;
   }

   @Test
   public void configFileDirectoryReadsItsConfigFiles() throws Exception
   {
      final File dir = folder.newFolder("dir");
      final File a = write(dir, "config-a.data", "[A]\nk/one=\"1\"\n");
      final File b = write(dir, "config-b.data", "[A]\nk/two=\"2\"\n");
      write(dir, "other.data", "[A]\nk/three=\"3\"\n");
      // A directory given as /CONFIGFILE has config-a.data and config-b.data read from it, but not
      // other.data.
      final String out = start(folder.getRoot(), "/CONFIGFILE=" + dir);
      assertTrue(out, out.contains("  " + a + "\n") && out.contains("  " + b + "\n"));
      assertTrue(out, out.contains("k/one=1") && out.contains("k/two=2"));
      assertFalse(out, out.contains("other.data") || out.contains("k/three"));
   }

   @Test
   public void workingDirectoryThenItsParent() throws Exception
   {
      final File work = folder.newFolder("parent", "work");
      final File inParent = write(work.getParentFile(), "config.data", "[P]\nk/v=\"parent\"\n");
      // The working directory has no config file yet, so config.data in its parent is the one
      // source read.
      String out = start(work);
      assertTrue(out, out.contains("Sources read:\n  " + inParent + "\n[P]\nk/v=parent\n"));

      // Once config-x.data exists in the working directory, it is the only source listed and the
      // parent's file is not read.
      final File inWork = write(work, "config-x.data", "[W]\nk/v=\"work\"\n");
      out = start(work);
      assertTrue(out, out.contains("Sources read:\n  " + inWork + "\n[W]\nk/v=work\n"));
   }

   @Test
   public void classPathResourceWhenNoFileIsFound() throws Exception
   {
      final File work = folder.newFolder("empty", "work");
      // With no file in either folder, config.data is read from the class path; /CONFIGFILENAME
      // changes the name of that resource.
      assertTrue(start(work).endsWith("Sources read:\n  resource config.data\n"));
      // a missing resource is ignored: no source, an empty context
      assertTrue(start(work, "/CONFIGFILENAME=missing.data").endsWith("Sources read:\n"));
   }
}
