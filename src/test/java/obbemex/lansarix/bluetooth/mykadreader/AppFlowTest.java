/*
 * Robolectric tests that drive the launcher activity bluetooth the way a user would: permission
 * and licence prompts, location and Bluetooth checks, scanning, BLE and USB connections with a
 * simulated reader, disconnection and exit. Setup, launching, time control and toast or dialog
 * lookups come from AppHarness, and BcrReader plays the reader over BLE or USB. Several tests
 * assert static fields of bluetooth, such as m_IsReaderConnected, because the activity publishes
 * its connection state there.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import static obbemex.lansarix.bluetooth.mykadreader.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.lansarix.sdk.bcrbtlib.BluetoothLeService;

import stubs.BcrReader;

/** The launcher activity's jobs, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each starts from the same device state.
        phone();
    }

    @Test
    public void startAsksForThePermissionsAgainWhileTheSystemStillAsks() {
        // The launch arguments set the permission state the activity finds at start.
        ActivityController<bluetooth> controller = launch(0, -1, 0, 0);
        bluetooth activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The activity asks for four permissions at once under request code 10; the licence prompt
        // has to wait while any is refused.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(4, asked.length);
        assertNull("no licence prompt while one is refused", ShadowDialog.getLatestDialog());

        // refused for good (don't ask again, or a storage permission the system no longer grants)
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(asked[2], false);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, so only the third permission, whose
        // rationale was just turned off, is refused; the activity must then show a dialog instead
        // of asking again.
        activity.onRequestPermissionsResult(10, asked, new int[] { 0, 0, -1, 0 });
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void licencePromptShowsTheKeyRefusesAWrongNumberAndCancelEnds() {
        bluetooth activity = launch().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        String mac = CUtil.getMacAddress(activity).replace(":", "");
        // The title shows the colon-free MAC, the same value validateLicenseKey checksums.
        assertTrue(text(prompt, R.id.Poppup_Enter_Text_TextView_Title).startsWith("Your Key : " + mac));

        ((TextView) prompt.findViewById(R.id.Poppup_Enter_Text_EditText_Text)).setText("12345");
        prompt.findViewById(R.id.Poppup_Enter_Text_Button_Ok).performClick();
        // A wrong number must leave the prompt open and store nothing, so the stored licence key
        // stays the empty string.
        assertEquals("Wrong Key", dialogMessage());
        assertTrue(prompt.isShowing());
        assertEquals("", CDBUtil.getDBLicenseKey());

        prompt.findViewById(R.id.Poppup_Enter_Text_Button_Cancel).performClick();
        // Cancel on the prompt ends the activity.
        assertTrue(activity.isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void locationOffAsksForSettingsAndChecksAgainOnReturn() {
        setLocation(false);
        bluetooth activity = launch().get();
        // The licence prompt is dismissed before the location check is called directly.
        ShadowDialog.getLatestDialog().dismiss();
        activity.checkLocation();
        // Cleared so that the next started activity is the settings intent and not one left from
        // launch.
        shadowOf(activity).clearNextStartedActivities();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The main screen is not shown while location is off.
        assertNull(activity.findViewById(R.id.sButton));

        setLocation(true);
        // Result code 0 is RESULT_CANCELED: returning from settings triggers a new check whatever
        // the result, and with location now on the main screen appears.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertNotNull("main screen after location is on", activity.findViewById(R.id.sButton));
    }

    @Test
    public void mainScreenBindsTheServiceAndListensForTheReader() {
        bluetooth activity = mainScreen();
        assertNotNull(activity.findViewById(R.id.bluetoothSwitch));
        assertNotNull(activity.findViewById(R.id.lvNewDevices));
        // Both the instance flag and the static service reference must be set once the bind
        // completes.
        assertTrue(activity.m_ServiceConnectionBinded);
        assertNotNull(bluetooth.m_BluetoothLeService);
        // A receiver for ACTION_ACL_CONNECTED must be registered, since that broadcast is how a
        // reader's link is noticed.
        assertFalse(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)).isEmpty());
    }

    @Test
    public void bluetoothSwitchAsksToEnableDisablesAndFollowsTheAdapter() {
        bluetooth activity = mainScreen();
        Switch sw = activity.findViewById(R.id.bluetoothSwitch);
        shadowOf(activity).clearNextStartedActivities();

        sw.setChecked(true);
        // Checking the switch asks the system to enable Bluetooth rather than enabling it
        // directly.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Unchecking turns the adapter off at once and confirms with a toast.
        sw.setChecked(false);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Bluetooth turn OFF", toast());

        // An adapter turned on elsewhere must move the switch to checked once the broadcast is
        // delivered.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(sw.isChecked());
    }

    @Test
    public void scanListsEachReaderOnceForFiveSeconds() throws Exception {
        BcrReader reader = reader("card.properties");
        reader.attachBle(app());
        bluetooth activity = mainScreen();
        activity.findViewById(R.id.sButton).performClick();
        // Two advertisements of the same reader plus one unrelated device must still leave exactly
        // one row.
        reader.advertise();
        reader.advertise();
        BluetoothDevice other = headset();
        shadowOf(other).setName("BLE Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(other, -60, new byte[0]);
        idle();
        ListView list = activity.findViewById(R.id.lvNewDevices);
        assertEquals(1, list.getAdapter().getCount());

        // After 5000 ms the scan callback is removed and a toast reports the end.
        advance(5000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals("Finish scan bluetooth reader", toast());
    }

    @Test
    public void scanWithNoReaderSaysSo() {
        bluetooth activity = mainScreen();
        activity.findViewById(R.id.sButton).performClick();
        advance(5000);
        // A scan that found nothing ends with a dialog instead of a toast.
        assertEquals("No bluetooth reader found", dialogMessage());
    }

    @Test
    public void scanNeedsLocationAndBluetooth() {
        bluetooth activity = mainScreen();
        BluetoothAdapter.getDefaultAdapter().disable();
        activity.findViewById(R.id.sButton).performClick();
        // A click with the adapter off is refused with a toast and starts no scan.
        assertEquals("Please enable bluetooth", toast());

        setLocation(false);
        activity.findViewById(R.id.sButton).performClick();
        // With location off the button stays visible and the location dialog explains why.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sButton).getVisibility());
        assertEquals("Please turn on the location access to search the Lansarix BCR Card Reader.", dialogMessage());
    }

    /** Scans, taps the reader and waits for the connection as a user does. */
    static bluetooth connectOverBle(BcrReader reader) {
        reader.attachBle(app());
        bluetooth activity = mainScreen();
        activity.findViewById(R.id.sButton).performClick();
        reader.advertise();
        idle();
        ListView list = activity.findViewById(R.id.lvNewDevices);
        list.performItemClick(null, 0, 0);
        idle();
        advance(600);
        return activity;
    }

    @Test
    public void tappingAReaderConnectsOverBleAndOpensTheCardScreen() throws Exception {
        BcrReader reader = reader("card.properties");
        bluetooth activity = connectOverBle(reader);
        assertTrue(bluetooth.m_IsReaderConnected);
        assertEquals(BcrReader.BLE_ADDRESS, CDBUtil.getReaderAddress());
        // A connected reader opens the card screen.
        assertEquals(activityInformation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The GATT link was handed to BCRBTLib, which opened the channel and reads through it
        assertTrue(bluetooth.m_IsConfiguredBLE);
        assertTrue(reader.channelOpen);
        assertEquals(BcrReader.NAME, bluetooth.m_BCRBTLib.BCRBT_GetReaderName());
    }

    /** Another device's link or bonding (a headset, say) is not the reader's answer. */
    @Test
    public void aConnectionWithNoAnswerFailsAfterTenSeconds() throws Exception {
        bluetooth activity = mainScreen();
        activity.findViewById(R.id.sButton).performClick();
        BluetoothDevice mute = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1B:35:00:BC:09");
        shadowOf(mute).setName("BCR-BLE mute");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(mute, -60, new byte[0]);
        idle();
        ListView list = activity.findViewById(R.id.lvNewDevices);
        list.performItemClick(null, 0, 0);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, mute));
        advance(1000);
        // At 1000 ms the progress dialog must still be up.
        assertTrue("still waiting", ((Dialog) field(activity, "m_Progress")).isShowing());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset()));
        // 1000 + 9500 = 10500 ms, past the ten-second limit, so the connection has failed with a
        // toast and no card screen.
        advance(9500);
        assertEquals("Connection fail", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static BluetoothDevice headset() {
        // A fixed address used for an unrelated device in several tests.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** A service that refuses the connection, at bind (the stored reader) and at a tap. */
    @Test
    public void aRefusedConnectionClosesTheProgressDialog() throws Exception {
        // Binding to the service returns this instance's binder, so every connect the activity
        // makes is refused.
        BluetoothLeService refusing = new BluetoothLeService() {
            @Override
            public boolean connect(String address) {
                return false;
            }
        };
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class), refusing.onBind(null));
        BcrReader reader = reader("card.properties");
        reader.attachBle(app());
        CDBManager.getNewInstance();
        // A stored reader address makes the activity try to connect as soon as the service binds.
        CDBUtil.setReaderAddress(BcrReader.BLE_ADDRESS);
        bluetooth activity = mainScreen();
        Dialog progress = (Dialog) field(activity, "m_Progress");
        // The refused connect at bind must not leave a progress dialog showing.
        assertFalse(progress.isShowing());

        activity.findViewById(R.id.sButton).performClick();
        reader.advertise();
        idle();
        ((ListView) activity.findViewById(R.id.lvNewDevices)).performItemClick(null, 0, 0);
        // A refused tap also closes the progress dialog and reports failure.
        assertFalse(progress.isShowing());
        assertEquals("Connection fail", toast());
    }

    @Test
    public void storedReaderIsReconnectedWhenTheServiceBinds() throws Exception {
        BcrReader reader = reader("card.properties");
        reader.attachBle(app());
        CDBManager.getNewInstance();
        CDBUtil.setReaderAddress(BcrReader.BLE_ADDRESS);
        bluetooth activity = mainScreen();
        // Within 600 ms of the bind the stored reader is connected and the card screen is started
        // without any scan.
        advance(600);
        assertTrue(bluetooth.m_IsReaderConnected);
        assertEquals(activityInformation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usbReaderConnectsAndOpensTheCardScreen() throws Exception {
        reader("card.properties").attachUsb(app());
        bluetooth activity = mainScreen();
        // A reader attached over USB connects without a scan and announces it with a toast.
        assertEquals("USB MyKAD Reader Connected", toast());
        assertTrue(bluetooth.m_IsReaderConnected);
        assertEquals(activityInformation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void losingTheUsbReaderClearsTheConnectedFlagOnBothScreens() throws Exception {
        BcrReader reader = reader("card.properties");
        UsbDevice usb = reader.attachUsb(app());
        bluetooth activity = mainScreen();
        activityInformation screen = cardScreen(activity);
        UsbDevice other = unlistedUsbDevice();

        // Detaching a device that is not the reader must leave the connection flag set.
        BcrReader.detachUsb(app(), other);
        idle();
        assertTrue(bluetooth.m_IsReaderConnected);

        BcrReader.detachUsb(app(), usb);
        idle();
        assertFalse(bluetooth.m_IsReaderConnected);
        assertEquals("USB MyKAD Reader disconnected", toast());
        // Both the static flag on bluetooth and the card screen's own field must be cleared.
        assertEquals(false, field(screen, "m_IsReaderConnected"));
    }

    @Test
    public void losingTheBleReaderClearsTheConnectedFlagOnBothScreensAnotherDeviceDoesNot() throws Exception {
        BcrReader reader = reader("card.properties");
        activityInformation screen = cardScreen(connectOverBle(reader));
        // A link loss from another device leaves both flags set.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset()));
        idle();
        assertTrue(bluetooth.m_IsReaderConnected);
        assertEquals(true, field(screen, "m_IsReaderConnected"));

        reader.dropBle(app());
        idle();
        assertFalse(bluetooth.m_IsReaderConnected);
        // showedToast checks every toast shown, not only the latest.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("MyKAD Reader Disconnected"));
        assertEquals(false, field(screen, "m_IsReaderConnected"));
    }

    @Test
    public void leavingDuringAScanStopsItAndItsReport() {
        ActivityController<bluetooth> controller = launch();
        ShadowDialog.getLatestDialog().dismiss();
        controller.get().checkLocation();
        idle();
        controller.get().findViewById(R.id.sButton).performClick();
        // Leaving mid-scan must stop the scan at once and keep the 5 s end-of-scan report from
        // showing a dialog afterwards.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        advance(5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAsksBeforeExitingAndStartButtonNeedsAReader() {
        bluetooth activity = mainScreen();
        activity.findViewById(R.id.startButton).performClick();
        // Start without a reader is refused with a toast.
        assertEquals("Not Connected", toast());

        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure want to exit?", shadowOf(exit).getMessage());
        press(exit, AlertDialog.BUTTON_POSITIVE);
        // In the exit dialog the positive button keeps the activity running; the negative button
        // is the one that exits.
        assertFalse(activity.isFinishing());

        // Setting the static flag directly is enough for Start to open the card screen.
        bluetooth.m_IsReaderConnected = true;
        activity.findViewById(R.id.startButton).performClick();
        assertEquals(activityInformation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Exiting finishes the activity and clears the connection flag.
        assertTrue(activity.isFinishing());
        assertFalse(bluetooth.m_IsReaderConnected);
    }
}
