package com.ixvorix.azt.test.config.logic;

import at.allianz.base.configuration.logic.ConfigLocation;
import at.allianz.base.configuration.logic.IConfigLocationFinder;
import at.allianz.base.configuration.logic.IConfigPostprocessor;
import at.allianz.base.configuration.logic.internal.Break;
import at.allianz.base.configuration.logic.internal.KeyNode;
import at.allianz.base.jee.JEEApproved;

import com.ixvorix.azt.test.config.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Reads registry-style config data (RegEdit export format) into an ABSContext.
 *
 */

public final class ConfigContextData
{
   /**
    * {@link Context environment property} holding the names of all ABSContext's sources
    * as a String array.
    */
   public static final String LOCATIONS_PROPERTY = "com.ixvorix.gep.portal.direct.base.config.ConfigLocations";

   /**
    * This class is not instantiable.
    */
   private ConfigContextData()
   {
   }

   /**
    * Create a ABSContext from config data. If more than one config file is
    * supported, all will be read at creation of the context.
    *
    * @return an ABSContext instance
    * @throws NamingException
    */
   public static ABSContext createConfigContext()
      throws NamingException
   {
      // This single root collects the keys of all sources, so every source is merged into one
      // tree.
      final KeyNode root = KeyNode.createRoot();

      // Lese alle DataFiles in den bereitgestellten Context ein.
      String[] locations = null;
      try
      {
         locations = readData(root);
      }
      catch (IOException ex)
      {
         // An IOException from any source aborts the whole context. It is rethrown as a
         // NamingException subtype so callers only handle naming errors, with the original kept as
         // root cause.
         final ServiceUnavailableException sue = new ServiceUnavailableException(
            ex.toString());

         sue.setRootCause(ex);

         throw sue;
      }

      // The locations array lists only sources that delivered data; sources whose reader was null
      // are absent.
      final ABSContext ctx = new ABSContext(root);

      // Record the names of the config files
      ctx.addToEnvironment(ConfigContextData.LOCATIONS_PROPERTY, locations);

      // Postprocessors run after the locations property is set, so they can see which sources were
      // read.
      postprocess(ctx);

      return ctx;
   }

//=====
// Data reading
//=====
   /**
    * Die Liste aller Config-Lokationen abarbeiten
    *
    * @param root
    * @return die Namen aller erfolgreich gelesenen Quellen
    * @throws IOException
    * @throws NamingException
    */
   public static String[] readData(final KeyNode root)
      throws IOException, NamingException
   {
      // Sources are read in the order the finders return them, all into the same tree.
      final List<String> names = new ArrayList<String>();
      Reader r;
      StringBuilder log;

      for (final ConfigLocation loc : getConfigLocations())
      {
         log = new StringBuilder();
         log.append("Reading config from ").append(loc);
         try
         {
            r = loc.getInputData();
            if (r != null)
            {
               readData(root, r);
               names.add(loc.toString());
            } // fi
            else
            {
               log.append(" (ignored)");
            }
         }
         finally
         {
            // Logged in finally so the line also appears when reading fails; the exception still
            // propagates and stops the remaining sources.
            Activator.getLOG().fine(log.toString());
         } // yrt
      } // rof

      return names.toArray(new String[names.size()]);
   } // end readData(KeyNode root)

