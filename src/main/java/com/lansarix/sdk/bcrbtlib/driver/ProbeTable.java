package com.lansarix.sdk.bcrbtlib.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps USB vendor and product ids to the driver class that serves them.
 */
public class ProbeTable {

  private final Map<String, Class<? extends UsbSerialDriver>> mProbeTable = new HashMap<String, Class<? extends UsbSerialDriver>>();

  /**
   * Adds every id pair that the driver's static getSupportedDevices() (vendor id to product ids)
   * names.
   */
  @SuppressWarnings("unchecked")
  public ProbeTable addDriver(Class<? extends UsbSerialDriver> driverClass) {
    Map<Integer, int[]> devices;
    try {
      devices = (Map<Integer, int[]>) driverClass.getMethod("getSupportedDevices").invoke(null);
    } catch (Exception e) {
      throw new UsbSerialRuntimeException(e);
    }
    for (Map.Entry<Integer, int[]> entry : devices.entrySet()) {
      for (int productId : entry.getValue()) {
        mProbeTable.put(entry.getKey() + ":" + productId, driverClass);
      }
    }
    return this;
  }

  public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
    return mProbeTable.get(vendorId + ":" + productId);
  }
}
