// Stand-in for the outside package at.allianz.a3k.base: only the members the plug-in calls.
package at.allianz.a3k.base;

/**
 * String helpers.
 */
public final class StringUtil
{
   private StringUtil()
   {
   }

   /**
    * @param array
    *           the strings searched, may be <code>null</code>
    * @param s
    *           the string sought
    * @param ignoreCase
    *           whether case is ignored
    * @return whether the array holds the string
    */
   public static boolean contains(final String[] array, final String s, final boolean ignoreCase)
   {
      if (array != null)
      {
         for (final String a : array)
         {
            if (ignoreCase ? s.equalsIgnoreCase(a) : s.equals(a))
            {
               return true;
            }
         }
      }
      return false;
   }
}