   /**
    * Eine Liste von Einträgen eines RegEdit-Exports einlesen und dabei im
    * KeyNode-Baum einhängen. Die Methode verschließt den param input Reader.
    *
    * @param root
    * @param input
    * @throws NamingException
    * @throws IOException
    */
   public static void readData(final KeyNode root, final Reader input)
      throws IOException, NamingException
   {
      // An existing BufferedReader is used as is instead of being wrapped a second time.
      final BufferedReader reader;
      if (input instanceof BufferedReader)
      {
         reader = (BufferedReader) input;
      }
      else
      {
         reader = new BufferedReader(input);
      }
      String line;
      KeyNode node = root;
      int pos, lineno = 0;
      Serializable val;

      // Example: after "[A/B]", the line "C/n=dword:0000000a" stores integer 10 as value "n" under
      // key A/B/C. The line "x=hex:01" stores bytes {1} under key A/B/x with the empty value name.
      try
      {
         while ((line = reader.readLine()) != null)
         {
            // Daten-zeile verarbeiten
            line = line.trim();
            // lineno counts every line, including skipped ones, so warnings match the position in the
            // file.
            lineno++;
            // String.trim removes only chars up to U+0020, so the byte order mark survives trimming
            // and is cut here. This comes before the empty and comment check so a marked comment line
            // is still skipped.
            if (line.startsWith("\ufeff"))
            {
               line = line.substring(1); // Das UTF-Byte Order Mark
               // ausschneiden
            }
            if ((line.length() == 0) || line.startsWith("#"))
            {
               // Kommentar oder Leerzeile »
               continue;
            }
            if (line.startsWith("["))
            {
               if (!line.endsWith("]"))
               {
                  Activator.getLOG().warning("line " + lineno + ": prefix syntax error");
                  continue;
               }

               // A section header is always resolved from root, not from the previous section.
               node = KeyNode.findSubkey(root, line.substring(1,
                  line.length() - 1), true);
               continue;
            }
            // Only the first '=' splits key from value, so the value may contain further '='
            // characters.
            pos = line.indexOf('=');
            if (pos < 0)
            {
               Activator.getLOG().warning("line " + lineno + ": no data");
               continue;
            }
            // The value is parsed before any key lookup, so a line with an unknown format touches no
            // key node.
            try
            {
               val = parseDataItem(line.substring(pos + 1));
            }
            catch (final NumberFormatException e)
            {
               // Malformed digits after "dword:" or "hex:" are skipped like an unknown format.
               val = null;
            }
            if (val == null)
            {
               Activator.getLOG().warning("line " + lineno + ": unknown data format");
               continue;
            }
            line = line.substring(0, pos);
            // The last '/' separates key path from value name: "a/b/c=..." stores value "c" under key
            // path "a/b".
            pos = line.lastIndexOf('/');
            final KeyNode kn = KeyNode.findSubkey(node, pos < 0 ? line : line
               .substring(0, pos), true);
            kn.setValue(pos < 0 ? "" : line.substring(pos + 1), val);
         } // od
      }
      finally
      {
         // The caller's Reader is closed here, as the method contract states, also when
         // reading fails.
         reader.close();
      }
   } // end readData( KeyNode, Reader)

   /**
    * Den Datenrest einer .reg-Datei-Zeile analysieren und den Datenwert als
    * Objekt zurückgeben.
    *
    * @param s
    * @return Die extrahierten Daten
    */
   public static Serializable parseDataItem(String s)
   {
      // extract the value from the rest of the line
      if (s.startsWith("\"")) // string data
      {
         // aufspalten, getrennte Strings mit "\"" wieder zusammenfügen
         s = s.substring(1, s.length() - 1);
         // Outer quotes are already cut off. The split is on a quote, comma, quote sequence with
         // optional blanks: "a", "b" becomes [a, b]. One part gives a String, several give a
         // String[], and doubled quotes become single ones.
         final String[] parts = s.split("\\\"\\s*,\\s*\\\"");
         if (parts.length == 1)
         {
            return s.replaceAll("\"\"", "\"");
         }
         for (int i = 0; i < parts.length; i++)
         {
            parts[i] = parts[i].replaceAll("\"\"", "\"");
         }

         return parts;
      } // fi

      // Parsed as long, then narrowed to int, so "ffffffff" yields -1.
      if (s.startsWith("dword:")) // integer data
      {
         return (int) Long.parseLong(s.substring(6), 16);
      }


      if (s.startsWith("hex:")) // binary data
      {
         s = s.substring(4);
         // n bytes take 3n-1 chars as "xx,xx", so (length+1)/3 gives n. For example "01,ff" gives
         // {1, -1}, and an empty rest gives no bytes.
         final byte[] a = new byte[(s.length() + 1) / 3];

         for (int i = 0; i < a.length; i++)
         {
            a[i] = (byte) Integer.parseInt(s.substring(i * 3, i * 3 + 2), 16);
         } // rof

         return a;
      } // end if

      // hex(7): multi sz
      if (s.startsWith("hex(7):"))
      {
         // Same byte list as "hex:", decoded as UTF-16LE and split at NUL. String.split drops
         // trailing empty strings, so the closing NULs leave no entries.
         s = s.substring(7);
         final byte[] a = new byte[(s.length() + 1) / 3];

         for (int i = 0; i < a.length; i++)
         {
            a[i] = (byte) Integer.parseInt(s.substring(i * 3, i * 3 + 2), 16);
         } // rof
         try
         {
            s = new String(a, "UTF-16LE");
            return s.split("\0");
         } // yrt

         catch (final UnsupportedEncodingException e)
         {
            // Every Java platform must support UTF-16LE, so this branch is not expected to run.
            return null;
         } // yrt

      } // fi hex(7)

      if (s.startsWith("break:")) // extended data
      {
         // The rest after "break:" is parsed recursively; an unknown rest leaves the Break holding
         // null.
         return new Break(parseDataItem(s.substring(6)));
      } // fi

      // null means unknown format; readData logs a warning and skips the line.
      return null;
   } // end parseDataItem( String)

