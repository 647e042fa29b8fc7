// Stand-in for the outside package at.allianz.base.jee: only the members the plug-in calls.
package at.allianz.base.jee;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a static field as approved for use in a JEE container.
 */
@Target(ElementType.FIELD)
public @interface JEEApproved
{
}
