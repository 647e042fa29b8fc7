// Stand-in for the outside package at.allianz.base.configuration.logic.internal: only the members the plug-in calls.
package at.allianz.base.configuration.logic.internal;

import java.io.Serializable;

/**
 * A config value marked with "break:", whose reading is reported.
 */
public class Break implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final Serializable value;

   /**
    * @param value
    *           the value marked
    */
   public Break(final Serializable value)
   {
      this.value = value;
   }

   /**
    * @return the value marked
    */
   public Serializable getValue()
   {
      return value;
   }
}
