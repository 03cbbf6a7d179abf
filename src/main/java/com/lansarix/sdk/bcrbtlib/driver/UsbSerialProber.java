package com.lansarix.sdk.bcrbtlib.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for probing for USB devices.
 *
 * @see UsbSerialDriver
 */
public class UsbSerialProber {
  private final ProbeTable mProbeTable;

  private UsbSerialProber(ProbeTable probeTable) {
    mProbeTable = probeTable;
  }

  /**
   * Creates and returns the default prober, which detects the CDC driver.
   *
   * @return a prober which detects the CDC driver
   */
  public static UsbSerialProber getDefaultProber() {
    return new UsbSerialProber(getDefaultProbeTable());
  }

  private static ProbeTable getDefaultProbeTable() {
    final ProbeTable probeTable = new ProbeTable();
    probeTable.addDriver(CdcAcmSerialDriver.class);
    return probeTable;
  }

  /**
   * Finds and builds all possible USB serial drivers. The only driver currently
   * supported is the CDC driver.
   *
   * @param usbManager
   *          the {@link UsbManager}
   * @return a list, with one driver for each supported attached device
   */
  public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {

    final List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();

    for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
      final UsbSerialDriver driver = probeDevice(usbDevice);
      if (driver != null) {
        result.add(driver);
      }
    }

    return result;
  }


  private UsbSerialDriver probeDevice(UsbDevice usbDevice) {
    final int vendorId = usbDevice.getVendorId();
    final int productId = usbDevice.getProductId();
    final Class<? extends UsbSerialDriver> driverClass = mProbeTable.findDriver(vendorId, productId);
    if (driverClass != null) {
      UsbSerialDriver driver;
      try {
        final Constructor<? extends UsbSerialDriver> ctor = driverClass
            .getConstructor(new Class[] { UsbDevice.class });
        driver = ctor.newInstance(new Object[] { usbDevice });
      } catch (final NoSuchMethodException e) {
        throw new RuntimeException(e);
      } catch (final IllegalArgumentException e) {
        throw new RuntimeException(e);
      } catch (final InstantiationException e) {
        throw new RuntimeException(e);
      } catch (final IllegalAccessException e) {
        throw new RuntimeException(e);
      } catch (final InvocationTargetException e) {
        throw new RuntimeException(e);
      }
      return driver;
    }

    return null;
  }
}
