/*
 * Shows the details read from an ID card through a BCRBTLib card reader, once the holder passes a
 * right- or left-finger check, and can pass the shown details on to the displayAll screen. A read
 * starts from the insert-card dialog, the retry dialog, or the floating menu's read and PDF
 * buttons. Each of these connects to the card, clears the display and runs
 * MyKadBiometricVerifyTask. That task verifies a finger, lets read_mykad fill the m_ fields on a
 * background thread and uploads them when online; showMyKADDetailToDisplay then turns them into
 * text on the UI thread. A broadcast receiver sets m_IsReaderConnected to false when the reader's
 * Bluetooth link drops or a matching USB device is detached, and the menu then refuses to read.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.lansarix.sdk.bcrbtlib.BCRBTLib;

import org.xmlpull.v1.XmlPullParser;

import java.math.BigInteger;
import java.util.Calendar;

public class activityInformation extends AppCompatActivity {

    /**
     * Extra keys under which processOpenPDF hands the displayed text to displayAll; the photo goes
     * under the literal key "byteArray" instead.
     */
    public static final String NAMA = "com.user.kad.NAMA";
    public static final String IC = "com.user.kad.IC";
    public static final String GENDER = "com.user.kad.GENDER";
    public static final String BIRTH = "com.user.kad.BIRTH";
    public static final String AGE = "com.user.kad.AGE";
    public static final String STATE = "com.user.kad.kod";
    public static final String ADDRESS_ONE = "com.user.kad.ADDRESS_ONE";
    public static final String ADDRESS_TWO = "com.user.kad.ADDRESS_TWO";
    public static final String ADDRESS_THREE = "com.user.kad.ADDRESS_THREE";
    public static final String RELIGION = "com.user.kad.RELIGION";
    public static final String CITIZEN = "com.user.kad.CITIZEN";

    private TextView m_nama;
    private TextView m_IC;
    private TextView m_jantina;
    private TextView m_tarikh;
    private TextView m_umur;
    private TextView m_negeri;
    private TextView m_agama;
    private TextView m_warga;
    private TextView m_alamat1;
    private TextView m_alamat2;
    private TextView m_alamat3;
    private ImageView m_imageView;

    /**
     * Raw values that read_mykad takes from the card. They are written on the task's background
     * thread, shown by showMyKADDetailToDisplay from onPostExecute, and mostly reset by
     * clearMyKadDetailOnDisplay.
     */
    String m_Name = "";
    String m_ICNumber = "";
    String m_Address1 = "";
    String m_Address2 = "";
    String m_Address3 = "";
    String m_State = "";
    String m_PostCode = "";

    byte[] m_Photo = null;
    String m_Religion = "";
    /**
     * -1 marks a value that could not be read: showMyKADDetailToDisplay shows UNKNOWN for a -1
     * gender or age, and a -1 place code falls to the final TIDAK DIKETAHUI branch.
     */
    Integer m_ICMiddleCode = -1;
    Integer m_GenderInt = -1;
    Integer m_Age = -1;
    String m_DOBStr = "";
    boolean m_IsReadingMyKad = false;
    boolean m_IsVerifyingFP = false;
    /**
     * Set true only after a successful verify-and-read; the PDF button uses it to open displayAll
     * directly instead of reading the card again.
     */
    boolean m_HaveMyKADData = false;


    private Dialog m_Dialog;
    private static final String TAG = "MykadActivity";
    /**
     * Reader library object taken in onCreate from the static bluetooth.m_BCRBTLib; every dialog
     * and menu read goes through it.
     */
    private BCRBTLib m_BCRBTLib;
    private Context m_This;

    /**
     * Stays null if FloatButton throws, which is why onPostExecute checks it before closing the
     * menu.
     */
    private FloatingActionMenu m_FloatingMenu = null;
    /**
     * Set true at start and again in onCreate; only the receiver changes it afterwards, and only
     * to false, so once the reader drops the read and PDF buttons show a message instead of
     * reading.
     */
    private Boolean m_IsReaderConnected = true;
    BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        // FLAG_SECURE keeps the window's content, which holds personal card data, out of
        // screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        m_This = this;

        FloatButton();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The dialog and menu listeners call this object without a null check, so it has to be
        // non-null by the time any of them is clicked.
        m_BCRBTLib = bluetooth.m_BCRBTLib;

        m_nama = findViewById(R.id.nama);
        m_IC = findViewById(R.id.ic);
        m_jantina = findViewById(R.id.gender);
        m_tarikh = findViewById(R.id.tarikh);
        m_umur = findViewById(R.id.age);
        m_negeri = findViewById(R.id.state);
        m_agama = findViewById(R.id.religion);
        m_warga = findViewById(R.id.citizen);
        m_alamat1 = findViewById(R.id.alamat1);
        m_alamat2 = findViewById(R.id.alamat2);
        m_alamat3 = findViewById(R.id.alamat3);
        m_imageView = findViewById(R.id.image);

        // One filter covers both link types, so a Bluetooth drop and a USB detach reach the same
        // receiver; it is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.registerReceiver(m_BroadcastReaderConnectionReceiver, filter);
        m_IsReaderConnected = true;

        // In normal mode the insert-card dialog starts the first read; in dev mode sample text
        // goes straight into the views, and the PDF button then forwards it without any read.
        if (!activate.IS_DEV) {
            showInsertMyKADDialog();
        } else {
            m_tarikh.setText("31-07-1986");
            m_nama.setText("Lim Kah Wei");
            m_IC.setText("123456-12-1234");
            m_jantina.setText("Male");
            m_alamat1.setText("Address 1");
            m_alamat2.setText("123456");
            m_alamat3.setText("Klang");
            m_agama.setText("Buddish");
            m_warga.setText("Malaysian");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The disconnect, close and the pauses between them run in this order. Any exception is
        // swallowed so that the receiver is unregistered and super.onDestroy is reached, even if
        // the service is already gone.
        try {
            bluetooth.m_BluetoothLeService.disconnect();
            Thread.sleep(500);
            bluetooth.m_BluetoothLeService.close();
            Thread.sleep(500);
            bluetooth.m_IsReaderConnected = false;
            bluetooth.m_IsConfiguredBLE = false;
        } catch (Exception e) {
        }
        unregisterReceiver(m_BroadcastReaderConnectionReceiver);
        super.onDestroy();

    }

    /**
     * Reads the details back from the views rather than from the m_ fields, so displayAll gets
     * exactly what is on screen, dev sample text included; only the photo comes from m_Photo,
     * which may be null.
     */
    private void processOpenPDF() {
        String name = m_nama.getText().toString();
        String ic = m_IC.getText().toString();
        String gender = m_jantina.getText().toString();
        String birth = m_tarikh.getText().toString();
        String age = m_umur.getText().toString();
        String state = m_negeri.getText().toString();
        String address_1 = m_alamat1.getText().toString();
        String address_2 = m_alamat2.getText().toString();
        String address_3 = m_alamat3.getText().toString();
        String religion = m_agama.getText().toString();
        String citizen = m_warga.getText().toString();
        Intent intent = new Intent(this, displayAll.class);
        intent.putExtra("byteArray", m_Photo);
        intent.putExtra(NAMA, name);
        intent.putExtra(GENDER, gender);
        intent.putExtra(STATE, state);
        intent.putExtra(ADDRESS_ONE, address_1);
        intent.putExtra(ADDRESS_TWO, address_2);
        intent.putExtra(ADDRESS_THREE, address_3);
        intent.putExtra(IC, ic);
        intent.putExtra(AGE, age);
        intent.putExtra(BIRTH, birth);
        intent.putExtra(RELIGION, religion);
        intent.putExtra(CITIZEN, citizen);
        startActivity(intent);

    }

    private String clearMyKadDetailOnDisplay() {
        // Runs before each new read, so the previous holder's details leave the screen while the
        // new read is in progress; m_HaveMyKADData going false makes the PDF button read again.
        m_HaveMyKADData = false;
        m_nama.setText("");
        m_IC.setText("");
        m_jantina.setText("");
        m_tarikh.setText("");
        m_alamat1.setText("");
        m_alamat2.setText("");
        m_alamat3.setText("");
        m_umur.setText("");
        m_negeri.setText("");
        m_agama.setText("");
        m_warga.setText("");
        m_imageView.setImageBitmap(null);

        m_Name = "";
        m_ICNumber = "";
        m_Address1 = "";
        m_Address2 = "";
        m_Address3 = "";
        m_DOBStr = "";
        m_ICMiddleCode = -1;
        m_GenderInt = -1;
        m_Age = -1;
        m_State = "";
        m_Religion = "";

        return null;
    }

    /**
     * Turns the raw fields into display text; it is called on the UI thread from onPostExecute
     * only after a successful read.
     */
    private void showMyKADDetailToDisplay() {
        m_IC.setText(m_ICNumber);
        m_nama.setText(removeSpace(m_Name));

        // The place code, parsed in read_mykad from IC characters 6 and 7, picks a state name:
        // characters "10" give SELANGOR. Any code not listed, including -1 from a failed parse,
        // falls through to the last branch.
        if (m_ICMiddleCode == 1 || m_ICMiddleCode == 21 || m_ICMiddleCode == 22 || m_ICMiddleCode == 23 || m_ICMiddleCode == 24) {
            m_negeri.setText("JOHOR");
        } else if (m_ICMiddleCode == 2 || m_ICMiddleCode == 25 || m_ICMiddleCode == 26 || m_ICMiddleCode == 27) {
            m_negeri.setText("KEDAH");
        } else if (m_ICMiddleCode == 3 || m_ICMiddleCode == 28 || m_ICMiddleCode == 29) {
            m_negeri.setText("KELANTAN");
        } else if (m_ICMiddleCode == 4 || m_ICMiddleCode == 30) {
            m_negeri.setText("MELAKA");
        } else if (m_ICMiddleCode == 5 || m_ICMiddleCode == 31 || m_ICMiddleCode == 59) {
            m_negeri.setText("NEGERI SEMBILAN");
        } else if (m_ICMiddleCode == 6 || m_ICMiddleCode == 32 || m_ICMiddleCode == 33) {
            m_negeri.setText("PAHANG");
        } else if (m_ICMiddleCode == 7 || m_ICMiddleCode == 34 || m_ICMiddleCode == 35) {
            m_negeri.setText("PULAU PINANG");
        } else if (m_ICMiddleCode == 8 || m_ICMiddleCode == 36 || m_ICMiddleCode == 37 || m_ICMiddleCode == 38 || m_ICMiddleCode == 39) {
            m_negeri.setText("PERAK");
        } else if (m_ICMiddleCode == 9 || m_ICMiddleCode == 40) {
            m_negeri.setText("PERLIS");
        } else if (m_ICMiddleCode == 10 || m_ICMiddleCode == 41 || m_ICMiddleCode == 42 || m_ICMiddleCode == 43 || m_ICMiddleCode == 44) {
            m_negeri.setText("SELANGOR");
        } else if (m_ICMiddleCode == 11 || m_ICMiddleCode == 45 || m_ICMiddleCode == 46) {
            m_negeri.setText("TERENGGANU");
        } else if (m_ICMiddleCode == 12 || m_ICMiddleCode == 47 || m_ICMiddleCode == 48 || m_ICMiddleCode == 49) {
            m_negeri.setText("SABAH");
        } else if (m_ICMiddleCode == 13 || m_ICMiddleCode == 50 || m_ICMiddleCode == 51 || m_ICMiddleCode == 52 || m_ICMiddleCode == 53) {
            m_negeri.setText("SARAWAK");
        } else if (m_ICMiddleCode == 14 || m_ICMiddleCode == 54 || m_ICMiddleCode == 55 || m_ICMiddleCode == 56 || m_ICMiddleCode == 57) {
            m_negeri.setText("WILAYAH PERSEKUTUAN KUALA LUMPUR");
        } else if (m_ICMiddleCode == 15 || m_ICMiddleCode == 58) {
            m_negeri.setText("WILAYAH PERSEKUTUAN LABUAN");
        } else if (m_ICMiddleCode == 16) {
            m_negeri.setText("WILAYAH PERSEKUTUAN PUTRAJAYA");
        } else if (m_ICMiddleCode == 82) {
            m_negeri.setText("NEGERI TIDAK DIKETAHUI");
        } else if (m_ICMiddleCode == 88) {
            m_negeri.setText("POLIS");
        } else if (m_ICMiddleCode == 99) {
            m_negeri.setText("TENTERA");
        } else {
            m_negeri.setText("TIDAK DIKETAHUI");
        }

        // The last IC digit decides gender: odd shows MALE and even shows FEMALE, so an IC ending
        // in 7 shows MALE.
        if (m_GenderInt == -1) {
            m_jantina.setText("UNKNOWN");
        } else if (m_GenderInt % 2 == 0) {
            m_jantina.setText("FEMALE");
        } else {
            m_jantina.setText("MALE");
        }

        m_tarikh.setText(m_DOBStr);

        if (m_Age == -1) {
            m_umur.setText("UNKNOWN");
        } else {
            m_umur.setText(String.valueOf(m_Age));
        }

        m_agama.setText(m_Religion);

        m_warga.setText("WARGANEGARA");

        //Foto
        if (m_Photo != null && m_Photo.length > 0) {
            // The last two bytes of the photo field are left out of the decode. The bitmap is
            // scaled to the image view's measured size, so the view has to be laid out by the time
            // this runs.
            Bitmap bitmap = BitmapFactory.decodeByteArray(m_Photo, 0, m_Photo.length - 2);
            bitmap = Bitmap.createScaledBitmap(bitmap, m_imageView.getMeasuredWidth(), m_imageView.getMeasuredHeight(), false);
            m_imageView.setImageBitmap(bitmap);
        }

        m_alamat1.setText(removeSpace(m_Address1));
        // The second address line is the postcode, a space, then the city, e.g. "04100" and "CITY"
        // give "04100 CITY".
        m_alamat2.setText(m_PostCode + " " + m_Address2);
        m_alamat3.setText(m_Address3);
    }

    /**
     * Fills the m_ fields from the card, with one try block per field, so a missing or short field
     * leaves only that value at its fallback. It always returns 0 and runs on the task's
     * background thread after a finger check passes.
     */
    public int read_mykad() {
        //ic - max 12 bytes
        try {
            // Takes the first 12 characters of the IC field. A shorter value throws, and the IC then
            // becomes an empty string.
            m_ICNumber = new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IC)).substring(0, 12);
        } catch (Exception e) {
            m_ICNumber = "";
        }
        try {
            //nama
            byte[] _byte = null;
            try {
                _byte = m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_GMPC_NAME);
                // Drops the last two bytes of the name field. A field of three bytes or fewer
                // gives an empty name, and a failed read gives a single space.
                if (_byte.length > 3) {
                    byte[] _Data = new byte[_byte.length - 2];
                    System.arraycopy(_byte, 0, _Data, 0, _Data.length);
                    m_Name = new String(_Data);
                } else {
                    m_Name = "";
                }
            } catch (Exception e) {
                m_Name = " ";
            }

            //setState
            try {
                // IC characters 6 and 7 form the place code. If they do not parse, m_State becomes
                // empty but m_ICMiddleCode keeps its earlier value, which
                // clearMyKadDetailOnDisplay has set to -1.
                m_State = new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IC)).substring(6, 8);
                m_ICMiddleCode = Integer.parseInt(m_State);
            } catch (Exception e) {
                m_State = "";
            }

            //GenderInt
            try {
                // The twelfth IC character, at index 11, is the digit that
                // showMyKADDetailToDisplay uses for gender.
                String _genderDigit = new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IC)).substring(11, 12);
                m_GenderInt = Integer.parseInt(_genderDigit);
            } catch (Exception e) {
                m_GenderInt = -1;
            }

            //DOB
            try {
                // The IC begins with YYMMDD, which is rearranged to DD.MM.YY, so an IC beginning
                // 900115 gives 15.01.90.
                m_DOBStr = new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IC)).substring(4, 6) + "." +
                        new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IC)).substring(2, 4) + "." +
                        new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IC)).substring(0, 2);
            } catch (Exception e) {
                m_DOBStr = "";
            }

            //Get Age
            try {
                // The two-digit year is read as 19yy unless it is below the current year minus
                // 2000, in which case it is read as 20yy. With yy 05 and a current year of 2030, 5
                // < 30 gives an age of 25; yy 90 fails the test and gives 2030 - 1990 = 40.
                int birthYear = Integer.parseInt(new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IC)).substring(0, 2));
                int _age = 0;
                int century = 1900;
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                _age = currentYear - (birthYear + century);
                if (birthYear < (currentYear - 2000)) {
                    birthYear = birthYear + 2000;
                    _age = currentYear - birthYear;
                }
                m_Age = _age;
            } catch (Exception e) {
                m_Age = -1;
            }

            //religion
            try {
                // Field index 13 is read as text and cut to 10 characters; a shorter value throws
                // and leaves the religion empty.
                m_Religion = new String(m_BCRBTLib.BCRBT_MYKAD_GetField(13));
                m_Religion = m_Religion.substring(0, 10);
            } catch (Exception e) {
                m_Religion = "";
            }

            //setImage
            try {
                // Kept as raw bytes: showMyKADDetailToDisplay decodes it, the upload
                // Base64-encodes it and processOpenPDF forwards it unchanged.
                m_Photo = m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_IMAGE);
            } catch (Exception e) {
                m_Photo = null;
            }

            //setAddress2
            try {
                byte[] _postcode = m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_POSTCODE);
                if (_postcode.length > 0) {
                    m_Address2 = toHex(_postcode, _postcode.length).substring(0, 5);
                }

            } catch (Exception e) {
                m_Address2 = "";
            }
            // Address line 1 joins fixed-width slices of the three address fields, 24 then 26 then 26
            // characters. If a part is too short its slice is skipped, and the parts already
            // joined are kept.
            try {
                //setAddress1
                m_Address1 = new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_ADDRESS1)).substring(0, 24);
            } catch (Exception e) {
                m_Address1 = "";
            }

            try {
                m_Address1 = m_Address1 + new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_ADDRESS2)).substring(0, 26);
            } catch (Exception e) {

            }
            try {
                m_Address1 = m_Address1 + new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_ADDRESS3)).substring(0, 26);
            } catch (Exception e) {

            }

            try {
                // The postcode bytes become hex and the first five digits are kept, e.g. bytes 04
                // 10 00 give "041000" and then "04100". Fewer than three bytes cannot give five
                // digits, so the substring throws and m_PostCode keeps its previous value.
                byte[] _postcode = m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_POSTCODE);
                if (_postcode.length > 0) {
                    m_PostCode = toHex(_postcode, _postcode.length).substring(0, 5);
                }
            } catch (Exception e) {

            }

            try {
                // City is cut to 20 characters and the state field to 30; a shorter field throws
                // and leaves that line empty.
                m_Address2 = new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_CITY)).substring(0, 20);
            } catch (Exception e) {
                m_Address2 = "";
            }

            try {
                m_Address3 = new String(m_BCRBTLib.BCRBT_MYKAD_GetField(BCRBTLib.INFO_MYKAD_JPN_FIELD_STATE)).substring(0, 30);
            } catch (Exception e) {
                m_Address3 = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Treats the first size bytes as one unsigned number and prints it as upper-case hex,
     * zero-padded to two digits per byte, so a leading zero byte is kept: {0x00, 0x4A} gives
     * "004A". A size of zero or less gives "", and a size above bytes.length makes the copy throw.
     */
    public String toHex(byte bytes[], int size) {
        if (size > 0) {
            byte[] temp = new byte[size];
            System.arraycopy(bytes, 0, temp, 0, temp.length);
            BigInteger b = new BigInteger(1, temp);
            return String.format("%0" + (temp.length << 1) + "X", b);
        } else {
            return "";
        }
    }

    /**
     * Trims both ends and collapses each run of spaces to one, and null is returned as null. For
     * "A   B", one pass turns the three spaces into two and a second pass turns them into one,
     * giving "A B"; the > 0 test is enough because after trim no space sits at index 0.
     */
    public String removeSpace(String source) {
        String target = null;
        if (source == null)
            return null;
        else {
            target = source.trim(); //lets strip off the whitespace
            while (target.lastIndexOf("  ") > 0) {
                target = target.replaceAll("  ", " ");
            }
        }
        return target;
    }

    /**
     * _IsOpenPDF is carried through the task, so onPostExecute opens displayAll after a successful
     * read started from the PDF button.
     */
    private void processReadMyKADData(Boolean _IsOpenPDF) {
        clearMyKadDetailOnDisplay();
        new MyKadBiometricVerifyTask(m_This, _IsOpenPDF).execute();
    }

    /**
     * Replaces any open dialog, so only one of this activity's dialogs shows at a time. On OK, a
     * successful connect starts a read and closes the dialog; a failed connect leaves it open for
     * another try, with a toast only when the disconnect call returns true.
     */
    public void showInsertMyKADDialog() {
        if (this.m_Dialog != null)
            this.m_Dialog.dismiss();
        this.m_Dialog = new Dialog(m_This);
        this.m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.m_Dialog.setContentView(R.layout.dialog_satu);
        Button btnOK = this.m_Dialog.findViewById(R.id.btn_ok_dialogue);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connect to MyKAD
                if (m_BCRBTLib.BCRBT_MYKAD_Connect()) {

                    processReadMyKADData(false);
                    m_Dialog.dismiss();

                } else {
                    boolean _IsDisconnected = m_BCRBTLib.BCRBT_MYKAD_Disconnect();
                    if (_IsDisconnected) {
                        Toast.makeText(m_This, "No MyKAD Detected", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
        this.m_Dialog.show();
    }

    public void showVerifyFingerprintFailed() {
        // Shown after both fingers fail. It clears the screen and offers the same connect-and-read
        // retry as the insert dialog, but it can also be dismissed with Back.
        clearMyKadDetailOnDisplay();
        if (this.m_Dialog != null)
            this.m_Dialog.dismiss();
        this.m_Dialog = new Dialog(m_This);
        this.m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.m_Dialog.setContentView(R.layout.dialog_tiga);
        this.m_Dialog.setCancelable(true);
        Button btnOK = this.m_Dialog.findViewById(R.id.btn_ok_dialogue);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connect to MyKAD
                if (m_BCRBTLib.BCRBT_MYKAD_Connect()) {
                    processReadMyKADData(false);
                    m_Dialog.dismiss();
                } else {
                    boolean _IsDisconnected = m_BCRBTLib.BCRBT_MYKAD_Disconnect();
                    if (_IsDisconnected) {
                        Toast.makeText(m_This, "No MyKAD Detected", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        this.m_Dialog.show();
    }

    /**
     * A Bluetooth ACL disconnect of the reader (the address saved at its connection) marks the
     * reader as disconnected; another device's does not. A USB detach does so only when the
     * device's vendor and product ids match a usb-device entry in R.xml.device_filter.
     */
    private final BroadcastReceiver m_BroadcastReaderConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A disconnect event with no device extra is also taken as the reader's.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)
                    && (btDevice == null || btDevice.getAddress().equalsIgnoreCase(CDBUtil.getReaderAddress()))) {
                Log.d(TAG, "ACTION_ACL_CONNECTED is false");
                Toast.makeText(m_This, "Bluetooth MyKAD Reader Disconnected", Toast.LENGTH_SHORT).show();
                m_IsReaderConnected = false;
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equalsIgnoreCase(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                //USB Device Detail
                String devVendorID = Integer.toString(device.getVendorId());
                String devProductID = Integer.toString(device.getProductId());
                XmlResourceParser parser = m_This.getResources().getXml(R.xml.device_filter);
                Boolean isReaderConnected = false;

                try {
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // Only a usb-device start tag is checked, because the end tag carries the
                        // same name. An entry lacking either attribute makes trim throw, and the
                        // catch then ends the scan with no match.
                        if ("usb-device".equals(parser.getName())) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (devVendorID.trim().equalsIgnoreCase(parser.getAttributeValue(null, "vendor-id").trim()) &&
                                        devProductID.trim().equalsIgnoreCase(parser.getAttributeValue(null, "product-id").trim())) {
                                    isReaderConnected = true;
                                    break;
                                }
                            }
                        }
                        eventType = parser.next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The parser is closed whether the scan found a match, reached the end or
                    // threw.
                    parser.close();
                }

                if (isReaderConnected) {
                    Toast.makeText(m_This, "USB MyKAD Reader disconnected", Toast.LENGTH_SHORT).show();
                    m_IsReaderConnected = false;
                }
            }
        }
    };

    /**
     * Runs the finger check and card read off the UI thread behind a spinner that cannot be
     * cancelled. onPreExecute sets the busy flags and shows the spinner, doInBackground verifies
     * and reads, onProgressUpdate retitles the spinner once a finger passes, and onPostExecute
     * shows the result or the failure dialog.
     */
    class MyKadBiometricVerifyTask extends AsyncTask<Object, Integer, Boolean> {
        private ProgressDialog m_Progress;
        private Context m_Context;
        private Boolean m_IsOpenPDF = false;

        MyKadBiometricVerifyTask(Context p_context, Boolean _IsOpenPDF) {
            m_Context = p_context;
            m_IsOpenPDF = _IsOpenPDF;
        }

        @Override
        protected void onPreExecute() {
            m_IsVerifyingFP = true;
            m_IsReadingMyKad = true;
            m_Progress = new ProgressDialog(m_Context);
            m_Progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_Progress.setTitle("Verify Fingerprint");
            m_Progress.setMessage("Place your THUMB on the device when light glows and Please wait...");
            m_Progress.setCancelable(false);
            m_Progress.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            System.out.println("XXXXXXXXXXXXXXXX Start Verify Finger.....");
            // The left finger is tried only when the right one fails; either success then reads,
            // uploads and returns true.
            if (m_BCRBTLib.BCRBT_MYKAD_VerifyRightFinger()) {
                System.out.println("XXXXXXXXXXXXXXXX Verify Right Finger Successful.");
                // Switches the spinner text to the reading stage on the UI thread before the card
                // read starts.
                publishProgress(1);
                //Biometrics Verified! Read MyKad.
                read_mykad();
                //upload
                if (CUtil.isInternetConnection(m_This)) {
                    String _Picture = "";
                    if (m_Photo != null && m_Photo.length > 0) {
                        _Picture = CBase64.encode(m_Photo);
                    }
                    CServerUtil.uploadMyKad(CUtil.getMacAddress(m_This),
                            m_Name, m_ICNumber, m_Address1, m_Address2, m_Address3, m_State, m_PostCode,
                            m_Religion, m_GenderInt.toString(), m_DOBStr, _Picture);
                }
                return true;

            } else if (m_BCRBTLib.BCRBT_MYKAD_VerifyLeftFinger()) {
                System.out.println("XXXXXXXXXXXXXXXX Verify Right Finger Failed.");
                System.out.println("XXXXXXXXXXXXXXXX Verify Left Finger Successful.");
                publishProgress(1);
                //Biometrics Verified!
                read_mykad();
                //upload
                if (CUtil.isInternetConnection(m_This)) {
                    String _Picture = "";
                    if (m_Photo != null && m_Photo.length > 0) {
                        _Picture = CBase64.encode(m_Photo);
                    }
                    CServerUtil.uploadMyKad(CUtil.getMacAddress(m_This),
                            m_Name, m_ICNumber, m_Address1, m_Address2, m_Address3, m_State, m_PostCode,
                            m_Religion, m_GenderInt.toString(), m_DOBStr, _Picture);
                }
                return true;


            } else {
                System.out.println("XXXXXXXXXXXXXXXX Verify BOTH Finger Failed.");
                // false makes onPostExecute show the retry dialog instead of the details.
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // A missing progress value leaves status at 0, so the spinner text stays as it was.
            Integer status = 0;
            try {
                status = progress[0];
            } catch (Exception e) {
            }

            if (status == 1) {
                m_Progress.setTitle("Reading MyKad");
                m_Progress.setMessage("Please DO NOT remove MyKad...");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner and the menu are closed first in both outcomes, and the busy flags are
            // cleared last.
            m_Progress.dismiss();
            if (m_FloatingMenu != null) {
                m_FloatingMenu.close(true);
            }

            if (result) {
                m_HaveMyKADData = true;
                showMyKADDetailToDisplay();

                // Only the PDF button passes true, so only a read started there opens displayAll
                // straight after it.
                if (m_IsOpenPDF)
                    processOpenPDF();
            }
            else {
                showVerifyFingerprintFailed();
            }

            m_IsReadingMyKad = false;
            m_IsVerifyingFP = false;
        }
    }

    /**
     * Builds the floating settings button with three sub-buttons laid on an arc from -40 to -140
     * degrees: exit, open PDF and read card. Any exception is printed, and the activity then has
     * no menu.
     */
    private void FloatButton() {
        try {
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_settings));
            icon.setMaxHeight(50);

            FloatingActionButton actionButton = new FloatingActionButton.Builder(this)
                    .setContentView(icon)
                    .setPosition(5)
                    .setBackgroundDrawable(R.drawable.float_button)
                    .build();

            SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout item1 = (RelativeLayout) inflater.inflate(R.layout.exit_button, null);
            RelativeLayout item2 = (RelativeLayout) inflater.inflate(R.layout.pdf_button, null);
            RelativeLayout item3 = (RelativeLayout) inflater.inflate(R.layout.read_button, null);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);

            SubActionButton button1 = itemBuilder.setContentView(item1, params).build();
            SubActionButton button2 = itemBuilder.setContentView(item2, params).build();
            SubActionButton button3 = itemBuilder.setContentView(item3, params).build();

            m_FloatingMenu = new FloatingActionMenu.Builder(this)
                    .setStartAngle(-40)
                    .setEndAngle(-140)
                    .addSubActionView(itemBuilder.setContentView(button1).build())
                    .addSubActionView(itemBuilder.setContentView(button2).build())
                    .addSubActionView(itemBuilder.setContentView(button3).build())
                    .attachTo(actionButton)
                    .build();

            // Exit only finishes this activity; the reader link is closed in onDestroy.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.P)
                public void onClick(View view) {
                    finish();
                }
            });

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dev mode skips the reader and forwards the sample text. Otherwise a
                    // connected reader with no data yet reads first and opens displayAll after a
                    // successful read, while data already read is forwarded straight away.
                    if (activate.IS_DEV) {
                        processOpenPDF();
                    } else {
                        if (m_IsReaderConnected) {
                            if (m_HaveMyKADData == false) {
                                if (m_BCRBTLib.BCRBT_MYKAD_Connect()) {
                                    processReadMyKADData(true);
                                } else {
                                    showMessage("No MyKAD detected");
                                }
                            } else {
                                processOpenPDF();
                            }
                        } else {
                            showMessage("MyKAD reader disconnected");
                        }
                    }
                }
            });

            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads again even when data is already shown. The message after a failed
                    // connect appears only when the disconnect call returns true.
                    if (m_IsReaderConnected) {
                        clearMyKadDetailOnDisplay();
                        // Connect to MyKAD
                        if (m_BCRBTLib.BCRBT_MYKAD_Connect()) {
                            processReadMyKADData(false);
                        } else {
                            boolean _IsDisconnected = m_BCRBTLib.BCRBT_MYKAD_Disconnect();
                            if (_IsDisconnected) {
                                showMessage("No MyKAD detected");
                            }
                        }
                    } else {
                        showMessage("MyKAD reader disconnected");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a plain alert that holds only the message and has no buttons.
     */
    public void showMessage(String message) {
        AlertDialog ad = new AlertDialog.Builder(m_This).create();
        ad.setMessage(message);
        ad.show();
    }
}
