// Stand-in for the outside package at.allianz.base.configuration.logic: only the members the plug-in calls.
package at.allianz.base.configuration.logic;

/**
 * Reading of environment settings.
 */
public final class Environment
{
   private Environment()
   {
   }

   /**
    * @param value
    *           a setting, may be <code>null</code>
    * @return whether the setting is "true", in any case
    */
   public static boolean isTrue(final String value)
   {
      return Boolean.parseBoolean(value);
   }
}
