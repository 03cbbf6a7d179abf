/*
 * Checks the helpers that reads and uploads depend on, outside the screens: Base64 and hex
 * encoding, the SetMisc store, the licence-key check, the USB device filter, the reader's frame
 * check and two string helpers of the card screen. Tests that touch the database or the licence
 * call phone() first, so SetMisc starts empty.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import static obbemex.lansarix.bluetooth.mykadreader.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.lansarix.sdk.bcrbtlib.BCRBTLib;
import com.lansarix.sdk.bcrbtlib.BCRBT_API;
import com.lansarix.sdk.bcrbtlib.driver.UsbSerialProber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BcrReader;

/** The rules that the jobs rest on, where a fault would not show at once on a screen. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void base64EncodesPadsAndDecodesBackAndEncode2GivesHex() {
        byte[] raw = { (byte) 0xFF, 0x00, 0x10, 'M', 'y' };
        // Five bytes encode to eight characters with one '=' of padding; the single byte below
        // needs two.
        assertEquals("/wAQTXk=", CBase64.encode(raw));
        assertEquals("TQ==", CBase64.encode(new byte[] { 'M' }));
        assertArrayEquals(raw, CBase64.decode(CBase64.encode(raw)));
        // encodeHex writes two lowercase digits for each byte, with no separator.
        assertEquals("ff00104d79", CBase64.encodeHex(raw));
        assertEquals("", CBase64.encode(null));
        assertNull(CBase64.decode(null));
    }

    @Test
    public void databaseStoresAndReplacesValues() throws Exception {
        phone();
        CDBManager.getNewInstance();
        // phone() dropped SetMisc, so an unset address reads as an empty string, not null.
        assertEquals("", CDBUtil.getReaderAddress());
        CDBUtil.setReaderAddress("00:1B:35:00:BC:01");
        // The second write replaces the first rather than adding a row, and the apostrophe must
        // survive the storing.
        CDBUtil.setReaderAddress("O'Reilly reader");
        assertEquals("O'Reilly reader", CDBUtil.getReaderAddress());
        assertEquals("", CDBUtil.getDBLicenseKey());
        // A fresh instance reads the same value, so the value is stored in the database and not
        // only held in the manager.
        assertEquals("O'Reilly reader", CDBManager.getNewInstance().retrieveMiscByMiscName("ReaderAddress"));
        assertNull(CDBManager.getInstance().retrieveMiscByMiscName(null));
    }

    @Test
    public void licenceCheckRefusesWhatIsNotThisDevicesKey() throws Exception {
        phone();
        Context context = app();
        assertFalse(CUtil.validateLicenseKey(context, null));
        assertFalse(CUtil.validateLicenseKey(context, " "));
        // The device's own MAC address with its colons removed is still refused as a key.
        assertFalse(CUtil.validateLicenseKey(context, CUtil.getMacAddress(context).replace(":", "")));
        assertFalse(CUtil.validateLicenseKey(context, "0"));
    }

    @Test
    public void usbProbeTakesOnlyTheListedReaders() throws Exception {
        UsbManager manager = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        unlistedUsbDevice();
        // With only the unlisted keyboard attached, the prober finds no driver, so the device
        // filter is what admits a reader.
        assertTrue(UsbSerialProber.getDefaultProber().findAllDrivers(manager).isEmpty());
        reader("card.properties").attachUsb(app());
        assertEquals(BcrReader.PRODUCT_ID, UsbSerialProber.getDefaultProber().findAllDrivers(manager).get(0).getDevice().getProductId());
    }

    @Test
    public void frameCheckRefusesADamagedOrForeignAnswer() throws Exception {
        BcrReader reader = reader("card.properties");
        // Uses the library's shared API object if one is already set, otherwise builds one through
        // the private constructor.
        BCRBT_API api = BCRBTLib.bcrbtApi != null ? BCRBTLib.bcrbtApi : newApi();
        byte[] request = new byte[64], out = new byte[1024];
        // The frame length is returned and the request is cut to it; bytes 4 to 7 of the request
        // are what the answer is checked against.
        int length = api.generateBCRBTFrame(0x01, 0x30, null, 0, request);
        byte[] answer = reader.answer(java.util.Arrays.copyOf(request, length));
        assertTrue(api.BCRBTCheckResp(answer, answer.length, request[4], request[5], request[6], request[7], out) > 0);

        // Raising the last of those bytes by one makes the same answer belong to another request,
        // which must be refused.
        assertTrue("another request's answer", api.BCRBTCheckResp(answer, answer.length, request[4], request[5], request[6], (byte) (request[7] + 1), out) <= 0);
        assertTrue("cut short", api.BCRBTCheckResp(answer, answer.length - 1, request[4], request[5], request[6], request[7], out) <= 0);
        // Flipping one bit inside the answer must fail the check even though the length and header
        // still match.
        answer[12] ^= 0x01;
        assertTrue("damaged", api.BCRBTCheckResp(answer, answer.length, request[4], request[5], request[6], request[7], out) <= 0);
    }

    private static BCRBT_API newApi() throws Exception {
        java.lang.reflect.Constructor<BCRBT_API> constructor = BCRBT_API.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void removeSpaceAndToHexKeepTheirWidths() {
        // Built without a lifecycle, only to call its two string helpers.
        activityInformation screen = new activityInformation();
        // Runs of spaces collapse to one, and leading and trailing spaces are dropped.
        assertEquals("A B C", screen.removeSpace("  A    B  C  "));
        assertNull(screen.removeSpace(null));
        // The width counts bytes, so 2 gives four uppercase hex digits and 0 gives an empty
        // string.
        assertEquals("000A", screen.toHex(new byte[] { 0, 0x0A }, 2));
        assertEquals("", screen.toHex(new byte[] { 1 }, 0));
    }
}
