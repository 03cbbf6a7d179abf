/*
 * Drives the card screen (activityInformation) under Robolectric, from the insert-card dialog
 * through to what a read leaves on screen, on the upload server and in the logs. setUp resets the
 * simulated phone before every test. Most tests then attach a simulated reader loaded from a card
 * file, open the main screen and open the card screen that it started. A read is started by the
 * dialog's OK button or by a floating-menu item and ends later, so each test waits for
 * m_IsReadingMyKad to clear before it asserts. The last test checks displayAll on its own, fed
 * directly by an intent.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import static obbemex.lansarix.bluetooth.mykadreader.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubs.BcrReader;
import stubs.UploadServer;

/** The card screen's jobs, with a reader on USB (and one on BLE). */
@RunWith(RobolectricTestRunner.class)
public class CardScreenTest {

    /**
     * Kept in fields so that a test can change the card's state or unplug the device after the
     * screens are open.
     */
    private BcrReader reader;
    private android.hardware.usb.UsbDevice usb;

    @Before
    public void setUp() throws Exception {
        phone();
    }

    /**
     * The reader is attached over USB before the main screen is built; the card screen is then
     * opened from the intent that the main screen started last.
     */
    private activityInformation openOverUsb(String card) throws Exception {
        reader = reader(card);
        usb = reader.attachUsb(app());
        return cardScreen(mainScreen());
    }

    @Test
    public void readingTheSampleCardShowsEveryValueAndThePhoto() throws Exception {
        activityInformation screen = openOverUsb("card.properties");
        readCard(screen);
        assertEquals("SITI AMINAH BINTI ABDULLAH", text(screen, R.id.nama));
        assertEquals("860731105522", text(screen, R.id.ic));
        assertEquals("FEMALE", text(screen, R.id.gender));
        assertEquals("31.07.86", text(screen, R.id.tarikh));
        // The age is expected as the current calendar year minus 1986, the year taken from the
        // IC's first digits 860731, which also give 31.07.86. Month and day do not enter this
        // expectation.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1986), text(screen, R.id.age));
        assertEquals("SELANGOR", text(screen, R.id.state));
        // The religion keeps its trailing spaces, so the screen shows the field at its padded
        // width; alamat2 and alamat3 are trimmed before they are compared.
        assertEquals("ISLAM     ", text(screen, R.id.religion));
        assertEquals("WARGANEGARA", text(screen, R.id.citizen));
        assertEquals("NO 12 JALAN MAWAR 3 TAMAN BUNGA RAYA SEKSYEN 7", text(screen, R.id.alamat1));
        assertEquals("40000 SHAH ALAM", text(screen, R.id.alamat2).trim());
        assertEquals("SELANGOR", text(screen, R.id.alamat3).trim());
        ImageView photo = screen.findViewById(R.id.image);
        // The photo is expected to be scaled to the ImageView's measured width, not kept at the
        // size it has on the card.
        assertEquals(photo.getMeasuredWidth(), ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void noCardInTheReaderSaysSo() throws Exception {
        activityInformation screen = openOverUsb("card.properties");
        // The card is taken out only after the screen is open, so the dialog is already up and the
        // read fails at the card check.
        reader.cardInserted = false;
        Dialog insert = ShadowDialog.getLatestDialog();
        insert.findViewById(R.id.btn_ok_dialogue).performClick();
        assertEquals("No MyKAD Detected", toast());
        assertTrue(insert.isShowing());
        assertEquals("", text(screen, R.id.nama));
    }

    /** IC rules on a second card, read over BLE: shared state code, odd last digit, born after 2000. */
    @Test
    public void aSecondCardReadOverBleShowsItsOwnValues() throws Exception {
        reader = reader("second.properties");
        activityInformation screen = cardScreen(AppFlowTest.connectOverBle(reader));
        readCard(screen);
        assertEquals("MUHAMMAD HAFIZ BIN ROSLAN", text(screen, R.id.nama));
        assertEquals("JOHOR", text(screen, R.id.state));
        assertEquals("MALE", text(screen, R.id.gender));
        // The two-digit year 05 must come out as 2005, both in the date and in the age below.
        assertEquals("24.12.05", text(screen, R.id.tarikh));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2005), text(screen, R.id.age));
        assertEquals("LOT 5 KAMPUNG PARIT RAJA", text(screen, R.id.alamat1));
        assertEquals("86400 BATU PAHAT", text(screen, R.id.alamat2).trim());
    }

    @Test
    public void refusedThumbsClearTheScreenAndOfferANewRead() throws Exception {
        activityInformation screen = openOverUsb("refused.properties");
        // The upload count is taken before the read, so that the check below shows a refused read
        // sends nothing.
        int uploads = UploadServer.uploads.size();
        readCard(screen);
        assertEquals("", text(screen, R.id.nama));
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertNotNull(retry.findViewById(R.id.btn_ok_dialogue));
        assertEquals(uploads, UploadServer.uploads.size());

        // Placing the card's own left thumb on the sensor makes the retry from the same dialog
        // pass verification.
        reader.placedThumb = reader.field("left_thumb");
        retry.findViewById(R.id.btn_ok_dialogue).performClick();
        waitFor(() -> !screen.m_IsReadingMyKad);
        assertEquals("TAN AH KOW", text(screen, R.id.nama));
        assertEquals("TIDAK DIKETAHUI", text(screen, R.id.state));
    }

