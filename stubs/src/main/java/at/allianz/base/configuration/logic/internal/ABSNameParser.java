// Stand-in for the outside package at.allianz.base.configuration.logic.internal: only the members the plug-in calls.
package at.allianz.base.configuration.logic.internal;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NameParser;

/**
 * Parses names of the config context as composite names, parts separated by '/'.
 */
public class ABSNameParser implements NameParser
{
   @Override
   public CompositeName parse(final String name) throws InvalidNameException
   {
      return new CompositeName(name);
   }
}
