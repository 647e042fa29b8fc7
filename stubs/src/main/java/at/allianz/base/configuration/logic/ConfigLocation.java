// Stand-in for the outside package at.allianz.base.configuration.logic: only the members the plug-in calls.
package at.allianz.base.configuration.logic;

import java.io.IOException;
import java.io.Reader;

/**
 * A source of config data.
 */
public abstract class ConfigLocation
{
   /**
    * Opens the source.
    *
    * @return a reader of the config data, <code>null</code> where the source does not exist
    * @throws IOException
    *            if the source exists but cannot be opened
    */
   public abstract Reader getInputData() throws IOException;

   /**
    * @return the name of the source
    */
   @Override
   public abstract String toString();
}
