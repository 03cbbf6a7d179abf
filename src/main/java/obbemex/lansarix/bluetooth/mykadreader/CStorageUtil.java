/*
 * Returns the absolute path of the shared external storage root.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.os.Environment;

public class CStorageUtil
{
  public static String getStoragePath()
  {
    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }
}
