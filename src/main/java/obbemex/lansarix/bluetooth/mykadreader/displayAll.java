/*
 * Read-only card display: fills text views from string extras keyed by activityInformation's
 * constants and decodes the photo extra into the image view, with window capture blocked.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the card that activityInformation hands over: its text extras and the photo bytes under
 * "byteArray" (all but the last two bytes are the image, as on activityInformation).
 */
public class displayAll extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_all);
        // FLAG_SECURE keeps the card data out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = getIntent();
        // A missing extra yields null, which leaves that field blank.
        show(R.id.display_nama, intent.getStringExtra(activityInformation.NAMA));
        show(R.id.display_ic, intent.getStringExtra(activityInformation.IC));
        show(R.id.display_gender, intent.getStringExtra(activityInformation.GENDER));
        show(R.id.display_tarikh, intent.getStringExtra(activityInformation.BIRTH));
        show(R.id.display_age, intent.getStringExtra(activityInformation.AGE));
        show(R.id.display_state, intent.getStringExtra(activityInformation.STATE));
        show(R.id.display_religion, intent.getStringExtra(activityInformation.RELIGION));
        show(R.id.display_citizen, intent.getStringExtra(activityInformation.CITIZEN));
        show(R.id.display_alamat1, intent.getStringExtra(activityInformation.ADDRESS_ONE));
        show(R.id.display_alamat2, intent.getStringExtra(activityInformation.ADDRESS_TWO));
        show(R.id.display_alamat3, intent.getStringExtra(activityInformation.ADDRESS_THREE));

        byte[] photo = intent.getByteArrayExtra("byteArray");
        // Fewer than three bytes leave the image view as laid out; a 1000-byte extra decodes its
        // first 998 bytes, and bytes that are not an image give a null bitmap.
        if (photo != null && photo.length > 2) {
            ((ImageView) findViewById(R.id.displayImage)).setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length - 2));
        }
    }

    private void show(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }
}