   /**
    * Einen Wert in das Format einer .reg-Datei wandeln
    *
    * @param v
    * @return reg-konforme Darstellung
    */
   public static String formatDataItem(final Object v)
   {
      // Each branch writes the form that the matching parseDataItem branch reads back.
      if (v instanceof String)
      {
         return "\"" + ((String) v).replace("\"", "\"\"") + "\"";
      } // fi

      if (v instanceof String[])
      {
         final StringBuilder sb = new StringBuilder();

         for (final String s : (String[]) v)
         {
            sb.append("\"").append(s.replace("\"", "\"\"")).append("\",");
         } // rof

         if (sb.length() > 0)
         {
            sb.setLength(sb.length() - 1);
         } // fi

         return sb.toString();
      } // fi

      if (v instanceof Integer)
      {
         final Formatter formatter = new Formatter();
         // Example: 10 gives "dword:0000000a" and -1 gives "dword:ffffffff".
         final String result = formatter.format("dword:%08x", v).toString();

         formatter.close();
         return result;
      } // fi

      if (v instanceof byte[])
      {
         final StringBuilder sb = new StringBuilder("hex:");
         final Formatter formatter = new Formatter();

         for (final byte a : (byte[]) v)
         {
            // Formatter prints a negative byte unsigned, so {1, -1} becomes "hex:01,ff".
            formatter.format("%02x,", a);
         } // rof

         sb.append(formatter.toString());
         // The trailing comma is cut only if at least one byte was written; an empty array gives
         // "hex:".
         if (sb.length() > 4)
         {
            sb.setLength(sb.length() - 1);
         } // fi

         formatter.close();

         return sb.toString();
      } // fi

      if (v instanceof Break)
      {
         return "break:" + formatDataItem(((Break) v).getValue());
      } // fi

      // Other types fall back to String.valueOf; null gives "null".
      return String.valueOf(v);
   } // end formatDataItem(Object v)

   /**
    * Scannt alle am Extension Point at.allianz.base.ConfigLocation
    * registrierten Finder (sortiert nach "order") und sammelt deren
    * Config-Lokationen. Finder aus Paketen mit dem Namensteil "at" werden
    * übersprungen.
    *
    * @return die Liste der Config-Lokationen
    */
   private static List<ConfigLocation> getConfigLocations()
   {
      final List<ConfigLocation> list = new ArrayList<ConfigLocation>();

      final IExtensionRegistry extReg = Platform.getExtensionRegistry();
      final IConfigurationElement[] exts = extReg
         .getConfigurationElementsFor("at.allianz.base.ConfigLocation"); //$NON-NLS-1$

      // Arrays.sort on objects is stable, so finders with equal or unparseable order keep registry
      // order.
      Arrays.sort(exts, CONFIG_ELEM_COMPARATOR);
      for (final IConfigurationElement e : exts)
      {
         try
         {
            final IConfigLocationFinder finder = (IConfigLocationFinder) e
               .createExecutableExtension("class");
            // A finder in a package with an "at" segment, such as at.allianz.base, contributes
            // nothing.
            if (!("." + finder.getClass().getPackage().getName()).contains(".at."))
            {
               list.addAll(finder.getConfigLocations());
            }

         }
         catch (final CoreException ex)
         {
            // A finder that cannot be created aborts the whole lookup with an unchecked exception.
            throw new RuntimeException(ex.toString(), ex);
         }
      }

      return list;
   }

   /**
    * Orders configuration elements by their numeric "order" attribute;
    * elements without a valid order compare as equal and come last.
    */
   @JEEApproved
   private final static Comparator<IConfigurationElement> CONFIG_ELEM_COMPARATOR = new Comparator<IConfigurationElement>()
   {
      @Override
      public int compare(final IConfigurationElement o1,
         final IConfigurationElement o2)
      {
         return Integer.compare(order(o1), order(o2));
      }

      private int order(final IConfigurationElement o)
      {
         try
         {
            return Integer.parseInt(o.getAttribute("order")); //$NON-NLS-1$
         }
         catch (final Exception e)
         {
            // A missing attribute makes parseInt(null) throw, which ends here and sorts last.
            return Integer.MAX_VALUE;
         }
      }
   };

   private static void postprocess(final Context ctx)
   {
      final IExtensionRegistry extReg = Platform.getExtensionRegistry();
      final IConfigurationElement[] exts = extReg
         .getConfigurationElementsFor("com.ixvorix.gep.base.util.ConfigPostprocessor"); //$NON-NLS-1$

      // Postprocessors run in ascending order; each sees the changes made by earlier ones.
      Arrays.sort(exts, CONFIG_ELEM_COMPARATOR);
      for (final IConfigurationElement e : exts)
      {
         try
         {
            final IConfigPostprocessor processor = (IConfigPostprocessor) e
               .createExecutableExtension("class");
            processor.process(ctx);
         }
         catch (final CoreException ex)
         {
            throw new RuntimeException(ex.toString(), ex);
         }
      }
   }
} // end class ConfigContextData
