// Stand-in for the outside package at.allianz.base.configuration.logic: only the members the plug-in calls.
package at.allianz.base.configuration.logic;

import java.util.List;

/**
 * Contributed to the extension point at.allianz.base.ConfigLocation: finds the config sources.
 */
public interface IConfigLocationFinder
{
   /**
    * @return the config sources found, in reading order
    */
   List<ConfigLocation> getConfigLocations();
}
