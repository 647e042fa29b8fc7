// Stand-in for the outside package at.allianz.a3k.logic: only the members the plug-in calls.
package at.allianz.a3k.logic;

/**
 * The versions of an application, of its database and of its GGRL.
 */
public class ApplicationVersion
{
   private final String version;

   private final String dbVersion;

   private final String ggrlVersion;

   public ApplicationVersion(final String version, final String dbVersion, final String ggrlVersion)
   {
      this.version = version;
      this.dbVersion = dbVersion;
      this.ggrlVersion = ggrlVersion;
   }

   public String getDbVersion()
   {
      return dbVersion;
   }

   public String getGgrlVersion()
   {
      return ggrlVersion;
   }
}
