/*
 * Calls the reader SDK's public methods (BCRBTLib) directly, against the simulated reader, without
 * any screen. setUp resets the phone and loads the sample card. Each test then connects once, over
 * classic Bluetooth by paired address or over USB through the serial prober, and checks the SDK's
 * answers against the reader's own fields and flags. Finally it disconnects, and in one test it
 * checks that calls after the disconnect report failure.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import static obbemex.lansarix.bluetooth.mykadreader.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.lansarix.sdk.bcrbtlib.BCRBTLib;
import com.lansarix.sdk.bcrbtlib.driver.UsbSerialPort;
import com.lansarix.sdk.bcrbtlib.driver.UsbSerialProber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.BcrReader;

/** The SDK's public calls, each through the simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    private BcrReader reader;
    /**
     * JUnit builds a new test object for every test, so each test gets its own BCRBTLib; state the
     * SDK keeps in static fields still carries over, which one test clears by hand.
     */
    private final BCRBTLib lib = new BCRBTLib();

    @Before
    public void setUp() throws Exception {
        phone();
        reader = reader("card.properties");
    }

    /** Connects over classic Bluetooth as an SDK user does, recording the callbacks. */
    private List<String> connectClassic() {
        reader.attachClassic();
        List<String> results = new ArrayList<>();
        // Every callback is recorded as "message:status", so the lists below compare the exact
        // sequence of callbacks.
        lib.BCRBT_InitCallbacks((message, status) -> results.add(message + ":" + status));
        List<List<String>> paired = lib.BCRBT_GetPairedBTList();
        // The paired list holds one entry of name and address: the simulated reader, attached just
        // before.
        assertEquals(Arrays.asList(Arrays.asList(BcrReader.NAME, BcrReader.CLASSIC_ADDRESS)), paired);
        lib.BCRBT_Connect(BcrReader.CLASSIC_ADDRESS);
        return results;
    }

    /** Connects over USB as the app does. */
    private void connectUsb() {
        reader.attachUsb(app());
        UsbManager manager = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        UsbSerialPort port = UsbSerialProber.getDefaultProber().findAllDrivers(manager).get(0).getPorts().get(0);
        // The device is opened through UsbManager and handed over together with the first port of
        // the first driver the prober found, with 2 as the first argument.
        assertTrue(lib.BCRBT_Connect(2, manager.openDevice(port.getDriver().getDevice()), port));
    }

    @Test
    public void connectsAndDisconnectsOverClassicBluetooth() throws Exception {
        List<String> results = connectClassic();
        assertEquals(Arrays.asList("connecting:0"), results);
        assertTrue(reader.channelOpen);
        assertEquals(reader.field("serial"), lib.BCRBT_GetSerialNumber());
        assertTrue(lib.BCRBT_Disconnect());

        // in a new process, by address alone: no paired list asked for first
        java.lang.reflect.Field adapter = BCRBTLib.class.getDeclaredField("btAdapter");
        // Clearing the static adapter means this connect has to obtain the adapter itself and find
        // the reader from the address alone.
        adapter.setAccessible(true);
        adapter.set(null, null);
        results.clear();
        lib.BCRBT_Connect(BcrReader.CLASSIC_ADDRESS);
        assertEquals(Arrays.asList("connecting:0"), results);
        assertEquals(reader.field("serial"), lib.BCRBT_GetSerialNumber());
        assertTrue(lib.BCRBT_Disconnect());
    }

    @Test
    public void readerInformationAndControlCodes() {
        connectUsb();
        assertTrue("the channel is set up on connect", reader.channelOpen);
        assertEquals(BcrReader.NAME, lib.BCRBT_GetReaderName());
        assertEquals("V1.6.0", lib.BCRBT_GetFirmwareVersion());
        assertEquals(reader.field("serial"), lib.BCRBT_GetSerialNumber());

        byte[] out = new byte[1024];
        // The buzzer takes a two-byte argument, here 0 and 100; the buzzer-off command takes none.
        assertEquals(0, lib.BCRBT_Control(lib.GET_CTL("CTL_CMD_BCRBT_BUZZER_ON"), new byte[] { 0, 100 }, out));
        assertTrue(reader.buzzer);
        assertEquals(0, lib.BCRBT_Control(lib.GET_CTL("CTL_CMD_BCRBT_BUZZER_OFF"), null, out));
        assertFalse(reader.buzzer);

        assertEquals(-1, lib.BCRBT_Control(BCRBTLib.CTL_CMD_BCRBT_LCD_SET_LINE, new byte[] { 5 }, out));
        assertEquals(0, lib.BCRBT_Control(BCRBTLib.CTL_CMD_BCRBT_LCD_SET_LINE, new byte[] { 2 }, out));
        assertEquals(0, lib.BCRBT_Control(BCRBTLib.CTL_CMD_BCRBT_LCD_SET_FONT, new byte[] { 1 }, out));
        assertEquals(0, lib.BCRBT_Control(BCRBTLib.CTL_CMD_BCRBT_LCD_WRITE_LINE, "PLACE THUMB".getBytes(), out));
        assertEquals("PLACE THUMB", reader.lcdLines[2]);
        assertEquals(0, lib.BCRBT_Control(BCRBTLib.CTL_CMD_BCRBT_LCD_CLR_LINE, null, out));
        assertEquals("", reader.lcdLines[2]);

        // A raw control code works as well as a named one; 1,0 turns the backlight on.
        assertEquals(0, lib.BCRBT_Control(0xF922, new byte[] { 1, 0 }, out));
        assertTrue(reader.backlight);

        assertEquals(0, lib.BCRBT_Control(lib.GET_CTL("CTL_CMD_BCRBT_EEPROM_WRITE"), "KEY-42".getBytes(), out));
        // The EEPROM read returns the number of bytes it copied into out, here the six bytes
        // written just before.
        assertEquals(6, lib.BCRBT_Control(lib.GET_CTL("CTL_CMD_BCRBT_EEPROM_READ"), null, out));
        assertEquals("KEY-42", new String(out, 0, 6));
        assertEquals(0, lib.BCRBT_Control(lib.GET_CTL("CTL_CMD_BCRBT_EEPROM_ERASE_ALL"), null, out));

        // The battery answer is one byte, 85, in out[0].
        assertEquals(1, lib.BCRBT_Control(lib.GET_CTL("CTL_CMD_BCRBT_RDR_GET_BATTERY_LEVEL"), null, out));
        assertEquals(85, out[0]);

        // 0xF300 sets the template type and 0xF301 reads it back as one byte.
        assertEquals(0, lib.BCRBT_Control(0xF300, new byte[] { BCRBTLib.TEMPLATE_PK_ISO_FMR }, out));
        assertEquals(1, lib.BCRBT_Control(0xF301, null, out));
        assertEquals(BCRBTLib.TEMPLATE_PK_ISO_FMR, out[0]);

        assertEquals(0, lib.BCRBT_Control(0xF96A, new byte[] { (byte) 0x84, 0x00, 0x08 }, out));

        // An unknown code returns -1 and sets the last-error text; an unknown name passed to
        // GET_CTL also gives -1.
        assertEquals(-1, lib.BCRBT_Control(0x1234, null, out));
        assertEquals("Invalid Control Command", lib.BCRBT_GetLastErrorDesc());
        assertEquals(-1, lib.GET_CTL("CTL_CMD_UNKNOWN"));

        assertTrue(lib.BCRBT_SCR_Connect());
        // The flag shows that the switch frame reached the simulated reader, not only that the
        // SDK's own state changed.
        assertTrue("the switch frame reached the reader", reader.smartCardReader);
        assertTrue(lib.BCRBT_Disconnect());

        // the reader is gone: each call answers a failure
        assertEquals("", lib.BCRBT_GetFirmwareVersion());
        // Without a connection, strings come back empty and checks come back false rather than
        // throwing.
        assertFalse(lib.BCRBT_MYKAD_VerifyRightFinger());
        assertFalse(lib.BCRBT_BIO_Verify(new byte[16]));
    }

    @Test
    public void cardAndSensorCalls() {
        connectClassic();
        assertTrue(lib.BCRBT_MYKAD_Connect());
        assertTrue(lib.BCRBT_MYKAD_VerifyRightFinger());
        // The sample card's right thumb is the one placed on the sensor, so the right finger
        // verifies and the left does not.
        assertFalse("the sample's left thumb is not on the sensor", lib.BCRBT_MYKAD_VerifyLeftFinger());
        // startsWith allows for padding after the IC in the returned field.
        assertTrue(new String(lib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IC)).startsWith("860731105522"));
        // An unsupported field comes back as the error text in bytes, not as null.
        assertEquals("Unsupported Command", new String(lib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_RJ)));
        // App number 9 is refused; app 0 is accepted, and its read returns the IC and the name
        // joined by ';'.
        assertFalse(lib.BCRBT_MYKAD_SelectApp(9));
        assertTrue(lib.BCRBT_MYKAD_SelectApp(0));
        assertEquals("860731105522;SITI AMINAH BINTI ABDULLAH", new String(lib.BCRBT_MYKAD_ReadApp()));

        // the MyKad's chip in the contact slot
        assertTrue(lib.BCRBT_SCR_Connect());
        byte[] out = new byte[256];
        // Slot 1 is chosen before the card connect; the ATR then starts with 0x3B, and GET_ATR
        // returns its length.
        assertEquals(0, lib.BCRBT_Control(BCRBTLib.CTL_CMD_CARDREADER_SET_SLOT, new byte[] { 1 }, out));
        byte[] atr = lib.BCRBT_SCR_SCardConnect();
        assertTrue(reader.smartCardReader);
        assertEquals(0x3B, atr[0]);
        assertEquals(atr.length, lib.BCRBT_Control(BCRBTLib.CTL_CMD_BCRBT_SC_GET_ATR, null, out));
        assertEquals(1, lib.BCRBT_Control(BCRBTLib.CTL_CMD_BCRBT_SC_DETECT, null, out));
        assertEquals("9000", lib.toHex_abc(lib.BCRBT_SCR_SCardTransmit(BCRBTLib.hexStringToByteArray("00A404000A")), 2));
        // An APDU with Le 08 returns 10 bytes: 8 bytes of data plus the two status bytes.
        assertEquals(10, lib.BCRBT_SCR_SCardTransmit(BCRBTLib.hexStringToByteArray("0084000008")).length);
        assertTrue(lib.BCRBT_SCR_SCardDisconnect());
        assertTrue(lib.BCRBT_SCR_Disconnect());

        // contactless
        assertEquals("0411223390" + "00", lib.toHex_abc(lib.BCRBT_CL_Connect(), 6));
        // Connecting contactless switches the reader away from the smart-card mode that
        // SCR_Connect set.
        assertFalse("switched back to biometrics", reader.smartCardReader);
        assertEquals(2, lib.BCRBT_CL_Transmit(BCRBTLib.hexStringToByteArray("00A4040000")).length);
        assertTrue(lib.BCRBT_CL_Disconnect());

        // biometrics: the enrolled template verifies; another does not
        assertTrue(lib.BCRBT_BIO_Connect());
        byte[] template = lib.BCRBT_BIO_Enroll();
        // The enrolled template is the hex of the thumb on the sensor, and a capture returns the
        // same bytes.
        assertEquals(reader.placedThumb, lib.toHex_abc(template, template.length));
        assertArrayEquals(template, lib.BCRBT_BIO_Capture());
        assertTrue(lib.BCRBT_BIO_Verify(template));
        assertFalse(lib.BCRBT_BIO_Verify(new byte[16]));
        byte[] bmp = lib.BCRBT_BIO_ExportImage(60);
        assertEquals("BM", new String(bmp, 0, 2));
        // Offset 18 of a BMP header holds the low byte of the width, so the exported image is 64
        // pixels wide.
        assertEquals(64, bmp[18]);
        // With 0 the export comes back without the BMP header: 64*64/8*2 = 1024 bytes.
        assertEquals(64 * 64 / 8 * 2, lib.BCRBT_BIO_ExportImage(0).length);
        assertTrue(lib.BCRBT_BIO_Disconnect());
        assertTrue(lib.BCRBT_Disconnect());
    }
}
