/*
 * Stand-in for the phone: starts the app's launcher activity `bluetooth` under Robolectric (its
 * host here), with the simulated reader (BcrReader) plugged in over USB or awake on BLE
 * (-Dmykad.reader=usb|ble|none, card file -Dmykad.card) and the upload server (UploadServer) up.
 * It answers the permission request as the system's prompt would, then shows each screen as text
 * (and as target/screen.png) and takes what the user types: a licence number, or "cancel".
 * Run by stubs/start.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lansarix.sdk.bcrbtlib.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import obbemex.lansarix.bluetooth.mykadreader.R;
import obbemex.lansarix.bluetooth.mykadreader.bluetooth;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        phone();
        BcrReader reader = new BcrReader(new File(System.getProperty("mykad.card", new File(BcrReader.sampleDir(), "card.properties").getPath())));
        String transport = System.getProperty("mykad.reader", "usb");
        if (transport.equals("usb")) {
            reader.attachUsb(app);
        } else if (transport.equals("ble")) {
            reader.attachBle(app);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        bluetooth activity = Robolectric.buildActivity(bluetooth.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("Allow MyKAD Reader to use " + String.join(", ", asked) + "? [y/n]");
        int[] grants = new int[asked.length];
        for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("y"); ) {
            java.util.Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(10, asked, grants);
            System.out.println("Asked again. Allow? [y/n]");
        }
        java.util.Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(10, asked, grants);
        show(activity);

        Dialog prompt = ShadowDialog.getLatestDialog();
        for (String line; prompt.isShowing() && (line = in.readLine()) != null; ) {
            if (line.trim().equalsIgnoreCase("cancel")) {
                prompt.findViewById(R.id.Poppup_Enter_Text_Button_Cancel).performClick();
            } else {
                ((EditText) prompt.findViewById(R.id.Poppup_Enter_Text_EditText_Text)).setText(line.trim());
                prompt.findViewById(R.id.Poppup_Enter_Text_Button_Ok).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
        }
        System.out.println(activity.isFinishing() ? "The app has ended." : prompt.isShowing() ? "Stopped at the licence prompt." : "Licence accepted.");
    }

    /**
     * The phone as the app finds it: location and Bluetooth (with LE) on, BluetoothLeService
     * bindable, the external storage there, and the upload server up. A refused permission may be
     * asked for again, as after a first refusal.
     */
    public static void phone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UploadServer.start();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            // Android returns false from shouldShowRequestPermissionRationale before the first
            // request and after "don't ask again"; here it is true for every permission the app
            // requests, from the start.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), Robolectric.setupService(BluetoothLeService.class).onBind(null));
        new File(obbemex.lansarix.bluetooth.mykadreader.CConstant.STORAGE_FOLDER).mkdirs();
    }

    /** Prints what the screen shows and draws it into target/screen.png. */
    private static void show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen = dialog.getWindow().getDecorView();
        }
        System.out.println("---- screen ----");
        print(screen);
        Dialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("[alert] " + shadowOf((android.app.AlertDialog) alert).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof EditText ? "[field] " : view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
