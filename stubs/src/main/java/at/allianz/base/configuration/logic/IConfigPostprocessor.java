// Stand-in for the outside package at.allianz.base.configuration.logic: only the members the plug-in calls.
package at.allianz.base.configuration.logic;

import javax.naming.Context;

/**
 * Contributed to the extension point com.ixvorix.gep.base.util.ConfigPostprocessor: changes a new
 * config context before its first use.
 */
public interface IConfigPostprocessor
{
   /**
    * @param context
    *           the new config context
    */
   void process(Context context);
}
