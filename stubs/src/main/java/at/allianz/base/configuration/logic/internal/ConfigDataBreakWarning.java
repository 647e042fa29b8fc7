// Stand-in for the outside package at.allianz.base.configuration.logic.internal: only the members the plug-in calls.
package at.allianz.base.configuration.logic.internal;

/**
 * Logged where a "break:" config value is read, so the log shows where it was read from.
 */
public class ConfigDataBreakWarning extends Exception
{
   private static final long serialVersionUID = 1L;

   public ConfigDataBreakWarning()
   {
      super("break value read");
   }
}
