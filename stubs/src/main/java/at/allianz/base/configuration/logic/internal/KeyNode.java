// Stand-in for the outside package at.allianz.base.configuration.logic.internal: only the members the plug-in calls.
package at.allianz.base.configuration.logic.internal;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A key of a registry-like tree: named values and named subkeys. Names are compared without regard to
 * case and listed in sorted order. The methods synchronize on the node.
 */
public final class KeyNode implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final TreeMap<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

   private final TreeMap<String, KeyNode> subkeys = new TreeMap<String, KeyNode>(String.CASE_INSENSITIVE_ORDER);

   private KeyNode()
   {
   }

   /**
    * @return a new empty root node
    */
   public static KeyNode createRoot()
   {
      return new KeyNode();
   }

   /**
    * @see #findSubkey(KeyNode, String, boolean)
    */
   public static KeyNode findSubkey(final KeyNode node, final String path)
   {
      return findSubkey(node, path, false);
   }

   /**
    * Walks a path of subkey names separated by '/'; empty parts are skipped.
    *
    * @param node
    *           the node to start from
    * @param path
    *           the path, "" for the node itself
    * @param create
    *           whether missing subkeys are created
    * @return the node reached, <code>null</code> where a part is missing and not created
    */
   public static KeyNode findSubkey(final KeyNode node, final String path, final boolean create)
   {
      KeyNode k = node;
      for (final String part : path.split("/"))
      {
         if (part.length() == 0)
         {
            continue;
         }
         synchronized (k)
         {
            KeyNode sub = k.subkeys.get(part);
            if (sub == null && create)
            {
               sub = new KeyNode();
               k.subkeys.put(part, sub);
            }
            if (sub == null)
            {
               return null;
            }
            k = sub;
         }
      }
      return k;
   }

   public synchronized KeyNode getSubkey(final String name)
   {
      return subkeys.get(name);
   }

   public synchronized Object getValue(final String name)
   {
      return values.get(name);
   }

   public synchronized void setValue(final String name, final Object value)
   {
      values.put(name, value);
   }

   public synchronized void removeValue(final String name)
   {
      values.remove(name);
   }

   public synchronized void removeSubkey(final String name)
   {
      subkeys.remove(name);
   }

   /**
    * @return the live set of value names; iterate it while holding this node's lock
    */
   public synchronized Set<String> getValueNames()
   {
      return values.keySet();
   }

   /**
    * @return the live set of subkey names; iterate it while holding this node's lock
    */
   public synchronized Set<String> getSubkeyNames()
   {
      return subkeys.keySet();
   }

   /**
    * @param recurse
    *           whether the values of all subkeys count too
    * @return the number of values
    */
   public synchronized int size(final boolean recurse)
   {
      int n = values.size();
      if (recurse)
      {
         for (final KeyNode sub : subkeys.values())
         {
            n += sub.size(true);
         }
      }
      return n;
   }

   /**
    * Writes one line <code>prefix+name=value</code> a value, then, when recursing, each subkey with the
    * prefix <code>prefix+subkey+"/"</code>.
    */
   public synchronized void dump(final PrintWriter w, final String prefix, final boolean recurse)
   {
      for (final Map.Entry<String, Object> e : values.entrySet())
      {
         final Object v = e.getValue();
         w.println(prefix + e.getKey() + "="
            + (v instanceof Object[] ? Arrays.toString((Object[]) v)
               : v instanceof byte[] ? Arrays.toString((byte[]) v) : String.valueOf(v)));
      }
      if (recurse)
      {
         for (final Map.Entry<String, KeyNode> e : subkeys.entrySet())
         {
            e.getValue().dump(w, prefix + e.getKey() + "/", true);
         }
      }
      w.flush();
   }
}
