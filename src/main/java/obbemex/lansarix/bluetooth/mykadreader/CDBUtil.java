/*
 * Reads and writes the license key and the reader address as named values in the SetMisc table of
 * the shared database.
 */
package obbemex.lansarix.bluetooth.mykadreader;

public class CDBUtil 
{

  public static void setDBLicenseKey(String szLicenseKey)
  {
    CDBManager.getInstance().updateMiscByMiscNameMiscValue("LicenseKey", szLicenseKey);
  }

  public static String getDBLicenseKey()
  {
    String szLicenseKey = CDBManager.getInstance().retrieveMiscByMiscName("LicenseKey");
    // A missing or unreadable value comes back as an empty string, never null.
    if(szLicenseKey == null)
      szLicenseKey = "";
    return szLicenseKey;
  }

  public static void setReaderAddress(String szReaderAddress)
  {
    CDBManager.getInstance().updateMiscByMiscNameMiscValue("ReaderAddress", szReaderAddress);
  }

  public static String getReaderAddress()
  {
    String szReaderAddress = CDBManager.getInstance().retrieveMiscByMiscName("ReaderAddress");
    if(szReaderAddress == null)
      szReaderAddress = "";
    return szReaderAddress;
  }

    
}
