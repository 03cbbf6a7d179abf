/*
 * Static device checks for the app: whether a network or a location provider is available, this
 * device's MAC address, and a licence key compared with a CRC32 checksum built from that address.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.zip.CRC32;

public class CUtil
{

  public static boolean isInternetConnection(Context context)
  {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing connectivity service or no active network both count as offline.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static boolean isLocationEnable(Context context)
  {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Either the GPS provider or the network provider being on is enough.
    return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
  }

  /**
   * This device's MAC address as "AA:BB:CC:DD:EE:FF": wlan0's where the system shows it, else the
   * Wi-Fi service's.
   */
  public static String getMacAddress(Context context)
  {
    try
    {
      for(NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        byte[] mac = nif.getHardwareAddress();
        // Only wlan0 with a readable hardware address is used; without one the loop ends and the
        // Wi-Fi service is asked instead.
        if(!nif.getName().equalsIgnoreCase("wlan0") || mac == null)
          continue;
        StringBuilder sb = new StringBuilder();
        for(byte b : mac)
          sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
        return sb.toString();
      }
    }
    catch(Exception e)
    {
      // Any failure while listing interfaces falls back to the Wi-Fi service below.
      e.printStackTrace();
    }
    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wifi.getConnectionInfo().getMacAddress().toUpperCase();
  }

  /**
   * A licence key is the decimal number derived from this device's MAC address (without colons),
   * the one the licence prompt shows as "Your Key".
   */
  public static boolean validateLicenseKey(Context context, String szKey)
  {
    // Null or blank keys are refused without computing anything; surrounding spaces are ignored
    // both here and in the comparison.
    if(szKey == null || szKey.trim().isEmpty())
      return false;
    CRC32 crc = new CRC32();
    crc.update(("BCR" + getMacAddress(context).replace(":", "")).getBytes());
    // CRC32.getValue is the unsigned 32-bit checksum held in a long, so the expected key is a
    // decimal between 0 and 4294967295 with no sign.
    return szKey.trim().equals(Long.toString(crc.getValue()));
  }
}
