/*
 * Gets the app connected to a card reader over Bluetooth Low Energy or USB serial, then opens
 * activityInformation once a connection exists. Startup runs as a chain: onCreate →
 * checkPermissions → onRequestPermissionsResult → processOnResumeCheckLicense → checkLocation →
 * permissionOK. permissionOK builds the screen, binds BluetoothLeService and tries USB first. When
 * the service binds, it auto-reconnects to the stored address; otherwise the user scans for 5
 * seconds and picks a device. Broadcast receivers set the static flags m_IsReaderConnected and
 * m_IsWaitingBLEBroadcast, and a countdown timer polls them to decide the outcome. The static
 * fields are public so other classes can reach the shared reader state.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.lansarix.sdk.bcrbtlib.BCRBTLib;
import com.lansarix.sdk.bcrbtlib.BluetoothLeService;
import com.lansarix.sdk.bcrbtlib.driver.UsbSerialDriver;
import com.lansarix.sdk.bcrbtlib.driver.UsbSerialPort;
import com.lansarix.sdk.bcrbtlib.driver.UsbSerialProber;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the device list's item-click listener and the Bluetooth switch's change listener;
 * both are attached in permissionOK.
 */
public class bluetooth extends AppCompatActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    private final static String TAG = "BluetoothActivity";
    /**
     * Set in permissionOK and set again in scan_ble_device; stays null on hardware without an
     * adapter, which onCheckedChanged and scan check before use.
     */
    BluetoothAdapter m_BluetoothAdapter;
    ListView m_ListViewDevices;
    private CDBManager m_DBManager;

    /**
     * Address of the reader being connected. Connect attempts overwrite it, and bleConnectresult
     * persists it with CDBUtil.setReaderAddress only after a successful connection.
     */
    private static String m_DeviceAddress;

    /**
     * Created lazily by scanLeDevice or btDelayCheckConnect and then reused; it runs the delayed
     * stop of the 5-second scan.
     */
    private Handler m_Handler;
    /**
     * Holds the scanned devices in arrival order. That order matches m_BluetoothDeviceList, so a
     * list position clicked in the view picks the same device here.
     */
    public LeDeviceListAdapter m_LeDeviceListAdapter;
    public DeviceListAdapter m_DeviceListAdapter;

    /**
     * The three request codes are routed by onActivityResult; the permission request uses the
     * separate code 10.
     */
    private static final int REQUEST_ENABLED = 1;
    private static final int REQUEST_START_INFORMATION = 2;
    private static final int ACTIVITY_ENABLE_LOCATION = 3;
    /**
     * Set to true once BluetoothLeService.connect accepts a request.
     * m_BroadcastReaderConnectionReceiver clears it on the reader's ACL connect or disconnect, and
     * the timer's onTick watches for that change.
     */
    private Boolean m_IsWaitingBLEBroadcast;
    private CountDownTimer m_TimerWaitBLEConnectResult;

    private Switch sw;

    private ArrayList<BluetoothDevice> m_BluetoothDeviceList = new ArrayList<BluetoothDevice>();
    /**
     * One inner list per GATT service, in the order getSupportedGattServices returned them;
     * displayGattServices rebuilds it after each discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> m_GattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Becomes true on an ACL connect or a successful USB connect. Becomes false on an ACL
     * disconnect, on detach of a USB device listed in device_filter, and on teardown.
     */
    public static Boolean m_IsReaderConnected = false;
    public static BluetoothLeService m_BluetoothLeService;
    /**
     * Makes enable_ble run only once until onDestroy or the exit dialog resets it, even if service
     * discovery is broadcast again.
     */
    public static boolean m_IsConfiguredBLE;

    private Context m_This;

    //The ble reader share m_BCRBTLib to other activity
    public static BCRBTLib m_BCRBTLib;

    private RelativeLayout m_LoadingLayout;
    private Button m_ButtonScan;
    private ProgressDialog m_Progress;
    private UsbManager m_USBManager;
    /**
     * First serial port found by getUSBList; connectReaderUSB opens it.
     */
    private static UsbSerialPort m_USBSerialPort = null;

    /**
     * Shows a dialog whose OK button only closes it.
     */
    protected void alert(String pTitle, String pMsg) {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(pTitle);
        alertDialog.setMessage(pMsg);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.show();
    }

    /**
     * Registered on every onResume and unregistered only in onDestroy or the exit dialog, so it
     * keeps receiving while another activity is in front.
     */
    private final BroadcastReceiver m_GattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                final String action = intent.getAction();

                System.out.println("XXXXXXXXXXXXXX Bluetooth Gatt Action = " + action);

                if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                    System.out.println("XXXXXXXXXXXXXX Bluetooth ACTION_GATT_SERVICES_DISCOVERED...");

                    // Refreshes m_GattCharacteristics from the service before picking
                    // characteristics by position.
                    displayGattServices(m_BluetoothLeService.getSupportedGattServices());

                    if (m_GattCharacteristics != null) {

                        // Takes the third service's second characteristic. If discovery returned
                        // fewer services or characteristics, get throws and the outer catch ends
                        // the handler silently, leaving the reader unconfigured.
                        BluetoothGattCharacteristic txCharacteristic = m_GattCharacteristics.get(2).get(1);

                        // Equality, not a mask test: the properties must be exactly WRITE (0x08)
                        // plus WRITE_NO_RESPONSE (0x04), i.e. 0x0C. A characteristic that also has
                        // NOTIFY (0x10) gives 0x1C and is skipped.
                        if (txCharacteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {

                            if (!m_IsConfiguredBLE) {

                                // Hands BCRBTLib the service, its GATT handle, characteristic 1
                                // and characteristic 0 of the third service, in that argument
                                // order.
                                m_BCRBTLib.enable_ble(
                                        m_BluetoothLeService,
                                        m_BluetoothLeService.get_BluetoothGatt(),
                                        m_GattCharacteristics.get(2).get(1),
                                        m_GattCharacteristics.get(2).get(0)
                                );

                                System.out.println("XXXXXXXXXX Configured BLE...");
                                m_IsConfiguredBLE = true;
                            }
                        }
                    }
                }

            } catch (Exception ignore) { }
        }
    };

    /**
     * Replaces the whole list on each call so indices always reflect the latest discovery. A null
     * argument returns early and keeps the previous list.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        if (gattServices == null) {
            return;
        }

        try {

            m_GattCharacteristics = new ArrayList<>();

            for (BluetoothGattService gattService : gattServices) {

                //=====================================
                //               CHARACTERISTICS      |
                //=====================================
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                // Copies the characteristics into a new ArrayList so the stored list has the
                // concrete type m_GattCharacteristics needs.
                ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>(gattCharacteristics);
                m_GattCharacteristics.add(charas);
            }

        } catch (Exception ignore) { }
    }

    /**
     * Keeps the switch in step with the adapter's on/off state. It is registered in onResume and
     * unregistered in onPause.
     */
    private final BroadcastReceiver m_BroadcastBTState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                final String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "m_BroadcastBTState : onReceive: STATE OFF");

                            if (sw != null) {
                                // setChecked runs onCheckedChanged whenever the checked state
                                // actually changes, because permissionOK attached that listener.
                                sw.setChecked(false);
                            }

                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "m_BroadcastBTState : STATE TURNING OFF");
                            break;

                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "m_BroadcastBTState : STATE ON");

                            if (sw != null) {

                                // Checking the switch here also goes through onCheckedChanged,
                                // which issues an ACTION_REQUEST_ENABLE intent.
                                sw.setChecked(true);
                            }

                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG, "m_BroadcastBTState : STATE TURNING ON");
                            break;
                    }
                }

            } catch (Exception ignored) { }
        }
    };

    /**
     * Registered in permissionOK and again in onActivityResult after returning from the
     * information screen; it reports ACL and USB detach events.
     */
    private final BroadcastReceiver m_BroadcastReaderConnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            //====================================
            //             BLE Connection         |
            //====================================

            // Bluetooth events count only for the reader being connected (m_DeviceAddress): another
            // device's link or bonding (a headset, say) neither flags the reader nor ends the wait.
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (btDevice != null && !btDevice.getAddress().equalsIgnoreCase(m_DeviceAddress)) {
                return;
            }

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {

                System.out.println("XXXXXXXXXXXXXX Bluetooth ACL Connected....");
                m_IsWaitingBLEBroadcast = false;
                m_IsReaderConnected = true;

            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {

                System.out.println("XXXXXXXXXXXXXX Bluetooth ACTION_ACL_DISCONNECTED...");
                Log.d(TAG, "ACTION_ACL_CONNECTED is false");
                Toast.makeText(m_This, "MyKAD Reader Disconnected", Toast.LENGTH_SHORT).show();
                m_IsWaitingBLEBroadcast = false;
                m_IsReaderConnected = false;

            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equalsIgnoreCase(action)) {

                // The ids are compared as decimal strings, so device_filter must hold decimal
                // values. For example, vendor 4660 matches "4660" but not "0x1234".
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String vendorID = Integer.toString(device.getVendorId());
                String productID = Integer.toString(device.getProductId());

                //====================================
                //             VALIDATE USB ID        |
                //====================================
                Boolean isUSBBCR = false;
                // Walks the device_filter XML resource with a pull parser, looking for a
                // usb-device entry whose ids match the detached device.
                XmlResourceParser parser = m_This.getResources().getXml(R.xml.device_filter);

                try {
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        String tag_name = parser.getName();
                        if ("usb-device".equals(tag_name)) {
                            // Attributes are read only on the opening tag of each usb-device
                            // element, because the same name is also reported at its end tag. A
                            // missing attribute yields null, trim throws, and the catch below ends
                            // the search.
                            if (parser.getEventType() == XmlPullParser.START_TAG) {

                                String vendor = parser.getAttributeValue(null, "vendor-id");
                                String product = parser.getAttributeValue(null, "product-id");

                                if (vendorID.trim().equalsIgnoreCase(vendor.trim()) &&
                                        productID.trim().equalsIgnoreCase(product.trim())) {

                                    isUSBBCR = true;
                                    // Leaves the while loop at the first match, so later entries
                                    // are not examined.
                                    break;
                                }
                            }
                        }
                        //Get the next event.
                        eventType = parser.next();
                    }
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
                finally {
                    // Runs after both a match and a parse error, releasing the XML resource either
                    // way.
                    parser.close();
                }

                // Only detaching a listed reader clears the flag; unplugging other USB devices
                // leaves the connection state unchanged.
                if (isUSBBCR) {

                    m_IsReaderConnected = false;
                }
            }
        }
    };

    /**
     * Scan results can arrive off the main thread, so each one is posted to the UI thread before
     * it touches the adapter and the list view.
     */
    private BluetoothAdapter.LeScanCallback m_LeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String deviceName = "";

                    if (device != null && device.getName() != null) {

                        deviceName = device.getName();
                    }

                    // Case-sensitive: the name must contain both "BLE" and "BCR". For example,
                    // "BCR-BLE01" is kept, while "bcr ble" or a device with no name is ignored.
                    if (deviceName.contains("BLE") && !deviceName.trim().equalsIgnoreCase("") && deviceName.contains("BCR")) {

                        System.out.println("XXXXXXXXXX LE Scan Device Name = " + deviceName);

                        // addDevice drops repeat advertisements from a device already in the list.
                        m_LeDeviceListAdapter.addDevice(device);
                    }
                }
            });
        }
    };

    /**
     * Result of bindService; onDestroy and the exit dialog call unbindService only when it is
     * true.
     */
    public boolean m_ServiceConnectionBinded = false;

    /**
     * Set in permissionOK when the device reports FEATURE_BLUETOOTH_LE; scan refuses to start
     * while it is false.
     */
    private Boolean m_IsBTBLEAvailable = false;

    private Thread m_CheckConnectedThread = null;

    private final ServiceConnection m_ServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // Stores the service in the static field that connectBTDevice and the GATT receiver
            // use.
            m_BluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            System.out.println("XXXXXXXXXXXX : Creating m_BluetoothLeService!!!!!!!!!!");

            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (!m_BluetoothLeService.initialize(btManager)) {

                System.out.println("XXXXXXXXXXXX : Unable to initialize Bluetooth");
                finish();
            }

            BluetoothAdapter btAdapter = btManager.getAdapter();

            // With the adapter missing or off, no auto-reconnect is tried; the user must turn
            // Bluetooth on and scan.
            if (btAdapter == null || !btAdapter.isEnabled()) {
                return;
            }

            //============================================================
            //   AUTO RECONNECT
            //============================================================

            String connectedReaderAddress = CDBUtil.getReaderAddress();

            System.out.println("XXXXXXXXXXXX : Try auto connect BLE Reader... Address : " + connectedReaderAddress);

            // The stored address comes from an earlier successful bleConnectresult. A null or
            // blank value skips the reconnect attempt.
            if (connectedReaderAddress != null &&  !connectedReaderAddress.trim().equalsIgnoreCase("")) {

                m_Progress.setMessage("Please wait. Trying to auto connect to MyKAD reader ...");
                m_Progress.setCancelable(false);
                m_Progress.show();

                // A true return only means the request was accepted. The real result comes by
                // broadcast, and btDelayCheckConnect waits up to 10 seconds for it. A refused
                // request only closes the progress dialog.
                if (m_BluetoothLeService.connect(connectedReaderAddress)) {

                    m_DeviceAddress = connectedReaderAddress;
                    m_IsWaitingBLEBroadcast = true;
                    btDelayCheckConnect();
                }
                else {

                    m_Progress.dismiss();
                }
            }
            //============================================================
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            m_BluetoothLeService = null;
        }
    };

    /**
     * Creates only the progress dialog here; the layout and views are not set until permissionOK,
     * so those fields stay null until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        m_This = this;
        m_DBManager = CDBManager.getNewInstance();

        //========================================
        //  PROGRESS DIALOG PROPERTIES            |
        //========================================

        m_Progress = new ProgressDialog(m_This);
        m_Progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_Progress.setCancelable(false);

        checkPermissions();
    }

    /**
     * Request code 10 must match the check in onRequestPermissionsResult.
     */
    private void checkPermissions() {

        //build a list of authorizations required
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        List<String> mPermission = new ArrayList<>();

        for (String permission : PERMISSIONS) {

            // Both branches add the permission, so mPermission always holds all four entries and
            // requestPermissions is always called. The system answers already-granted permissions
            // without prompting.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

                mPermission.add(permission);
            }
            else
            {
                mPermission.add(permission);
            }
        }

        if (!mPermission.isEmpty()) {

            ActivityCompat.requestPermissions(this, mPermission.toArray(new String[mPermission.size()]), 10);
        }
        else {

            m_DBManager = CDBManager.getNewInstance();
            processOnResumeCheckLicense();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        try {

            System.out.println("XXXXXXXXX Requst Code (" + requestCode + ") | Result Code (" + resultCode + ")");

            // The result of the enable request needs no handling here, because m_BroadcastBTState
            // updates the switch when the adapter turns on.
            if (requestCode == REQUEST_ENABLED) { // Bluetooth enable

            }
            else if (requestCode == REQUEST_START_INFORMATION) { // START INFORMATION PAGE

                // Returning from the information screen empties the scanned list, refreshes the
                // view and re-registers the connection receiver.
                if (m_LeDeviceListAdapter != null && m_LeDeviceListAdapter.m_LeDevices != null) {

                    m_LeDeviceListAdapter.clear();
                }

                m_DeviceListAdapter.notifyDataSetChanged();

                //===========================================
                // REGISTER RECEIVER
                //===========================================

                registerReaderReceiver();
            }
            else if (requestCode == ACTIVITY_ENABLE_LOCATION) { //back from the location settings

                // After the user leaves location settings the check runs again, so the dialog
                // reappears until location is on.
                checkLocation();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only answers the request issued by checkPermissions with code 10.
        if (requestCode == 10) {

            if (grantResults.length > 0) {

                int requestResult = 0;

                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // everything was granted. For example, [0,-1,0,0] sums to -1 and the permissions
                // are requested again. A refusal the system will not ask about again (don't ask
                // again, or a permission it no longer grants) is not counted, or the request would
                // be refused at once, over and over.
                for (int i = 0; i < grantResults.length; i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        requestResult += grantResults[i];
                    }
                }
                if (requestResult != 0) {
                    checkPermissions();
                }
                else {

                    m_DBManager = CDBManager.getNewInstance();
                    processOnResumeCheckLicense();
                }
            }
        }
    }

    /**
     * Proceeds only when a stored license key exists, is non-empty and passes
     * CUtil.validateLicenseKey; otherwise it prompts for one.
     */
    private void processOnResumeCheckLicense() {

        if (CDBUtil.getDBLicenseKey() == null ||
                CDBUtil.getDBLicenseKey().equalsIgnoreCase("") || !CUtil.validateLicenseKey(m_This, CDBUtil.getDBLicenseKey())) {

            // The prompt shows the value from CUtil.getMacAddress with its colons removed; for
            // example, "AA:BB" is shown as "AABB".
            CDialogEnterText enterLicense = new CDialogEnterText(m_This, "Your Key :  " + CUtil.getMacAddress(m_This).replace(":","") + "<br></br>License Key", "",false, true);
            enterLicense.addListener(new CIDialogEnterTextListener() {

                @Override
                public void actionTextEntered(Dialog dialog, String s) {


                    // A valid key is saved and startup continues. A wrong key shows an alert while
                    // the prompt stays open for another try.
                    if(CUtil.validateLicenseKey(m_This, s)){

                        CDBUtil.setDBLicenseKey(s);

                        dialog.dismiss();

                        checkLocation();
                    }
                    else{

                        new AlertDialog.Builder(m_This).setMessage("Wrong Key").show();
                    }
                }

                @Override
                public void actionCancel() {

                    // Cancelling the license prompt closes the activity.
                    finish();
                }
            });

            enterLicense.show();
        }
        else{

            checkLocation();
        }
    }

    /**
     * The last gate before permissionOK. Android requires location to be on for BLE scans to
     * return results.
     */
    public void checkLocation() {

        if (!CUtil.isLocationEnable(m_This)) {

            showTurnOnLocation();
        }
        else{

            permissionOK();
        }
    }

    //Ask user if want to enable location for bluetooth
    public void showTurnOnLocation() {

        // The dialog cannot be cancelled. Its only button opens location settings, whose return is
        // handled under ACTIVITY_ENABLE_LOCATION.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(m_This);
        dialog.setMessage("Please turn on the location access to search the Lansarix BCR Card Reader.");
        dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent,ACTIVITY_ENABLE_LOCATION);

            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    public void showMessage(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(m_This);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets the layout, creates a fresh BCRBTLib in the shared static field, binds the BLE service
     * and then tries USB. It is reached only through checkLocation.
     */
    protected void permissionOK(){

        setContentView(R.layout.activity_bluetooth);

        // for BCR
        m_BCRBTLib = new BCRBTLib();

        sw = findViewById(R.id.bluetoothSwitch);

        m_LoadingLayout = findViewById(R.id.progressBar);
        m_ButtonScan = findViewById(R.id.sButton);
        m_ListViewDevices = findViewById(R.id.lvNewDevices);

        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (btManager != null)  {

            m_BluetoothAdapter = btManager.getAdapter();

            // Returning here leaves the list, switch and service binding unset, although the
            // layout is already shown.
            if (m_BluetoothAdapter == null)  {

                Toast.makeText(this, "error bluetooth not supported", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A missing BLE feature only records that scanning is unavailable; the service is still
        // bound.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
        }
        else {

            m_IsBTBLEAvailable = true;
        }

        // Connect to the bluetooth service
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);

        // Binding is asynchronous; m_ServiceConnection.onServiceConnected later supplies
        // m_BluetoothLeService and starts the auto-reconnect.
        m_ServiceConnectionBinded = bindService(gattServiceIntent, m_ServiceConnection, BIND_AUTO_CREATE);

        System.out.println("XXXXXXXXXXXX : m_BluetoothLeService bindService !!!!!!!!!!");

        //===========================================
        // REGISTER RECEIVER
        //===========================================
        registerReaderReceiver();

        //===========================================
        // BLUETOOTH ADAPTER COLLECT DEVICE
        //===========================================
        m_LeDeviceListAdapter = new LeDeviceListAdapter();
        // m_DeviceListAdapter is still null at this point, so clear empties the lists without
        // notifying a view.
        m_LeDeviceListAdapter.clear();

        // The view shows m_BluetoothDeviceList, which is filled only through
        // LeDeviceListAdapter.addDevice.
        m_DeviceListAdapter = new DeviceListAdapter(m_This, R.layout.list, m_BluetoothDeviceList);
        m_ListViewDevices.setAdapter(m_DeviceListAdapter);
        m_ListViewDevices.setOnItemClickListener(this);
        sw.setOnCheckedChangeListener(this);

        //===========================================
        // SET VISIBILITY
        //===========================================
        m_LoadingLayout.setVisibility(View.GONE);
        m_ButtonScan.setVisibility(View.VISIBLE);

        //===========================================
        // CONNECT USB DEVICE
        //===========================================
        connectReaderUSB();
    }

    /**
     * Only the reader's ACL connect or disconnect ends the connection wait in the receiver; a
     * bonding event does not. Registering again first drops the earlier registration, so each
     * event is handled once.
     */
    private void registerReaderReceiver() {

        try {
            unregisterReceiver(m_BroadcastReaderConnectionReceiver);
        } catch (Exception ignored) { }

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        registerReceiver(m_BroadcastReaderConnectionReceiver, filter);
    }

    /**
     * Opens the first USB serial port found and, if BCRBT_Connect succeeds, marks the reader
     * connected and opens the information screen directly.
     */
    private Boolean connectReaderUSB() {

        Boolean isConnected = false;

        if (getUSBList()) {

            if (m_USBSerialPort != null) {

                // openDevice gives null when opening fails; nothing changes then and the Bluetooth
                // path remains available. A connection the library refuses is closed again.
                UsbDeviceConnection mUsbDeviceConnection = m_USBManager.openDevice(m_USBSerialPort.getDriver().getDevice());

                if (mUsbDeviceConnection != null) {

                    // BCRBT_Connect is given 2, the open connection and the port; only a true
                    // result counts as connected.
                    if (m_BCRBTLib.BCRBT_Connect(2, mUsbDeviceConnection, m_USBSerialPort)) {

                        m_IsReaderConnected = true;

                        Toast.makeText(m_This, "USB MyKAD Reader Connected", Toast.LENGTH_SHORT).show();
                        System.out.println("XXXXXXXXXXXXXX Bluetooth ACL Connected....");

                        m_LoadingLayout.setVisibility(View.GONE);
                        m_ButtonScan.setVisibility(View.VISIBLE);

                        //===========================================
                        //    START INFORMATION ACTIVITY             |
                        //===========================================
                        Intent intentInformation = new Intent(m_This, activityInformation.class);
                        startActivityForResult(intentInformation, REQUEST_START_INFORMATION);
                    }
                    else {

                        mUsbDeviceConnection.close();
                    }
                }
            }
        }

        return isConnected;
    }

    /**
     * Probes every attached device for a serial driver and flattens all their ports into one list.
     * For example, two drivers with 1 and 2 ports give three ports, and index 0 is the first
     * driver's port.
     */
    public boolean getUSBList() {

        m_USBManager = (UsbManager) getSystemService(USB_SERVICE);

        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(m_USBManager);

        final List<UsbSerialPort> result = new ArrayList<>();

        //loop all driver
        for (final UsbSerialDriver driver : drivers) {
            final List<UsbSerialPort> ports = driver.getPorts();

            // Logs each driver with its port count, using "port" for 1 and "ports" otherwise, e.g.
            // "+ driver: 2 ports".
            Log.d("AMAP", String.format("+ %s: %s port%s",driver, ports.size(), ports.size() == 1 ? "" : "s"));

            result.addAll(ports);
        }

        if (result.size() > 0) {

            m_USBSerialPort = result.get(0);

            return true;
        }
        else {

            return false;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Brings the switch up to date when the adapter was turned on while the activity was
        // paused.
        if (m_BluetoothAdapter != null && m_BluetoothAdapter.isEnabled()) {

            sw.setChecked(true);
        }

        // The GATT receiver is registered on every resume, alongside the adapter-state receiver.
        registerReceiver(m_GattUpdateReceiver, makeGattUpdateIntentFilter());

        IntentFilter btStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(m_BroadcastBTState, btStateFilter);
    }

    @Override
    protected void onPause() {

        // Only the adapter-state receiver is removed on pause. The GATT and connection receivers
        // keep running while another activity is in front.
        unregisterReceiver(m_BroadcastBTState);

        super.onPause();
    }

    /**
     * The actions BluetoothLeService broadcasts; only SERVICES_DISCOVERED is acted on by
     * m_GattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);

        return intentFilter;
    }

    @Override
    protected void onDestroy() {

        // A scan or connection wait still running must not report to a finished screen.
        if (m_Handler != null) {
            m_Handler.removeCallbacksAndMessages(null);
        }
        if (m_TimerWaitBLEConnectResult != null) {
            m_TimerWaitBLEConnectResult.cancel();
        }
        if (m_BluetoothAdapter != null) {
            m_BluetoothAdapter.stopLeScan(m_LeScanCallback);
        }

        // Each unregister is wrapped because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        try {
            unregisterReceiver(m_GattUpdateReceiver);
        } catch (Exception ignored) { }

        // Disconnects before unbinding so the GATT link is closed while the service is still
        // reachable.
        if (m_ServiceConnectionBinded) {

            if (m_BluetoothLeService != null) {

                m_BluetoothLeService.disconnect();
            }

            unbindService(m_ServiceConnection);

            m_BluetoothLeService = null;
            m_ServiceConnectionBinded = false;
        }

        // If BCRBT_Disconnect throws, for example when permissionOK never created m_BCRBTLib, the
        // connection receiver unregister after it is skipped.
        try {

            m_IsConfiguredBLE = false;
            m_IsReaderConnected = false;
            m_BCRBTLib.BCRBT_Disconnect();

            unregisterReceiver(m_BroadcastReaderConnectionReceiver);

        } catch (Exception ignored) { }

        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Reads the switch itself rather than isChecked. Switching on asks the system to enable
        // Bluetooth; switching off disables the adapter directly.
        if (sw.isChecked()) {

            if (m_BluetoothAdapter==null){

                Toast.makeText(getApplicationContext(), "Bluetooth is not Supported on this device", Toast.LENGTH_LONG).show();
            }
            else{

                Intent enableIntent= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLED);
            }
        }
        else{

            m_BluetoothAdapter.disable();
            Toast.makeText(getApplicationContext(), "Bluetooth turn OFF", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks, in order, that location is on, that the adapter is enabled and that BLE is
     * available. Only then does it swap the scan button for the spinner and start scanning.
     */
    @RequiresApi(api=Build.VERSION_CODES.M)
    public void scan(View v){ // to scan for new bluetooth is available

        if (!CUtil.isLocationEnable(m_This))
        {
            showTurnOnLocation();
        }
        else
        {
            try {

                if (m_BluetoothAdapter != null && m_BluetoothAdapter.isEnabled()) {

                    if (m_IsBTBLEAvailable) {

                        m_LoadingLayout.setVisibility(View.VISIBLE);
                        m_ButtonScan.setVisibility(View.GONE);

                        Toast.makeText(m_This, "Scanning bluetooth MyKAD Reader", Toast.LENGTH_SHORT).show();

                        scan_ble_device();
                    }
                    else {

                        Toast.makeText(m_This, "BLE Not Supported", Toast.LENGTH_SHORT).show();
                    }
                }
                else {

                    Toast.makeText(m_This, "Please enable bluetooth", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the adapter again and replaces the LE list adapter, so results from an earlier scan
     * are cleared before the new one starts.
     */
    public void scan_ble_device() {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            showMessage("BLE Not Supported");
            finish();
        }

        final BluetoothManager bleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (bleManager != null) {

            m_BluetoothAdapter = bleManager.getAdapter();
        }

        if (m_BluetoothAdapter == null) {

            showMessage("Bluetooth not supported");
            finish();
            return;
        }

        m_LeDeviceListAdapter = new LeDeviceListAdapter();
        m_LeDeviceListAdapter.clear();

        scanLeDevice(true);
    }

    /**
     * With enable true, it schedules the stop 5000 ms ahead and then starts the scan. The stop
     * restores the scan button, refreshes the list and reports when nothing was found. With enable
     * false, it does that stop work immediately.
     */
    private void scanLeDevice(final boolean enable) {

        if (enable) {

            if (m_Handler == null) {

                m_Handler = new Handler();
            }

            //===========================================
            //             SCAN DELAY 5 SECOND |
            //===========================================

            m_Handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    m_BluetoothAdapter.stopLeScan(m_LeScanCallback);

                    m_LoadingLayout.setVisibility(View.GONE);
                    m_ButtonScan.setVisibility(View.VISIBLE);

                    m_DeviceListAdapter.notifyDataSetChanged();
                    Toast.makeText(m_This, "Finish scan bluetooth reader", Toast.LENGTH_SHORT).show();



                    // The count comes from m_LeDevices, so the message appears only when no
                    // matching device advertised during the scan window.
                    if (m_LeDeviceListAdapter != null && m_LeDeviceListAdapter.getCount() <= 0) {

                        showMessage("No bluetooth reader found");
                    }
                }
            }, 5000);

            m_BluetoothAdapter.startLeScan(m_LeScanCallback);
        }
        else {

            m_BluetoothAdapter.stopLeScan(m_LeScanCallback);

            m_LoadingLayout.setVisibility(View.GONE);
            m_ButtonScan.setVisibility(View.VISIBLE);

            m_DeviceListAdapter.notifyDataSetChanged();
            Toast.makeText(m_This, "Finish scan bluetooth reader", Toast.LENGTH_SHORT).show();

            if (m_LeDeviceListAdapter != null && m_LeDeviceListAdapter.getCount() <= 0) {

                showMessage("No bluetooth reader found");
            }
        }
    }

    /**
     * The clicked position indexes m_LeDevices directly, which works because both lists receive
     * the same adds in the same order.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        processConnectBluetoothReader(position);
    }

    private void connectBTDevice(BluetoothDevice device) {

        if (device == null) {

            showMessage("Please select a bluetooth device to connect");
            return;
        }

        final String deviceName = device.getName();
        // The address is kept in the static field so bleConnectresult can save it after success.
        m_DeviceAddress = device.getAddress();

        m_Progress.setMessage("Connecting to " + deviceName + " ...");
        m_Progress.setCancelable(false);
        m_Progress.show();

        System.out.println("XXXXXXXXXX Connecting to Reader = " + deviceName);

        if (m_BluetoothLeService != null && m_BluetoothLeService.connect(m_DeviceAddress)) {

            m_IsWaitingBLEBroadcast = true;
            btDelayCheckConnect();
        }
        else {

            // Not bound yet, or the request was refused: no broadcast will come.
            m_Progress.dismiss();
            m_LoadingLayout.setVisibility(View.GONE);
            m_ButtonScan.setVisibility(View.VISIBLE);
            Toast.makeText(m_This, "Connection fail", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Waits up to 10000 ms, checking every 500 ms, which is at most about 20 ticks. The first tick
     * after a broadcast clears the flag calls bleConnectresult; otherwise onFinish does it at 10
     * s. For example, a broadcast at 1.2 s is handled at the 1.5 s tick.
     */
    private void btDelayCheckConnect() {

        if (m_Handler == null) {

            m_Handler = new Handler();
        }

        m_TimerWaitBLEConnectResult = new CountDownTimer(10000, 500) {

            public void onTick(long millisUntilFinished) {

                if (m_IsWaitingBLEBroadcast == false) {

                    bleConnectresult();
                }
            }

            public void onFinish() {

                bleConnectresult();
            }
        };

        m_TimerWaitBLEConnectResult.start();
    }

    /**
     * Cancels and clears the timer first so later ticks or onFinish cannot report twice. Success
     * saves the address for the next auto-reconnect and opens the information screen; failure only
     * closes the progress dialog.
     */
    void bleConnectresult() {

        if(m_TimerWaitBLEConnectResult != null) {

            m_TimerWaitBLEConnectResult.cancel();
            m_TimerWaitBLEConnectResult = null;
        }

        m_LoadingLayout.setVisibility(View.GONE);
        m_ButtonScan.setVisibility(View.VISIBLE);

        if (m_IsReaderConnected) {

            CDBUtil.setReaderAddress(m_DeviceAddress);

            Toast.makeText(m_This, "MyKAD Reader Connected", Toast.LENGTH_SHORT).show();

            System.out.println("XXXXXXXXXXXXXX Bluetooth ACL Connected....");

            //===========================================
            //    START INFORMATION ACTIVITY             |
            //===========================================
            Intent intentInformation = new Intent(m_This, activityInformation.class);

            m_Progress.dismiss();

            startActivityForResult(intentInformation, REQUEST_START_INFORMATION);
        }
        else {

            m_Progress.dismiss();

            Toast.makeText(m_This, "Connection fail", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the spinner and connects to the device at that position. An exception such as an index
     * out of range is caught and printed, and the spinner then stays visible.
     */
    private void processConnectBluetoothReader(int position) {

        try {

            m_LoadingLayout.setVisibility(View.VISIBLE);
            m_ButtonScan.setVisibility(View.GONE);

            Log.d(TAG, "onItemClick: You Clicked on a device.");

            final BluetoothDevice bleDevice = m_LeDeviceListAdapter.getDevice(position);

            m_DeviceAddress = bleDevice.getAddress();

            connectBTDevice(bleDevice);

        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    //===========================================
    //    START INFORMATION ACTIVITY             |
    //===========================================
    public void onStart(View v) {

        try {

            // A button handler taking a View, separate from the lifecycle onStart(). It opens the
            // information screen only while a reader is flagged as connected.
            if (m_IsReaderConnected == true) {

                m_LoadingLayout.setVisibility(View.GONE);
                m_ButtonScan.setVisibility(View.VISIBLE);

                Intent intentInformation = new Intent(bluetooth.this, activityInformation.class);
                startActivityForResult(intentInformation, REQUEST_START_INFORMATION);
            }
            else {

                Toast.makeText(bluetooth.this, "Not Connected", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    //===========================================
    // CUSTOM ADAPTER FOR DISPLAY BT DEVICE      |
    //===========================================
    public class LeDeviceListAdapter {

        /**
         * The adapter's own device list; addDevice and clear mirror every change into the outer
         * m_BluetoothDeviceList that the view displays.
         */
        public ArrayList<BluetoothDevice> m_LeDevices;

        LeDeviceListAdapter() {

            super();
            m_LeDevices = new ArrayList<BluetoothDevice>();
        }

        public void addDevice(BluetoothDevice device) {

            // BluetoothDevice equality compares addresses, so repeated scan results for the same
            // reader add nothing.
            if(!m_LeDevices.contains(device)) {

                m_LeDevices.add(device);

                if (m_BluetoothDeviceList != null) {

                    m_BluetoothDeviceList.add(device);
                }

                if (m_DeviceListAdapter != null) {

                    m_DeviceListAdapter.notifyDataSetChanged();
                }
            }
        }

        public BluetoothDevice getDevice(int position) {

            return m_LeDevices.get(position);
        }

        /**
         * Empties both the own list and the displayed list, and refreshes the view when it exists.
         */
        void clear() {

            m_LeDevices.clear();

            if (m_BluetoothDeviceList != null) {

                m_BluetoothDeviceList.clear();
            }

            if (m_DeviceListAdapter != null) {

                m_DeviceListAdapter.notifyDataSetChanged();
            }
        }

        public int getCount() {

            return m_LeDevices.size();
        }

        Object getItem(int i) {

            return m_LeDevices.get(i);
        }

        /**
         * The item id is just the position.
         */
        public long getItemId(int i) {

            return i;
        }
    }

    @Override
    @RequiresApi(api=Build.VERSION_CODES.JELLY_BEAN)
    public void onBackPressed() {

        // "Yes" sits on the negative button and "No" on the positive. "Yes" runs the same teardown
        // as onDestroy, except the connection-receiver unregister, and then finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(m_This);
        builder.setMessage("Are you sure want to exit?");
        builder.setCancelable(true);

        builder.setNegativeButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    @RequiresApi(api= Build.VERSION_CODES.P)
                    public void onClick(DialogInterface dialog, int id) {

                        try {

                            // If this unregister or a later step throws, the rest of the teardown
                            // is skipped, but finish still runs and onDestroy repeats the cleanup.
                            unregisterReceiver(m_GattUpdateReceiver);

                            if (m_ServiceConnectionBinded) {

                                if (m_BluetoothLeService != null) {

                                    m_BluetoothLeService.disconnect();
                                }

                                unbindService(m_ServiceConnection);

                                m_BluetoothLeService = null;
                                m_ServiceConnectionBinded = false;
                            }

                            m_IsConfiguredBLE = false;

                            m_IsReaderConnected = false;

                            m_BCRBTLib.BCRBT_Disconnect();

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        finish();
                    }
                });

        builder.setPositiveButton(
                "No",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
