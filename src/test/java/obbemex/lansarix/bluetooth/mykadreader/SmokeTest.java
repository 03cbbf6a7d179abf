package obbemex.lansarix.bluetooth.mykadreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.BcrReader;
import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void usbRead() throws Exception {
        UploadServer.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BcrReader reader = new BcrReader(new File(BcrReader.sampleDir(), "card.properties"));
        reader.attachUsb(app);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new android.content.ComponentName(app, com.lansarix.sdk.bcrbtlib.BluetoothLeService.class),
            Robolectric.setupService(com.lansarix.sdk.bcrbtlib.BluetoothLeService.class).onBind(null));
        ActivityController<bluetooth> c = Robolectric.buildActivity(bluetooth.class).setup();
        bluetooth a = c.get();
        System.out.println("perm " + shadowOf(a).getLastRequestedPermission());
        a.onRequestPermissionsResult(10, new String[4], new int[4]);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + ((TextView) d.findViewById(R.id.Poppup_Enter_Text_TextView_Title)).getText());
        d.dismiss();
        a.checkLocation();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("next " + next);
        ActivityController<activityInformation> ic = Robolectric.buildActivity(activityInformation.class, next).setup();
        activityInformation info = ic.get();
        Dialog insert = ShadowDialog.getLatestDialog();
        insert.findViewById(R.id.btn_ok_dialogue).performClick();
        for (int i = 0; i < 100 && ((TextView) info.findViewById(R.id.nama)).getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int id : new int[]{R.id.nama, R.id.ic, R.id.gender, R.id.tarikh, R.id.age, R.id.state, R.id.religion, R.id.citizen, R.id.alamat1, R.id.alamat2, R.id.alamat3})
            System.out.println("view " + ((TextView) info.findViewById(id)).getText());
        System.out.println("uploads " + UploadServer.uploads.size());
    }
}