    /** The card's data goes to the server, and to no log on the way. */
    @Test
    public void aVerifiedReadIsUploadedWithItsPhoto() throws Exception {
        activityInformation screen = openOverUsb("card.properties");
        // System.out is captured only around the read and restored in finally, so a failing read
        // cannot leave the console redirected for later tests.
        java.io.PrintStream console = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            readCard(screen);
        } finally {
            System.setOut(console);
        }
        // The newest upload is the one from this read, because the upload server's list keeps
        // uploads from earlier tests.
        JSONObject stored = UploadServer.uploads.get(UploadServer.uploads.size() - 1);
        assertEquals("860731105522", stored.getString("ICNumber"));
        assertEquals(CUtil.getMacAddress(screen), stored.getString("MacAddress"));
        assertEquals("40000", stored.getString("Postcode"));
        // The Base64 photo must decode back to the exact bytes the screen holds in m_Photo.
        assertArrayEquals(screen.m_Photo, CBase64.decode(stored.getString("Photo")));

        // Both stdout and the Robolectric log are searched, and each personal value is used as its
        // own assertion message so a failure names the one that leaked.
        StringBuilder logged = new StringBuilder(printed.toString());
        org.robolectric.shadows.ShadowLog.getLogs().forEach(item -> logged.append(item.msg));
        for (String personal : new String[] { "SITI AMINAH", "860731105522", "JALAN MAWAR", "31.07.86", "ISLAM" }) {
            assertFalse(personal, logged.toString().contains(personal));
        }
    }

    /**
     * Reaches the private floating menu by reflection and clicks the first child of an item's
     * view. In these tests item 0 exits, item 1 opens the PDF screen and item 2 reads.
     */
    private static void menu(activityInformation screen, int item) throws Exception {
        FloatingActionMenu menu = (FloatingActionMenu) field(screen, "m_FloatingMenu");
        ((ViewGroup) menu.getSubActionItems().get(item).view).getChildAt(0).performClick();
    }

    @Test
    public void menuReadsOpensThePdfScreenAndExits() throws Exception {
        activityInformation screen = openOverUsb("card.properties");
        // The insert-card dialog is closed unanswered, so no read has started from it.
        ShadowDialog.getLatestDialog().dismiss();

        menu(screen, 1);
        // The PDF item is followed by a wait for the read flag, and the intent it starts already
        // carries the IC, so the card is expected to have been read by then.
        waitFor(() -> !screen.m_IsReadingMyKad);
        Intent pdf = shadowOf(screen).getNextStartedActivity();
        assertEquals(displayAll.class.getName(), pdf.getComponent().getClassName());
        assertEquals("860731105522", pdf.getStringExtra(activityInformation.IC));

        menu(screen, 2);
        waitFor(() -> !screen.m_IsReadingMyKad);
        assertEquals("SITI AMINAH BINTI ABDULLAH", text(screen, R.id.nama));
        menu(screen, 1);
        assertEquals("860731105522", shadowOf(screen).getNextStartedActivity().getStringExtra(activityInformation.IC));

        // idle() lets the main looper handle the detach before the next read is tried, which
        // should then give the disconnected message.
        BcrReader.detachUsb(app(), usb);
        idle();
        menu(screen, 2);
        assertEquals("MyKAD reader disconnected", dialogMessage());
        menu(screen, 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void displayAllShowsWhatItIsHanded() throws Exception {
        byte[] photo = java.nio.file.Files.readAllBytes(new java.io.File(BcrReader.sampleDir(), "photo.jpg").toPath());
        // Two extra bytes are appended to the photo, so displayAll has to decode an array that is
        // longer than the JPEG itself.
        Intent intent = new Intent(app(), displayAll.class)
                .putExtra(activityInformation.NAMA, "SITI AMINAH BINTI ABDULLAH")
                .putExtra(activityInformation.IC, "860731105522")
                .putExtra(activityInformation.STATE, "SELANGOR")
                .putExtra(activityInformation.ADDRESS_THREE, "SELANGOR")
                .putExtra("byteArray", java.util.Arrays.copyOf(photo, photo.length + 2));
        displayAll screen = Robolectric.buildActivity(displayAll.class, intent).setup().get();
        assertEquals("SITI AMINAH BINTI ABDULLAH", text(screen, R.id.display_nama));
        assertEquals("860731105522", text(screen, R.id.display_ic));
        assertEquals("SELANGOR", text(screen, R.id.display_state));
        assertEquals("SELANGOR", text(screen, R.id.display_alamat3));
        // The sample photo.jpg is expected to be shown at a width of 60 pixels.
        assertEquals(60, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.displayImage)).getDrawable()).getBitmap().getWidth());
    }
}
