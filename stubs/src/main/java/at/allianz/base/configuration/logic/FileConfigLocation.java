// Stand-in for the outside package at.allianz.base.configuration.logic: only the members the plug-in calls.
package at.allianz.base.configuration.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Config data read from a file in UTF-8.
 */
public class FileConfigLocation extends ConfigLocation
{
   private final File file;

   /**
    * @param fileName
    *           the file
    * @param flag1
    *           false at every caller; this stand-in does not use it
    * @param flag2
    *           false at every caller; this stand-in does not use it
    */
   public FileConfigLocation(final String fileName, final boolean flag1, final boolean flag2)
   {
      this.file = new File(fileName);
   }

   @Override
   public Reader getInputData() throws IOException
   {
      if (!file.isFile())
      {
         return null;
      }
      return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
   }

   @Override
   public String toString()
   {
      return file.getAbsolutePath();
   }
}
