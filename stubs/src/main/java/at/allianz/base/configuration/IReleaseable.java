// Stand-in for the outside package at.allianz.base.configuration: only the members the plug-in calls.
package at.allianz.base.configuration;

/**
 * Something that holds resources until its owner releases it.
 */
public interface IReleaseable
{
   /**
    * Releases the resources held.
    */
   void release();
}
