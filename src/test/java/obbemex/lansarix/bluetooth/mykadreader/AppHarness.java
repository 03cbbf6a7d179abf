package obbemex.lansarix.bluetooth.mykadreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.BcrReader;

/** Sets the simulated phone up as the system would and drives the app as a user does. */
class AppHarness {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone of stubs.AppHost with a fresh install of the app. */
    static void phone() throws Exception {
        stubs.AppHost.phone();
        bluetooth.m_IsReaderConnected = false;
        bluetooth.m_IsConfiguredBLE = false;
        Class.forName("org.sqldroid.SQLDroidDriver");
        try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:sqlite:" + CConstant.DB_FILE)) {
            db.createStatement().executeUpdate("DROP TABLE IF EXISTS SetMisc");
        }
    }

    static void setLocation(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** A reader with the sample card, or with a card of the tests' own (src/test/resources/cards). */
    static BcrReader reader(String card) throws Exception {
        java.net.URL own = AppHarness.class.getResource("/cards/" + card);
        return new BcrReader(own != null ? new File(own.toURI()) : new File(BcrReader.sampleDir(), card));
    }

    /** Starts the launcher activity and answers its permission request. */
    static ActivityController<bluetooth> launch(int... grants) {
        ActivityController<bluetooth> controller = Robolectric.buildActivity(bluetooth.class).setup();
        controller.get().onRequestPermissionsResult(10, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions,
                grants.length > 0 ? grants : new int[4]);
        return controller;
    }

    /** The main screen, behind the licence check: checkLocation() stands for a valid key. */
    static bluetooth mainScreen() {
        bluetooth activity = launch().get();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(activity).clearNextStartedActivities();
        activity.checkLocation();
        idle();
        return activity;
    }

    /** Opens the screen that the activity started last. */
    static activityInformation cardScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(activityInformation.class, next).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as the app's background work ends. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Presses OK on the insert-card dialog and waits for the read to end. */
    static void readCard(activityInformation screen) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_dialogue).performClick();
        waitFor(() -> !screen.m_IsReadingMyKad);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a dialog button; the dialog handles it on the main looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A USB device that res/xml/device_filter does not list. */
    static android.hardware.usb.UsbDevice unlistedUsbDevice() {
        android.hardware.usb.UsbDevice device = new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/009", 1133, 50475, 0, 0, 0,
                "Other", "Keyboard", "1.0", new android.hardware.usb.UsbConfiguration[0], "K1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "K1";
                    }
                });
        shadowOf((android.hardware.usb.UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** A private field of the app's, read as the screen holds it. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String dialogMessage() {
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
