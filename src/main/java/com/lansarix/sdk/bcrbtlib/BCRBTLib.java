/*
 * Drives a card and fingerprint reader over one of three links: an RFCOMM socket
 * (last_connect_type 1), a USB serial port (2) or BLE GATT characteristics (3). It exposes contact
 * and contactless card, fingerprint, LCD, buzzer, EEPROM and ID card operations as BCRBT_* methods
 * and BCRBT_Control codes. Most requests go from transmitCommand to sendRecv. There BCRBT_API
 * builds the frame, and BCRBT_tx_rx (Bluetooth) or a USB write plus get_frame2 collects a reply
 * that starts 0x55 0xAA and carries a big-endian length in bytes 2–3. BCRBTCheckResp then extracts
 * the payload, whose status byte decides between returned data and a two-byte status recorded in
 * lastError. Link state lives in static fields (BT_ENABLE, last_connect_type, streams, sPort, BLE
 * buffers), so every instance shares one reader. A connect path (BCRBT_Connect(String),
 * BCRBT_Connect(int, ...) or enable_ble) must run first, because it leads to the BCRBT_API object
 * being created and performs the RDR_SET_CHANNEL handshake.
 */
package com.lansarix.sdk.bcrbtlib;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.lansarix.image.ImageCompressApi;
import com.lansarix.sdk.bcrbtlib.driver.UsbSerialPort;
import com.lansarix.sdk.bcrbtlib.util.SerialInputOutputManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BCRBTLib {

    /**
     * Receives connection outcomes: status 0 once the RFCOMM socket connects, -1 on a failed
     * connect, a missing adapter or an exception, and -2 when an adapter exists but is disabled.
     */
    public interface BCRBT_Callback{
        void onConnectResult(String tmpStr,int tmpConnectStatus);
    }
    /**
     * GATT connection used for BLE characteristic writes and notification setup; enable_ble sets
     * it and disable_ble clears it.
     */
    private static BluetoothGatt mBluetoothGatt;

    /**
     * checkBTEnabled and initializeBT report through this listener, and checkBTEnabled calls it
     * directly, so register it before BCRBT_Connect(String) or BCRBT_GetPairedBTList.
     */
    public void BCRBT_InitCallbacks(BCRBT_Callback BCRBTCB)
    {
        bcrbtLibCallback= BCRBTCB;
    }

    /**
     * Codes passed to BCRBT_Control. Only the codes with a case in control() do anything; the
     * rest, including every CL_ and MFC_ code, reach the default branch, which sets lastError to
     * "Invalid Control Command" and returns -1.
     */
    public static final int CTL_CMD_BCRBT_START = 0xF900;
    public static final int CTL_CMD_BCRBT_SET_PORTNUMBER = 0xF901;
    public static final int CTL_CMD_BCRBT_SWITCH_SCREADER = 0xF902;
    public static final int CTL_CMD_BCRBT_SWITCH_BIOMETRIC = 0xF903;
    public static final int CTL_CMD_BCRBT_BUZZER_ON = 0xF904;
    private static final int CTL_CMD_BCRBT_BUZZER_OFF = 0xF905;
    private static final int CTL_CMD_BCRBT_LCD_INIT = 0xF906;
    private static final int CTL_CMD_BCRBT_LCD_OFF = 0xF907;
    public static final int CTL_CMD_BCRBT_LCD_WRITE_LINE = 0xF910;
    public static final int CTL_CMD_BCRBT_LCD_CLR_LINE = 0xF911;
    public static final int CTL_CMD_BCRBT_LCD_SET_LINE = 0xF908;
    public static final int CTL_CMD_BCRBT_LCD_SET_FONT = 0xF909;
    private static final int CTL_CMD_BCRBT_LCD_SET_BIOENABLE = 0xF912;
    private static final int CTL_CMD_BCRBT_LCD_SET_BIOFAIL = 0xF913;
    private static final int CTL_CMD_BCRBT_LCD_SET_MATCH = 0xF914;
    private static final int CTL_CMD_BCRBT_LCD_SET_NOTMATCH = 0xF915;
    private static final int CTL_CMD_BCRBT_LCD_SET_ENROLLOK = 0xF916;
    private static final int CTL_CMD_BCRBT_LCD_SET_ENROLLFAIL = 0xF917;
    private static final int CTL_CMD_BCRBT_LCD_SET_INSERTCARD = 0xF918;
    private static final int CTL_CMD_BCRBT_LCD_SET_PLACETHUMB = 0xF919;
    private static final int CTL_CMD_BCRBT_LCD_SET_READY = 0xF920;
    private static final int CTL_CMD_BCRBT_LCD_SET_ERROR = 0xF921;
    private static final int CTL_CMD_BCRBT_RDR_BACKLIGHT_ON = 0xF922;
    private static final int CTL_CMD_BCRBT_RDR_BACKLIGHT_OFF = 0xF923;
    public static final int CTL_CMD_BCRBT_BIO_CLR_ENROLLED_DATA = 0xF931;
    public static final int CTL_CMD_BCRBT_BT_SET_PARAM = 0xF925;
    public static final int CTL_CMD_BCRBT_BT_GET_PARAM = 0xF926;
    public static final int CTL_CMD_BCRBT_BT_RESET = 0xF924;
    private static final int CTL_CMD_BCRBT_RDR_GET_BATTERY_LEVEL = 0xF927;
    private static final int CTL_CMD_BCRBT_RDR_SET_DATETIME = 0xF928;
    private static final int CTL_CMD_BCRBT_RDR_GET_SN = 0xF929;
    private static final int CTL_CMD_BCRBT_RDR_SET_SN = 0xF930;
    private static final int CTL_CMD_BCRBT_LCD_FILL_BUFFER = 0xF932;
    private static final int CTL_CMD_BCRBT_LCD_DISPLAY_BUFFER = 0xF933;

    public static final int CTL_CMD_BCRBT_RDR_FW_UPLOAD = 0xF934;//63796

    private static final int CTL_CMD_BCRBT_CL_RF_ON = 0xF935;
    private static final int CTL_CMD_BCRBT_CL_RF_OFF = 0xF936;
    private static final int CTL_CMD_BCRBT_CL_RF_RESET = 0xF937;
    private static final int CTL_CMD_BCRBT_CL_REQUEST_A = 0xF938;
    private static final int CTL_CMD_BCRBT_CL_WAKEUP_A = 0xF939;
    private static final int CTL_CMD_BCRBT_CL_ANTICOLSEL = 0xF940;
    private static final int CTL_CMD_BCRBT_CL_HALT_A = 0xF941;
    private static final int CTL_CMD_BCRBT_CL_RATS = 0xF942;
    private static final int CTL_CMD_BCRBT_CL_PPS = 0xF943;
    private static final int CTL_CMD_BCRBT_CL_Exchange_ISO14443_3A = 0xF944;
    private static final int CTL_CMD_BCRBT_CL_REQUEST_B = 0xF945;
    private static final int CTL_CMD_BCRBT_CL_SLOT_MARKER = 0xF946;
    private static final int CTL_CMD_BCRBT_CL_ATTRI_B = 0xF947;
    private static final int CTL_CMD_BCRBT_CL_HALT_B = 0xF948;
    private static final int CTL_CMD_BCRBT_CL_EXCHANGE = 0xF949;
    private static final int CTL_CMD_BCRBT_CL_DESELECT = 0xF950;
    private static final int CTL_CMD_BCRBT_CL_CHECK_PRESENCE = 0xF951;
    private static final int CTL_CMD_BCRBT_MFC_AUTH_USERKEY = 0xF952;
    private static final int CTL_CMD_BCRBT_MFC_READ = 0xF953;
    private static final int CTL_CMD_BCRBT_MFC_WRITE = 0xF954;
    private static final int CTL_CMD_BCRBT_MFC_INCREMENT = 0xF955;
    private static final int CTL_CMD_BCRBT_MFC_DECREMENT = 0xF956;
    private static final int CTL_CMD_BCRBT_MFC_INCREMENT_TRANSFER = 0xF957;
    private static final int CTL_CMD_BCRBT_MFC_DECREMENT_TRANSFER = 0xF958;
    private static final int CTL_CMD_BCRBT_MFC_RESTORE = 0xF959;
    private static final int CTL_CMD_BCRBT_MFC_TRANSFER = 0xF960;
    private static final int CTL_CMD_BCRBT_MFC_LOADKEY = 0xF961;
    private static final int CTL_CMD_BCRBT_MFC_AUTH_PRELOADEDKEY = 0xF962;
    private static final int CTL_CMD_BCRBT_CL_WAKEUP_B = 0xF963;
    private static final int CTL_CMD_BCRBT_EEPROM_WRITE = 0xF964;
    private static final int CTL_CMD_BCRBT_EEPROM_READ = 0xF965;
    private static final int CTL_CMD_BCRBT_EEPROM_ERASE_ALL = 0xF966;
    private static final int CTL_CMD_BCRBT_CL_GET_ATR = 0xF967;
    public static final int CTL_CMD_BCRBT_SC_GET_ATR = 0xF968;
    private static final int CTL_CMD_BCRBT_RDR_KEYSET = 0xF969;
    private static final int CTL_CMD_BCRBT_RDR_SET_CHANNEL = 0xF96A;

    //scard
    public static final int CTL_CMD_CARDREADER_SET_SLOT = 0xF100;
    /**
     * Contact-slot control codes kept in their own range. Of these, control() handles SET_SLOT
     * (passes vInBuff[0] to setCardReaderSlot), SC_DETECT and SC_RESET.
     */
    public static final int CTL_CMD_CARDREADER_GET_SLOT = 0xF101;
    public static final int CTL_CMD_BCRBT_SC_DETECT = 0xF102;
    public static final int CTL_CMD_CARDREADER_CONFIGURE = 0xF103;
    private static final int CTL_CMD_BCRBT_SC_RESET = 0xF104;
    public static final int CTL_CMD_CARDREADER_PPS = 0xF105;
    public static final int CTL_CMD_CARDREADER_SET_FREQ = 0xF106;

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Standard SerialPortService ID
    /**
     * Classic Bluetooth state. It is static, so a second BCRBTLib instance sees and replaces the
     * same adapter and socket.
     */
    private static BluetoothAdapter btAdapter = null;
    private static BluetoothServerSocket btserversocket = null;
    private static BluetoothSocket btSocket = null;
    /**
     * Streams of the connected RFCOMM socket, fetched in initializeBT after connect and used by
     * BCRBT_tx_rx and getImage.
     */
    private static OutputStream outStream = null;
    private static InputStream inStream = null;
    /**
     * Address from BCRBT_Connect(String), reused by initializeBT when sendRecv rebuilds the link
     * after a failed exchange.
     */
    private static String address = "";
    /**
     * Either the reader's status word as four uppercase hex digits ("9000" on success) or a text
     * message. Several methods test it right after transmitCommand rather than looking at the
     * returned bytes.
     */
    private static String lastError = "";
    private BCRBT_Callback bcrbtLibCallback;
    /**
     * Answer-to-reset bytes cached by BCRBT_CL_Connect and BCRBT_SCR_SCardConnect, returned by the
     * GET_ATR control codes, and set to null by the matching disconnect.
     */
    private static byte[] CL_ATR = null;
    private static byte[] SC_ATR = null;
    /**
     * BLE service whose get_rx_buffer supplies the notification bytes that readBLE_sub hands to
     * readBLE.
     */
    private static BluetoothLeService mBluetoothLeService;
    BluetoothDevice bledevice;
    public AlertDialog malert;
    /**
     * writeBLE_sub writes outgoing packets to the tx characteristic; enable_ble turns on
     * notifications for the rx characteristic.
     */
    private static BluetoothGattCharacteristic mcharacteristic_tx;
    private static BluetoothGattCharacteristic mcharacteristic_rx;

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * These UUIDs gate BLE actions: writeBLE_sub writes only when the tx characteristic carries
     * UUID_BCRBT_BLE_TX, and the descriptor write happens only for UUID_BCRBT_BLE_RX.
     */
    private static final UUID UUID_BCRBT_BLE_RX = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BCRBT_BLE_TX = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");

    /**
     * BLE reassembly buffer. readBLE appends notification bytes at tmp_rx_buffer_len and hands
     * them out from tmp_rx_buffer_offset; clearBLE_rx replaces the array and zeroes both indexes
     * before each BLE transmit.
     */
    private static byte[] tmp_rx_buffer = new byte[64*1024];

    private static int tmp_rx_buffer_offset = 0;
    private static int tmp_rx_buffer_len = 0;
    static int temp_prev_len = 0;
    /**
     * USB receive path. The SerialInputOutputManager runs on mExecutor's single thread and calls
     * mListener.onNewData, which appends to usb_rx_buffer and usb_rx_count; get_frame2 drains
     * them.
     */
    private SerialInputOutputManager mSerialIoManager;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private byte[] usb_rx_buffer;
    private int usb_rx_count;
    private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            Log.e(TAG, "Runner stopped." + e.toString());
        }

        @Override
        public synchronized void onNewData(byte[] data) {
            // Append to the receive buffer, truncating when it is full
            if(usb_rx_buffer.length-usb_rx_count>data.length){
                System.arraycopy(data,0,usb_rx_buffer,usb_rx_count,data.length);
                usb_rx_count=usb_rx_count+data.length;

            }else{
                // A chunk that does not strictly fit is cut to the free space. Example: 64 KiB
                // buffer, 65 530 bytes held, 10-byte chunk: 6 > 10 fails, 6 bytes are copied, the
                // other 4 are dropped and the count becomes 65 536.
                System.arraycopy(data,0,usb_rx_buffer,usb_rx_count,usb_rx_buffer.length-usb_rx_count);
                usb_rx_count= usb_rx_buffer.length;
            }
        }
    };

    private static final String TAG = "BCRBTLib";

    /**
     * Frame builder and reply checker shared by every transport. Each connect path replaces it
     * with a new instance.
     */
    public static BCRBT_API bcrbtApi;
    /**
     * Decoder for compressed fingerprint images. Together with bmpUtil, it is used only for image
     * type 60 in BCRBT_BIO_ExportImage and getCaptureImage.
     */
    private static ImageCompressApi icApi;
    private static AndroidBmpUtil bmpUtil;
    /**
     * USB connection kept from BCRBT_Connect(int, ...) so that BCRBT_Connect_USB can reopen the
     * port later.
     */
    private static UsbDeviceConnection connection_t;
    /**
     * Becomes 1 when BCRBT_Control completes the channel handshake. It returns to 0 when a new 84
     * 00 08 request starts; nothing else here reads it.
     */
    private int secure_channel = 0;
    private String device_name = "";
    /**
     * 0 means no link, 1 RFCOMM, 2 USB and 3 BLE. sendRecv, BCRBT_tx_rx, switchBcr and disconnect
     * use it, together with BT_ENABLE, to pick the transport.
     */
    private static int last_connect_type = 0;

    public BCRBTLib() {
    }

    /**
     * Connects synchronously on the calling thread. When no adapter has been looked up yet,
     * checkBTEnabled runs first, because it also creates the BCRBT_API, ImageCompressApi and
     * AndroidBmpUtil objects. initializeBT then connects, with roughly two seconds of fixed sleeps
     * plus the socket connect and the handshake.
     */
    public void BCRBT_Connect(String btAddress) {
        address = btAddress;
        // Looks the adapter (and the frame APIs) up as BCRBT_GetPairedBTList does, when no call has done so yet
        if (btAdapter == null)
            checkBTEnabled();
        initializeBT();
    }

    /**
     * Sets up the USB transport. It opens the port at BAUD_RATE with 8 data bits, 1 stop bit and
     * parity argument 0, starts the reader thread, clears stale input and runs the channel
     * handshake. On an IOException the port is closed, sPort becomes null, last_connect_type
     * returns to 0 and the method returns false.
     */
    public boolean BCRBT_Connect(int type, UsbDeviceConnection connection, UsbSerialPort port) {


        // Clearing BT_ENABLE sends sendRecv down its USB branch and makes disconnect stop the IO
        // manager and close sPort.
        BT_ENABLE = false;
        bcrbtApi = new BCRBT_API();
        icApi = new ImageCompressApi();
        bmpUtil = new AndroidBmpUtil();
        sPort = port;
        try {
            sPort.open(connection);
            sPort.setParameters(BAUD_RATE, 8, 1, 0);
            connection_t = connection;
            last_connect_type = 2;

            // The buffer must exist before the manager is submitted, because onNewData writes into
            // it as soon as the first bytes arrive.
            usb_rx_buffer = new byte[64*1024];
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);

            // Purges the hardware buffers and zeroes usb_rx_count so bytes from before the open do
            // not prefix the first reply.
            clearRXbuff();
            BCRBT_EN_SM("V1.6.0.0");
            return true;

        } catch (IOException e) {
            Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
            displaydebug("Error opening device: " + e.getMessage());
            try {
                sPort.close();
            } catch (IOException e2) {
                // Ignore.
            }
            sPort = null;
            last_connect_type = 0;
            return false;
        }
    }

    /**
     * A failing purge is ignored; the software count is reset either way.
     */
    private void clearRXbuff() {
        try{
            sPort.purgeHwBuffers(true, true);
        }catch (IOException e){

        }
        usb_rx_count = 0;
    }

    /**
     * Reopens sPort with the saved connection at 921600 baud rather than BAUD_RATE. It neither
     * starts a SerialInputOutputManager nor changes last_connect_type, and it returns false when
     * no USB connection was ever saved.
     */
    private boolean BCRBT_Connect_USB() {
        if (connection_t == null)
            return false;

        BT_ENABLE = false;

        try {
            sPort.open(connection_t);
            sPort.setParameters(921600, 8, 1, 0);
        } catch (IOException e) {
            Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
            displaydebug("Error opening device: " + e.getMessage());
            try {
                sPort.close();
            } catch (IOException e2) {
                // Ignore.
            }
            sPort = null;
            return false;
        }

        return true;
    }
    /**
     * Dispatches on last_connect_type. An RFCOMM link first sends a reader-name command and
     * ignores the reply before closing. Returns false when no link type is recorded, otherwise
     * whatever disconnect reports.
     */
    public boolean BCRBT_Disconnect(){
        if(last_connect_type==1) {
            transmitCommand(CMD_READER_NAME, CLASS_READER, null, SLEEP, false);
            return disconnect();
        }else if(last_connect_type==3){
            return disconnect();
        }else if(last_connect_type==2){
            return disconnect();
        }
        return false;
    }
    /**
     * Decodes the reply with the platform default charset. A null or empty reply gives "".
     */
    public String BCRBT_GetReaderName(){

        byte[] repObject= transmitCommand(CMD_READER_NAME, CLASS_READER, null, SLEEP, false);
        String data="";
        if(repObject!=null&&repObject.length>0)
            data=new String(repObject);
        return data;

    }
    /**
     * initializeBT passes the result to BCRBT_EN_SM, which reads version digits at positions 1, 3
     * and 5 of this string. A null reply gives "".
     */
    public String BCRBT_GetFirmwareVersion(){

        byte[] repObject=  transmitCommand(CMD_FIRMWARE_VERSION, CLASS_READER, null, SLEEP, false);
        String data="";
        if(repObject!=null)
            data=new String(repObject);
        return data;
    }
    /**
     * Same pattern as the firmware version: the reply bytes are decoded with the default charset,
     * and a null reply gives "".
     */
    public String BCRBT_GetSerialNumber(){
        byte[] repObject=   transmitCommand(CMD_SERIAL_NUMBER, CLASS_READER, null, SLEEP, false);
        String data="";
        if(repObject!=null)
            data=new String(repObject);
        return data;
    }
    public String BCRBT_GetLastErrorDesc(){
        return lastError;
    }
    /**
     * Always returns 0. Status is available only as text through BCRBT_GetLastErrorDesc.
     */
    public int BCRBT_GetLastErrorCode(){
        return 0;
    }
    /**
     * Template type codes handled in control(). The value itself is kept in the static
     * templateType.
     */
    private static final int CTL_CMD_BIOMETRIC_SET_TEMPLATE_TYPE = 0xF300;
    private static final int CTL_CMD_BIOMETRIC_GET_TEMPLATE_TYPE = 0xF301;

    /**
     * Forwards to control() and returns its result: -1 on failure, otherwise 0 or a byte count.
     * RDR_SET_CHANNEL with input 84 00 08 is the exception: when the reader answers with exactly 8
     * bytes, a second exchange finishes the channel, and the method returns 0 only if that
     * exchange succeeds and -1 otherwise.
     */
    public int BCRBT_Control(int ctlCode, byte[] vInBuff, byte[] voutBuff) {
        int length = -1;
        byte[] challResp = new byte[256];
        boolean check = false;
        byte[] data;

        // A new channel request resets the current channel state
        if(vInBuff!=null&&vInBuff.length>=3&&vInBuff[0]==(byte)0x84&&vInBuff[1]==0x00&&vInBuff[2]==0x08)
            if(secure_channel==1)secure_channel=0;

        // For RDR_SET_CHANNEL, control returns the number of reply bytes copied into voutBuff, so
        // 8 here means an 8-byte challenge is waiting in voutBuff.
        length = control(ctlCode, vInBuff, voutBuff);
        if(length==0x08&&ctlCode==CTL_CMD_BCRBT_RDR_SET_CHANNEL&&vInBuff!=null&&vInBuff[0]==(byte)0x84&&vInBuff[1]==0x00&&vInBuff[2]==0x08){
            // BCRBTAssignChallResp computes the answer to the 8 challenge bytes into challResp
            // (256 bytes) and returns its length; 0 or less ends with -1.
            length =bcrbtApi.BCRBTAssignChallResp(voutBuff,0x08,challResp);
            if(length>0){
                // Second request: 0x82, 0x00, the answer length as one byte, then the answer.
                // Example: a 16-byte answer gives a 19-byte payload starting 82 00 10.
                data = new byte[length+3];
                data[0] = (byte)0x82;
                data[1] = (byte)0x00;
                data[2] = (byte)length;
                System.arraycopy(challResp,0,data,3,length);
                length = control(ctlCode, data, voutBuff);
                if(length>0) {
                    // BCRBTAssignResp returning 0 means the reader's reply is accepted. Any other
                    // value, or an empty reply, leaves secure_channel unchanged and yields -1.
                    if(bcrbtApi.BCRBTAssignResp(voutBuff,length)==0) {
                        secure_channel=1;
                        check = false;
                    }else {
                        check = true;
                    }
                }else {
                    check = true;
                }
                if(check) {
                    return -1;
                }else {
                    return 0;
                }
            }
            // Reached when no challenge answer could be computed.
            return -1;
        }
        return length;
    }

    /**
     * Runs the handshake for firmware 150 and up, and also for any two-byte string; an empty or
     * one-byte string leaves versionNumber 0 and skips it. The handshake's result is not checked.
     */
    private void BCRBT_EN_SM(String firmwareVersion) {
        // Version digits at positions 1, 3 and 5 give e.g. 160 for "V1.6.0"; from 150 on the channel is set up
        byte[] version =firmwareVersion.getBytes();
        byte[] outBuff = new byte[1024];
        int versionNumber = 0;
        // Subtracting 0x30 turns ASCII digits into values. Example: "V1.4.2" gives 1*100 + 4*10 +
        // 2 = 142, which is below 150, so no handshake runs.
        if(version.length>2)
            versionNumber = (version[1]-0x30)*100+(version[3]-0x30)*10+(version[5]-0x30);
        if(versionNumber>=150||version.length==2) {
            BCRBT_Control(CTL_CMD_BCRBT_RDR_SET_CHANNEL, new byte[]{(byte)0x84, (byte)0x00, (byte)0x08}, outBuff);
            Log.e(TAG,"BCRBT_EN_SM");
        }

    }

    /**
     * switchBcr writes a raw switch frame and reads no reply, so true only means the write did not
     * throw.
     */
    public boolean BCRBT_SCR_Connect() {
        return  switchBcr(CMD_SWITCH_READER);
    }
    public boolean BCRBT_SCR_Disconnect(){
        return switchBcr(CMD_SWITCH_BIO);
    }
    /**
     * The card is disabled first, which also clears SC_ATR. The enable reply is returned as the
     * ATR only when sendRecv recorded "9000", and null is returned otherwise.
     */
    public byte[] BCRBT_SCR_SCardConnect() {
        BCRBT_SCR_SCardDisconnect();
        SC_ATR = transmitCommand(CMD_SCARD_ENABLE, CLASS_CONTACT, null, 1000, true);
        if(lastError.equals(STATUS_PASS))
            return SC_ATR;
        else
            return null;
    }
    /**
     * True when the disable reply, as hex, equals "9000".
     */
    public boolean BCRBT_SCR_SCardDisconnect(){
        SC_ATR=null;

        return initCmd(CMD_SCARD_DISABLE,CLASS_CONTACT);
    }
    /**
     * trailer is true, so the last two payload bytes, which most other calls strip, stay in the
     * returned response.
     */
    public byte[] BCRBT_SCR_SCardTransmit(byte[] sndObject){
        return  transmitCommand(CMD_SCARD_SEND, CLASS_CONTACT, sndObject, 1000, true);
    }

    /**
     * Both on and off use initCmd with the 500 ms SLEEP_def timeout and succeed only on a "9000"
     * reply.
     */
    public boolean BCRBT_BIO_Connect(){
        return  initCmd( CMD_BIO_ON, CLASS_BIO);
    }
    public boolean BCRBT_BIO_Disconnect(){
        return initCmd(CMD_BIO_OFF, CLASS_BIO);
    }
    /**
     * templateType goes in the high byte above CMD_BIO_ENROLL. With the default TEMPLATE_PK_MAT
     * (0x03), the command word is 0x0302. The wait is 15 s.
     */
    public byte[] BCRBT_BIO_Enroll(){


        return transmitCommand(templateType << 8 | CMD_BIO_ENROLL, CLASS_BIO, null, 15000, false);
    }
    /**
     * verify builds the payload from the template and compares the reply with "01". The template
     * must not be null.
     */
    public boolean BCRBT_BIO_Verify(byte[] buff){
        return verify(buff);
    }
    public byte[] BCRBT_BIO_ExportImage(int vNType){

        // Type 60 is returned as a BMP image, other types without the 24-byte header
        byte[] repObject=    transmitCommand((vNType!=60 ? 0x9C00 : 0x3C00) | CMD_BIO_GETFPIMAGE, CLASS_BIO, null, 25000, false);
        byte[] data = null;

        if(repObject!=null&&repObject.length>0) {
            try {
                byte[] uncompBuffer;

                byte[] data2 = new byte[repObject.length];
                System.arraycopy(repObject, 0, data2, 0, data2.length);


                // The raw image size is needed only in the type-60 branch, where it sizes the
                // buffer for decompression.
                int imageSize = icApi.getRawImageSize(data2, data2.length);

                if (vNType != 60){

                    // The first 24 bytes are dropped. Example: a 4024-byte reply gives 4000 bytes.
                    // A reply shorter than 24 bytes throws, which is caught below.
                    data = new byte[data2.length - 24];
                    System.arraycopy(data2, 24, data, 0, data.length);
                } else {
                    uncompBuffer = new byte[imageSize];
                    icApi.getUncompressImage(data2, data2.length, uncompBuffer, uncompBuffer.length);
                    data = bmpUtil.getBmpImage(uncompBuffer);
                }
            } catch (Exception e) {
                // Any decoding failure leaves data null, so the caller receives null with
                // lastError "Response Error".
                lastError = "Response Error";
            }

            return data;
        }else{
            // A null or empty reply is passed through unchanged.
            return repObject;
        }

    }
    /**
     * Sends the same command word as BCRBT_BIO_Enroll but waits only 5 s.
     */
    public byte[] BCRBT_BIO_Capture(){


        return transmitCommand(templateType << 8 | CMD_BIO_ENROLL, CLASS_BIO, null, 5000, false);

    }

    public boolean BCRBT_MYKAD_Connect(){
        // initCmd reads SLEEP_def, so it is raised to 9000 ms for this one call and then restored.
        // initCmd catches every exception, so the restore always runs.
        int sleep_prev = SLEEP_def;
        SLEEP_def = 9000;
        boolean ret= initCmd(CMD_MYKAD_INIT, CLASS_MYKAD);
        SLEEP_def = sleep_prev;
        return ret;
    }
    /**
     * Sends nothing and always reports success.
     */
    public boolean BCRBT_MYKAD_Disconnect(){
        return  true;
    }
    /**
     * True only when the first reply byte is 0x01; a null reply gives false. Waits 15 s.
     */
    public boolean BCRBT_MYKAD_VerifyLeftFinger(){
        byte[] repObject=  transmitCommand(CMD_MYKAD_VERIFY_LTHUMB, CLASS_MYKAD, null, 15000, false);
        return(repObject!=null&&repObject[0]==0x01);
    }
    public boolean BCRBT_MYKAD_VerifyRightFinger(){
        byte[] repObject=  transmitCommand(CMD_MYKAD_VERIFY_RTHUMB, CLASS_MYKAD, null, 15000, false);
        return(repObject!=null&&repObject[0]==0x01);
    }
    /**
     * Only records the application code, for readApp; nothing is sent. Codes other than 0, 1 and 2
     * are refused.
     */
    public boolean BCRBT_MYKAD_SelectApp(int appCode){
        return selectApp(appCode);
    }
    public byte[] BCRBT_MYKAD_ReadApp(){
        return readApp();
    }
    public byte[] BCRBT_MYKAD_GetField(int vNField){
        return  getField(vNField);
    }
    /**
     * Caches whatever comes back, including null or a two-byte status. Unlike the contact-card
     * connect, lastError is not checked here.
     */
    public byte[] BCRBT_CL_Connect() {
        CL_ATR=transmitCommand(CMD_CL_ENABLE, CLASS_CONTACTLESS, null, 1000, true);
        return CL_ATR;
    }
    public boolean BCRBT_CL_Disconnect(){
        CL_ATR = null;
        return initCmd(CMD_CL_DISABLE, CLASS_CONTACTLESS);
    }
    /**
     * trailer is true, so the last two payload bytes stay in the returned response.
     */
    public byte[] BCRBT_CL_Transmit(byte[] sndObject){
        return  transmitCommand(CMD_CL_TRANSMIT, CLASS_CONTACTLESS, sndObject, 1000, true);
    }



    /**
     * Maps an INFO_MYKAD_JPN field id to one CLASS_MYKAD command. Name and IC wait 9000 ms, and
     * most other fields wait SLEEP (2500 ms). Ids without a case return the bytes of "Unsupported
     * Command", and any exception returns an empty array.
     */
    private byte[] getField(int vNField) {
        byte[] data = null;

        try {

            switch (vNField) {

                case INFO_MYKAD_JPN_FIELD_GMPC_NAME:
                    data = transmitCommand(CMD_MYKAD_GET_NAME, CLASS_MYKAD, null, 9000, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_IC:
                    data = transmitCommand(CMD_MYKAD_GET_IDNUM, CLASS_MYKAD, null, 9000, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_GENDER:
                    data = transmitCommand(CMD_MYKAD_GET_GENDER, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_DOB:
                    data = transmitCommand(CMD_MYKAD_GET_BIRTHDATE, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_RELIGION:
                    data = transmitCommand(CMD_MYKAD_GET_RELIGION, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_RACE:
                    data = transmitCommand(CMD_MYKAD_GET_RACE, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_ADDRESS1:
                    data = transmitCommand(CMD_MYKAD_GET_ADDRESS1, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_ADDRESS2:
                    data = transmitCommand(CMD_MYKAD_GET_ADDRESS2, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_ADDRESS3:
                    data = transmitCommand(CMD_MYKAD_GET_ADDRESS3, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_POSTCODE:
                    data = transmitCommand(CMD_MYKAD_GET_POSTCODE, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_CITY:
                    data = transmitCommand(CMD_MYKAD_GET_CITY, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_STATE:
                    data = transmitCommand(CMD_MYKAD_GET_STATE, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_IMAGE:

                    // The photo is read in 16 chunks of 240 bytes and a final chunk of 160 bytes
                    byte[] image = new byte[10000];
                    byte[] cmd = new byte[4];
                    int offset = 0;
                    int l_resp_cmd = 0;

                    // Each request carries the big-endian offset in cmd[0..1] and the chunk size
                    // in cmd[2..3], where 0x00F0 is 240. Example: the third round has offset 480,
                    // so it sends 01 E0 00 F0. After 16 rounds the offset is 3840.
                    for (int i = 0; i < 16; i++) {
                        cmd[0] = (byte) (offset / 256);
                        cmd[1] = (byte) (offset % 256);
                        cmd[2] = (byte) 0x00;
                        cmd[3] = (byte) 0xF0;
                        data = transmitCommand(CMD_MYKAD_GET_PHOTO_FULL, CLASS_MYKAD, cmd, 500, false);
                        // One missing chunk drops the whole photo, and an empty array is returned
                        // rather than partial data.
                        if(data==null) return new byte[0];
                        // Exactly 240 bytes are copied from every reply. A shorter reply throws,
                        // and the outer catch turns that into an empty array.
                        System.arraycopy(data, 0, image, offset, 240);
                        l_resp_cmd = l_resp_cmd + (240);
                        offset = offset + 240;
                    }

                    cmd[0] = (byte) (offset / 256);
                    cmd[1] = (byte) (offset % 256);
                    cmd[2] = (byte) 0x00;
                    // The last request asks for 0x00A0 (160) bytes at offset 3840, bringing the
                    // total to 3840 + 160 = 4000 bytes.
                    cmd[3] = (byte) 0xA0;
                    data = transmitCommand(CMD_MYKAD_GET_PHOTO_FULL, CLASS_MYKAD, cmd, 500, false);
                    if(data==null) return new byte[0];
                    // The final reply must be exactly 162 bytes long; only its first 160 bytes are
                    // kept.
                    if(data.length!=162) return new byte[0];
                    System.arraycopy(data, 0, image, offset, 160);
                    l_resp_cmd = l_resp_cmd + (160);

                    // Trims the 10000-byte work buffer to the 4000 bytes collected.
                    data = new byte[l_resp_cmd ];
                    System.arraycopy(image, 0, data, 0, data.length);
                    break;

                case INFO_MYKAD_JPN_FIELD_RIGHT_FINGER:
                    // These fields reuse the thumb verification commands with the SLEEP timeout.
                    // The public BCRBT_MYKAD_Verify methods use 15000 ms instead.
                    data = transmitCommand(CMD_MYKAD_VERIFY_RTHUMB, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case INFO_MYKAD_JPN_FIELD_LEFT_FINGER:
                    data = transmitCommand(CMD_MYKAD_VERIFY_LTHUMB , CLASS_MYKAD, null, SLEEP, false);
                    break;

                default:
                    data = "Unsupported Command".getBytes();
            }
        } catch (Exception e) {
            data = new byte[0];
        }
        return data;
    }

    /**
     * Creates the API objects. With BT_ENABLE false, it tries each USB_DEVICES path with
     * SerialPort.Open at BAUD_RATE and stops at the first one returning 0. With BT_ENABLE true, it
     * only checks the adapter and returns false.
     */
    private boolean connect() {
        boolean ok = false;
        try {
            bcrbtApi = new BCRBT_API();
            icApi = new ImageCompressApi();
            bmpUtil = new AndroidBmpUtil();
            if (BT_ENABLE==false) {
                usbPort = new SerialPort();
                for (String tmpDev : USB_DEVICES) {
                    File dev = new File(tmpDev);
                    int ret = usbPort.Open(dev, BAUD_RATE, 0);
                    if (ret == 0) {
                        ok = true;
                        Log.d(TAG, "Connected thru USB to " + tmpDev);
                        break;
                    }
                }
                if (ok == false)
                    Log.e(TAG, "USB connection fail");
            } else {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!btAdapter.isEnabled()) {
                    bcrbtLibCallback.onConnectResult("", -2);
                }
                ok = false;
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Each entry is a two-element list of name then address. The list is empty when the adapter is
     * missing or disabled (after the callback fires), and null when reading bonded devices throws.
     */
    public List<List<String>> BCRBT_GetPairedBTList(){
        List<List<String>> tmpList=new ArrayList<>();
        if(checkBTEnabled()){
            try{
                btAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
                if (devices.size() > 0) {
                    for(BluetoothDevice bt : devices) {
                        List<String> tmpList2=new ArrayList<>();
                        tmpList2.add(bt.getName());
                        tmpList2.add(bt.getAddress());
                        tmpList.add(tmpList2);
                    }
                }
            }catch(Exception r){
                tmpList=null;
            }
        }
        return  tmpList;
    }

    /**
     * Also creates the BCRBT_API, ImageCompressApi and AndroidBmpUtil objects when the adapter is
     * enabled. This is why BCRBT_Connect(String) calls it before initializeBT. Returns true only
     * in that case.
     */
    private boolean checkBTEnabled(){
        boolean ok=false;
        try{
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter==null) {
                bcrbtLibCallback.onConnectResult("No Bluebooth adapter found",-1);
            }else if (btAdapter.isEnabled()){
                bcrbtApi = new BCRBT_API();
                icApi = new ImageCompressApi();
                bmpUtil = new AndroidBmpUtil();
                ok=true;
            }
            else {
                bcrbtLibCallback.onConnectResult("", -2);
            }
        }catch(Exception r){
            bcrbtLibCallback.onConnectResult(r.getMessage(),-1);
        }
        return ok;
    }

    /**
     * Connects the RFCOMM link: closes any previous socket, creates an insecure socket for
     * MY_UUID, cancels discovery and connects. On success it marks the link as type 1, opens the
     * streams, runs the channel handshake and reads the reader's identity. Outer exceptions are
     * swallowed, so callers learn the outcome only through the callback and last_connect_type.
     */
    private void  initializeBT() {
        String msg = "";

        try {
            BluetoothDevice device = btAdapter.getRemoteDevice(address);

            try {
                if (btSocket != null) {
                    btSocket.close();
                }
                Thread.sleep(300);
                btSocket =  device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception e) {
            }

            try{
                Thread.sleep(100);
            }catch(InterruptedException ex){ }
            // Discovery is cancelled before connect because an ongoing inquiry slows down RFCOMM
            // connection setup.
            btAdapter.cancelDiscovery();
            try{
                Thread.sleep(700);
            }catch(InterruptedException ex){ }

            boolean ok2=true;
            try {
                btSocket.connect();
                try{Thread.sleep(100);}catch(InterruptedException ex){};
                // Status 0 is reported as soon as the socket connects, before the streams are
                // opened or the handshake runs.
                if(bcrbtLibCallback!=null)bcrbtLibCallback.onConnectResult("connecting",0);
            } catch (IOException e) {
                try {
                    e.printStackTrace();
                    msg=e.getMessage();
                    btSocket.close();
                    ok2 = false;
                    try{Thread.sleep(100);}catch(InterruptedException ex){};
                    // A failed connect reports -1 twice: first "disconnected", then, below, the
                    // exception message.
                    if(bcrbtLibCallback!=null)bcrbtLibCallback.onConnectResult("disconnected",-1);
                } catch (IOException e2) {

                }
            }
            if(ok2==false||!btSocket.isConnected()){

                if (bcrbtLibCallback != null) bcrbtLibCallback.onConnectResult(msg, -1);
                return;
            }
            // These flags are set only after the socket reports connected. transmitCommand needs
            // them to take the RFCOMM branch during the handshake that follows.
            last_connect_type=1;
            BT_ENABLE = true;

            try{Thread.sleep(300);}catch(InterruptedException ex){ex.printStackTrace();}
            try {
                outStream = btSocket.getOutputStream();
                inStream = btSocket.getInputStream();
                Thread.sleep(200);
                byte[] outBuff = new byte[1024];
                // The handshake always runs once here. BCRBT_EN_SM may run it a second time when
                // the firmware version is 150 or higher.
                BCRBT_Control(CTL_CMD_BCRBT_RDR_SET_CHANNEL, new byte[]{(byte)0x84, (byte)0x00, (byte)0x08}, outBuff);
                Log.e(TAG,"BCRBT_EN_SM @initializeBT");
                // msg is overwritten each time. Only the firmware version string is used; the name
                // and serial results are discarded.
                msg=BCRBT_GetReaderName();
                msg= BCRBT_GetFirmwareVersion();
                if(msg.length()>0)
                    BCRBT_EN_SM(msg);
                msg=BCRBT_GetSerialNumber();
            } catch (IOException e) {
                try {
                    btSocket.close();
                } catch (IOException e2) {e2.printStackTrace();}
            }

            try{Thread.sleep(300);}catch(InterruptedException ex){ex.printStackTrace();}
        } catch (Exception e) {


        }
    }

    /**
     * With BT_ENABLE true, type 1 closes both streams and the socket, and type 3 calls
     * disable_ble. With BT_ENABLE false, it stops the USB reader, waits 250 ms and closes sPort.
     * Any exception gives false.
     */
    private  boolean disconnect()
    {
        boolean ok=true;
        try{
            if(BT_ENABLE==true) {
                if( last_connect_type==1) {
                    outStream.close();
                    inStream.close();
                    btSocket.close();
                }else if(last_connect_type==3){
                    disable_ble();
                }
            }else{
                stopIoManager();
                Thread.sleep(250);
                sPort.close();
            }
        }catch(Exception e){
            ok=false;
        }
        return ok;
    }

    /**
     * Nulls the field after stopping, so a second call does nothing.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Builds the frame into a 1024-byte buffer and exchanges it through sendRecv. A reply of
     * exactly 00 00 or of zero bytes is sent once more, and the second result is returned whatever
     * it is. A null reply from sendRecv throws on .length, and the catch then ends the loop,
     * returning null.
     */
    private byte[] transmitCommand(int cmd, int cls, byte[] vIn, int sleepTime, boolean trailer) {
        boolean check = false;
        byte[] respObject = null;
        byte[] data=null;
        byte[] retObject = null;
        int l = 0;
        int retry = 0;

        int send_sleep_time=sleepTime;
        // Only the BLE fingerprint image export (no input, 25000 ms) gets 5000 ms extra, making
        // 30000 ms.
        if(last_connect_type==3&&cls==CLASS_BIO&&vIn==null) {
            if(sleepTime==25000) {
                send_sleep_time += 5000;

            }
        }
        do { // an empty or 0000 response is retried once
            try {
                data = new byte[1024];
                if(vIn!=null)
                    l=vIn.length;
                else l=0;
                // generateBCRBTFrame returns the frame length, and l is reused to trim the frame
                // to exactly that size.
                l=bcrbtApi.generateBCRBTFrame(cmd,cls,vIn,l,data);
                retObject = new byte[l];
                System.arraycopy(data, 0, retObject, 0, retObject.length);
                respObject = sendRecv(retObject, send_sleep_time, trailer);

                // Example: a first reply of 00 00 sets respObject to null and retry to 1, and
                // continue resends. If the second reply is 00 00 again, it takes the else branch
                // and is returned as is.
                if (respObject.length == 2&&retry==0) {
                    if (respObject[0] == 0x00 && respObject[1] == 0x00) {
                        check = false;
                        respObject = null;
                        retry = 1;
                    } else {
                        check = true;
                    }
                } else if(respObject.length == 0&&retry==0) {
                    check = false;
                    respObject = null;
                    retry = 1;
                }else{
                    check = true;
                    break;
                }
                if(check==false) continue;


            } catch (Exception ex) {
            }
            break;
        } while(true);
        return respObject;
    }

    /**
     * Sends one frame and turns the reply into data. Over Bluetooth, a reply that fails
     * BCRBTCheckResp is resent once. A timeout rebuilds the RFCOMM link before resending (BLE just
     * resends). Over USB, there are up to two attempts, each purging, writing and collecting with
     * get_frame2 for sleepTime+50 ms. All exceptions end in a null return.
     */
    private byte[] sendRecv(byte[] vInBuffer, int sleepTime, boolean trailer) {

        byte[] respObject = new byte[60000];
        byte[] resp_data = new byte[60000];
        byte[] tmp_data = new byte[60000];
        byte[] data=null;
        int rstatus = -1;
        int l_data=0;
        try {
            if (BT_ENABLE == true) {
                rstatus = BCRBT_tx_rx(vInBuffer, vInBuffer.length, sleepTime);


                if (rstatus == SE_RESP_OK && l_resp_cmd > 0){
                    // BCRBTCheckResp receives the raw reply, its length and bytes 4 to 7 of the
                    // request frame, and writes the payload to resp_data. A result of 0 or less
                    // means the reply was rejected.
                    l_data=bcrbtApi.BCRBTCheckResp(resp_cmd,l_resp_cmd,vInBuffer[4],vInBuffer[5],vInBuffer[6],vInBuffer[7],resp_data);
                    if(l_data<=0) {
                        displaydebug("retry ... Case 1: " + "Wrong CRC/Data pattern?");

                        rstatus = BCRBT_tx_rx(vInBuffer, vInBuffer.length, sleepTime);
                        if (rstatus == SE_RESP_OK && l_resp_cmd > 0){
                            l_data=bcrbtApi.BCRBTCheckResp(resp_cmd,l_resp_cmd,vInBuffer[4],vInBuffer[5],vInBuffer[6],vInBuffer[7],resp_data);
                            if(l_data>0) {
                                respObject = new byte[l_data];
                                System.arraycopy(resp_data, 0, respObject, 0, respObject.length);
                            }
                        }

                    }else{
                        respObject = new byte[l_data];
                        System.arraycopy(resp_data, 0, respObject, 0, respObject.length);
                    }

                }else{  // retry
                    // Only the RFCOMM link is rebuilt. disconnect plus initializeBT reopen the
                    // socket and rerun the handshake and identity reads before the resend.
                    if(last_connect_type!=3){
                        displaydebug("retry ... Case 2: " + "Timeout or abnormal" );
                        displaydebug("Disconnect BT...");
                        disconnect();
                        displaydebug("Connect BT...");
                        initializeBT();
                        displaydebug("try again BT...");
                    }

                    rstatus = BCRBT_tx_rx(vInBuffer, vInBuffer.length, sleepTime);
                    if (rstatus == SE_RESP_OK && l_resp_cmd > 0) {
                        l_data=bcrbtApi.BCRBTCheckResp(resp_cmd,l_resp_cmd,vInBuffer[4],vInBuffer[5],vInBuffer[6],vInBuffer[7],resp_data);
                        if(l_data>0) {
                            respObject = new byte[l_data];
                            System.arraycopy(resp_data, 0, respObject, 0, respObject.length);
                        }
                    }
                }
            }else if (BT_ENABLE==false) {
                int ret_len = 0;
                int retry_count = 0;
                int l_tmp_rx = 0;
                // ret_len only flags success (set to 3) and stops the loop. retry_count caps the
                // work at two passes.
                do{
                    if(retry_count>0) {
                        Thread.sleep(100);
                        // Before a retry, it pauses 100 ms and clears the bytes of the previous
                        // attempt.
                        Arrays.fill(tmp_data, 0, tmp_data.length-1, (byte) 0);
                    }
                    displaydebug(">>"+toHexString(vInBuffer, 0, vInBuffer.length));
                    sPort.purgeHwBuffers(true, true);
                    sPort.write(vInBuffer, 50);
                    // get_frame2 receives 50 ms more than the caller's wait. Example: SLEEP 2500
                    // gives 2550 ms, which is 102 polls of 25 ms.
                    l_tmp_rx = get_frame2(tmp_data,sleepTime+50);

                    // More than 4 bytes are needed before the reply is checked; anything shorter
                    // counts as a timeout.
                    if (l_tmp_rx > 4) {
                        displaydebug("<<"+toHexString(tmp_data, 0, l_tmp_rx));
                        System.arraycopy(tmp_data,0,resp_cmd,0,l_tmp_rx);
                        l_resp_cmd = l_tmp_rx;

                        l_data = bcrbtApi.BCRBTCheckResp(resp_cmd, l_resp_cmd, vInBuffer[4], vInBuffer[5], vInBuffer[6], vInBuffer[7], resp_data);
                        if (l_data > 0) {
                            System.arraycopy(resp_data, 0, respObject, 0, l_data);
                            ret_len = 3;
                        } else {
                            Log.e(TAG, "sendRecv wrong CRC, rerty_count: "+retry_count+" l_tmp_rx: "+l_tmp_rx+" l_by_resp: "+l_data);
                            /* retry if wrong crc */
                        }
                    } else {
                        Log.e(TAG,"sendRecv Timeout, rerty_count: "+retry_count+" l_tmp_rx: "+l_tmp_rx+" sleep: "+sleepTime);
                        /* retry if timeout/no response */
                    }
                    retry_count++;
                } while(retry_count<2 && ret_len==0 );

            }


            // Payload layout: byte 0 is the status, bytes 1–2 are a big-endian length, and data
            // starts at byte 3. Example: 01 00 06 followed by six bytes returns the first four, or
            // all six when trailer is true. When no valid frame arrived, respObject is still all
            // zeros, so the else branch yields 00 00 and lastError "0000", which transmitCommand
            // retries.
            if (respObject[0] == 0x01 || respObject[0] == 0x03) {
                int respLen = ((respObject[1]<<8) & 0xff00) | (respObject[2] & 0xff);
                // A length of exactly 2 always returns those two bytes, whether or not trailer is
                // set.
                if (respLen == 0x02) {
                    data = new byte[2];
                    data[0] = respObject[3];
                    data[1] = respObject[4];
                } else {
                    if (!trailer)
                        respLen -= 2;

                    data = new byte[respLen];
                    System.arraycopy(respObject, 3, data, 0, data.length);
                }
                lastError = STATUS_PASS;
            } else {
                // Any other status byte returns bytes 3–4 and stores them as hex. Example: 02 00
                // 02 6A 82 sets lastError to "6A82".
                data = new byte[2];
                data[0] = respObject[3];
                data[1] = respObject[4];
                lastError =toHex(data, data.length);
            }
        } catch(Exception e){
        }
        return data;
    }


    /**
     * The raw frame from the last exchange, written by BCRBT_tx_rx or the USB branch of sendRecv.
     * BCRBT_tx_rx zeroes l_resp_cmd on entry, so an old frame is never checked again.
     */
    private byte[] resp_cmd = new byte[60000];
    private int l_resp_cmd = 0;
    /**
     * Status codes. BCRBT_tx_rx returns SE_RESP_OK, SE_RESP_error_unknown or
     * SE_RESP_error_message_abnormal, which is (0 - 12) - 18 = -30.
     */
    private int SE_RESP_OK = 0;
    private int SE_RESP_error_unknown = -255;
    int SE_RESP_error_checksum = 0 - 1;
    int SE_RESP_error_format = 0 - 2;
    int SE_RESP_error_frame = 0 - 3;
    int SE_RESP_error_ACK = 0 - 4;
    int SE_RESP_error_ERROR_FRAME = 0 - 5;
    int SE_RESP_error_STRUCT_CMD = 0 - 6;
    int SE_RESP_error_SEND_CMD = 0 - 7;
    int SE_RESP_error_SEND_NACK = 0 - 8;
    int SE_RESP_error_SEND_ACK = 0 - 9;
    int SE_RESP_error_GET_ACK = 0 - 10;
    int SE_RESP_error_GET_RESP = 0 - 11;
    int SE_RESP_error_APPLICATION_LEVEL = 0 - 12;
    int SE_RESP_error_TIME_OUT = 0 - 13;
    private int SE_RESP_error_message_abnormal = (0 - 12) - 18;
    /**
     * BCRBT_tx_rx sets 1 for a timeout or stalled input and 2 for no frame; the value is not read
     * here.
     */
    private int last_error_status = 0;
    /**
     * displaydebug prints only when this is 1. At its initial 0, all debug output is silent.
     */
    private int log_enable = 0;

    /**
     * Reads sPort directly in 15 ms reads until the frame is as long as its header says. The
     * budget of timeout+50 is counted as 15 per read, not by the clock. Returns the accumulated
     * length, the last read length, or -1; a first chunk not starting 55 AA gives -1. sendRecv
     * uses get_frame2 instead.
     */
    private int get_frame(byte[] data, int timeout) {
        int wcount = 15;
        int stop_loop = 0;
        byte[] data_temp = new byte[64*1024];
        byte[] data_acc = new byte[64*1024];
        int l_temp = 0;
        int l_count = 0;
        int content_length = 0;
        int l_limit = timeout+50;
        int l_data = 0;
        do {
            try {
                 l_data =  sPort.read(data_temp, 15);
            } catch (Exception e) {
            }
            displaydebug("..."+toHexString(data_temp, 0,l_data)+".....{"+l_data+")..."+l_temp+", "+content_length+", "+l_count);
            l_count=l_count+wcount;
            if(l_count<l_limit)
            {
                // A first read counts as a frame start only if it has more than 10 bytes. Shorter
                // first reads are ignored.
                if(l_data>10&&l_temp==0) {  // start frame
                    if(data_temp[0] == (byte)0x55 && data_temp[1] == (byte)0xAA ) {
                        // Frame length is 2 plus the big-endian value in bytes 2–3. Example: 55 AA
                        // 00 0A is complete at 12 bytes.
                        content_length = ((data_temp[2]&0xff)*256 + (data_temp[3]&0xff));
                        if(l_data==2+content_length) {
                            System.arraycopy(data_temp, 0, data, 0, l_data);
                            stop_loop=1;
                        }
                        else {
                            System.arraycopy(data_temp, 0, data_acc, 0, l_data);
                            l_temp = l_data;
                        }
                    }else{
                        return -1;
                    }
                }else if(l_temp>0&&l_data>0){   // continue frame
                    content_length = ((data_acc[2]&0xff)*256 + (data_acc[3]&0xff));
                    System.arraycopy(data_temp, 0, data_acc, l_temp, l_data);
                    l_temp = l_temp + l_data;
                    if(l_temp==2+content_length) {
                        System.arraycopy(data_acc, 0, data, 0, l_temp);
                        stop_loop = 1;
                    }
                }
            }else{
                stop_loop =1;
            }
        }
        while(stop_loop==0);

        if(l_temp>0){
            return l_temp;
        }else if(l_data>0&&l_temp==0){
            return l_data;
        }else
            return -1;


    }
    /**
     * Polls usb_rx_buffer every 25 ms for up to timeout ms, counted by sleeps rather than the
     * clock. It finishes when more than 10 bytes start with 55 AA and total exactly 2 + the header
     * length. A wrong header returns -1 at once; a timeout returns the bytes collected, or -1 if
     * none.
     */
    private int get_frame2(byte[] data, int timeout) {
        int stop_loop = 0;
        int l_temp = 0;
        int l_count = 0;
        int l_limit = timeout;
        // Clears the first byte so a header left from an earlier frame in the caller's buffer
        // cannot pass the 55 AA check.
        data[0] = 0;
        int l_data = 0;
        do {
            // onNewData appends on the reader thread under the same lock, so no byte arrives
            // between the copy and the reset.
            synchronized (mListener) {
                if(usb_rx_count>0){
                    // At most the free space in data is copied. Anything beyond it is discarded by
                    // the reset below.
                    int l_copy = Math.min(usb_rx_count, data.length - l_data);
                    if (l_copy > 0) {
                        System.arraycopy(usb_rx_buffer,0,data,l_data,l_copy);
                        l_temp = l_temp+l_copy;
                        l_data+=l_copy;
                    }
                    usb_rx_count = 0;

                }
            }



            if(l_temp>10) {
                if ((data[0] == (byte) 0x55 && data[1] == (byte) 0xAA)) {
                    long contentlength;
                    contentlength=(data[2]&0xff)*256 + (data[3]&0xff);
                    // A header length of zero never completes, so the loop waits out the timeout.
                    if(contentlength!=0){
                        // Example: 55 AA 01 F4 announces 500 bytes, so the frame is complete at
                        // 502. If more bytes arrive than announced, the sizes never match, and the
                        // loop runs to the timeout and returns the total.
                        if(l_temp==(2+contentlength)){
                            stop_loop=1;
                        }
                    }
                }else{
                    return -1;
                }
            }

            if(stop_loop==0) {
                if (l_count < l_limit) {
                    int l_wait = 25;
                    try {
                        Thread.sleep(l_wait);
                    } catch (Exception e) {


                    }
                    l_count+=l_wait;
                } else {
                    stop_loop = -2;
                }
            }

        }
        while(stop_loop==0);

        if(l_temp>0){
            return l_temp;
        }else if(l_temp==0){

            return -1;
        }else
            return -1;


    }

    /**
     * Writes the command (at most 2048 bytes, the size of tmp_byte) and collects one 55 AA frame
     * into resp_cmd, returning SE_RESP_OK or a negative code. Over BLE, the wait grows by 500 ms
     * and the BLE buffer is cleared instead of calling inStream.reset.
     */
    private int BCRBT_tx_rx(byte[] cmd, int l_cmd, int timeout) {
        byte[] tmp_byte = new byte[2*1024];
        byte[] tmp_byte1 = new byte[60000];

        System.arraycopy(cmd, 0, tmp_byte, 0, l_cmd);
        int p_data_size=0;
        int l_byte = 0;
        int exit_loop = 0;
        int exit_count = 0;
        int response_byte = 0;
        int target_size = 0;
        int frame_size = 0;
        int stop_rx_count = 0;
        double time_count = 0;
        double start_rx = System.currentTimeMillis();
        l_resp_cmd = 0;
        // BLE gets 500 ms extra because its input comes through notification buffering in readBLE.
        if(last_connect_type==3){
            timeout+=500;
        }
        double time_timeout = timeout;
        try {
            // Any exception from reset or from clearing the buffer is ignored, and the send goes
            // ahead.
            if(last_connect_type!=3)
                inStream.reset();
            else
                clearBLE_rx();

        } catch (Exception e) {
        }
        try {
            if(last_connect_type!=3) {
                outStream.write(tmp_byte, 0, l_cmd);
                outStream.flush();
            }else {
                writeBLE(tmp_byte, 0, l_cmd);
                // Over BLE, long commands sleep two thirds of the wait before reading. Example:
                // image export is 30000 + 500 = 30500 ms, so it sleeps 20333 ms, leaving about
                // 10167 ms of the clock budget started before the write.
                if(last_connect_type==3&&timeout>20000) {
                    try {
                        Thread.sleep(2*timeout/3);
                    } catch (Exception ex) {
                    }
                }
            }

        } catch (Exception e) {
            return SE_RESP_error_unknown;
        }
        // The header-first loop runs only when last_connect_type is outside 1 to 3, such as 0.
        // RFCOMM and BLE links use the second loop below.
        if(last_connect_type!=3&&last_connect_type!=1&&last_connect_type!=2){
            do {
                // Reads only up to the 4-byte header first, so target_size is known before the
                // body is requested.
                if (response_byte == 0 || response_byte < 4) {
                    try {
                        l_byte = inStream.read(tmp_byte1, response_byte, 4 - response_byte);
                    } catch (Exception e) {
                    }
                    response_byte = response_byte + l_byte;
                    if (response_byte == 4) {
                        target_size = ((tmp_byte1[2] & 0xff) * 256 + (tmp_byte1[3] & 0xff));
                        // On a header other than 55 AA, it waits 200 ms, discards input and sends
                        // the command again.
                        if (tmp_byte1[0] == 0x55 && tmp_byte1[1] == (byte) 0xAA) {

                        } else {

                            try {
                                Thread.sleep(200);
                            } catch (Exception ex) {
                                return SE_RESP_error_unknown;
                            }
                            try {
                                if(last_connect_type!=3)
                                    inStream.reset();
                                else
                                    clearBLE_rx();
                                response_byte = 0;
                                target_size = 0;
                            } catch (Exception e) {
                                response_byte = 0;
                                target_size = 0;
                            }
                            try {
                                if(last_connect_type!=3) {
                                    outStream.write(tmp_byte, 0, l_cmd);
                                    outStream.flush();
                                }else{
                                    writeBLE(tmp_byte, 0, l_cmd);
                                }
                            } catch (Exception ex) {
                                return SE_RESP_error_unknown;
                            }
                            if (log_enable == 1)
                                displaydebug("Error]Retry TX..");
                        }
                    }
                } else {
                    // header received, read the rest of the frame
                    try {
                        l_byte = inStream.read(tmp_byte1, response_byte, target_size + 2 - response_byte);
                    } catch (Exception e) {
                    }
                    response_byte = response_byte + l_byte;
                }

                if (log_enable == 1) {
                    if (exit_count > 200)
                        displaydebug("response_byte = " + response_byte + ", exit_count = " + exit_count + ", target_size = " + target_size + ", stop_rx_count = " + stop_rx_count);
                }

                if (response_byte > 0) {
                    if (log_enable == 1) {
                        String mm= toHexString(tmp_byte1, 0, response_byte);
                        displaydebug("..." + mm);
                    }
                    // The frame is complete when exactly 2 + target_size bytes are present and
                    // there are more than 5.
                    if (response_byte == (target_size + 2) && response_byte > 5) {
                        exit_loop = 1;
                        frame_size = response_byte;
                    } else {
                        try {
                            Thread.sleep(5);
                        } catch (Exception ex) {
                            return SE_RESP_error_unknown;
                        }
                        exit_count = exit_count + 1;
                        // 30000 iterations of 5 ms is a cap of about 150 s; the clock check below
                        // usually ends the loop much sooner.
                        if (exit_count == 30000)
                            exit_loop = 1;
                    }
                    // Stall detection: once more than 5 bytes are held, 200 passes in a row
                    // without growth (about 1 s at 5 ms sleeps) give -30.
                    if (p_data_size == response_byte && response_byte > 5) {
                        stop_rx_count = stop_rx_count + 1;
                        if (stop_rx_count >= 200) {
                            if (log_enable == 1)
                                displaydebug("[Error]Timeout - lost of package");
                            last_error_status = 1;
                            return SE_RESP_error_message_abnormal;
                        }
                    } else {   // byte len
                        if (log_enable == 1)
                            displaydebug("response_byte = " + response_byte + ", p_data_size = " + p_data_size + ", exit_loop = " + exit_loop);
                        stop_rx_count = 0;
                    }

                    p_data_size = response_byte;
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (Exception ex) {
                        return SE_RESP_error_unknown;
                    }
                    exit_count = exit_count + 1;
                    if (exit_count == 30000) exit_loop = 1;
                }

                // Elapsed time is checked on every pass. Going over the budget clears l_resp_cmd
                // and returns -30.
                double end_time = System.currentTimeMillis();
                time_count = (end_time - start_rx);
                if (time_count > time_timeout) {
                    l_resp_cmd = 0;
                    if (log_enable == 1) {
                        String message = "[Error]Timeout > " + timeout;
                        displaydebug(message);
                    }
                    last_error_status = 1;
                    return SE_RESP_error_message_abnormal;
                }
            } while (exit_loop == 0);
            double end_time = System.currentTimeMillis();
            time_count = (end_time - start_rx);
            if (frame_size > 0) {
                if (log_enable == 1) {
                    displaydebug("<<" + toHexString(tmp_byte1, 0, frame_size) + "...(" + time_count + "ms)..." + frame_size);
                }
                System.arraycopy(tmp_byte1, 0, resp_cmd, 0, frame_size);
                l_resp_cmd = frame_size;

                if (frame_size > 20000) {
                    l_resp_cmd = frame_size;
                }
                return SE_RESP_OK;
            } else {
                if (log_enable == 1) {
                    String message = "[Error]Response: abnormal(No Response)";
                    displaydebug(message);
                }
                last_error_status = 2;
                return SE_RESP_error_message_abnormal;
            }
        }else {
            // Reads into all the remaining space (BLE through readBLE). A frame counts as complete
            // once at least 2 + target_size bytes arrive, so extra trailing bytes are allowed. A
            // header other than 55 AA here only discards input; it does not resend.
            do {
                try {

                    if (last_connect_type == 3) l_byte = readBLE(tmp_byte1, response_byte, tmp_byte1.length - response_byte);
                    else l_byte = inStream.read(tmp_byte1, response_byte, tmp_byte1.length - response_byte);
                    // readBLE returns 0 when nothing new is buffered, so the BLE case keeps
                    // polling until the clock budget runs out.
                    response_byte = response_byte + l_byte;

                    if (response_byte >= 4) {
                        target_size = ((tmp_byte1[2] & 0xff) * 256 + (tmp_byte1[3] & 0xff));
                        if (tmp_byte1[0] == 0x55 && tmp_byte1[1] == (byte) 0xAA) {
                            if (response_byte >= (target_size + 2) && response_byte > 5) {
                                exit_loop = 1;
                                frame_size = response_byte;
                            } else {
                                try {
                                    Thread.sleep(5);
                                } catch (Exception ex) {
                                    return SE_RESP_error_unknown;
                                }
                                exit_count = exit_count + 1;
                                if (exit_count == 30000)
                                    exit_loop = 1;
                            }
                        } else {
                            //Received data not belongs to us.
                            try {
                                Thread.sleep(200);
                            } catch (Exception ex) {
                                return SE_RESP_error_unknown;
                            }
                            try {
                                if (last_connect_type != 3) inStream.reset();
                                else clearBLE_rx();
                                response_byte = 0;
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The same stall rule as the first loop: 200 passes without new bytes after
                    // more than 5 give -30.
                    if (p_data_size == response_byte && response_byte > 5) {
                        stop_rx_count = stop_rx_count + 1;
                        if (stop_rx_count >= 200) {
                            last_error_status = 1;
                            return SE_RESP_error_message_abnormal;
                        }
                    } else {
                        stop_rx_count = 0;
                    }
                    p_data_size = response_byte;

                } catch (Exception e) {
                }
                double end_time = System.currentTimeMillis();
                time_count = (end_time - start_rx);
                if (time_count > time_timeout) {
                    l_resp_cmd = 0;
                    last_error_status = 1;
                    return SE_RESP_error_message_abnormal;
                }
            } while (exit_loop == 0);

            // The whole received run, including any extra bytes, is copied to resp_cmd for
            // BCRBTCheckResp.
            if (frame_size > 0) {
                System.arraycopy(tmp_byte1, 0, resp_cmd, 0, frame_size);
                l_resp_cmd = frame_size;

                if (frame_size > 20000) {
                    l_resp_cmd = frame_size;
                }
                return SE_RESP_OK;
            } else {
                last_error_status = 2;
                return SE_RESP_error_message_abnormal;
            }
        }
    }


    /**
     * Table-driven 16-bit CRC starting at 0. It covers bytes 0 to length-3, leaving out the final
     * two bytes, indexes the table with (crc ^ byte) & 0xFF and shifts crc right by 8. Example:
     * length 10 covers bytes 0–7. The result is returned high byte first.
     */
    private byte[] calCRC(byte[] buffer, int length) {
        int crcTable[] = {0x0000, 0xC0C1, 0xC181, 0x0140, 0xC301,
                0x03C0, 0x0280, 0xC241, 0xC601, 0x06C0, 0x0780, 0xC741, 0x0500, 0xC5C1,
                0xC481, 0x0440, 0xCC01, 0x0CC0, 0x0D80, 0xCD41, 0x0F00, 0xCFC1, 0xCE81,
                0x0E40, 0x0A00, 0xCAC1, 0xCB81, 0x0B40, 0xC901, 0x09C0, 0x0880, 0xC841,
                0xD801, 0x18C0, 0x1980, 0xD941, 0x1B00, 0xDBC1, 0xDA81, 0x1A40, 0x1E00,
                0xDEC1, 0xDF81, 0x1F40, 0xDD01, 0x1DC0, 0x1C80, 0xDC41, 0x1400, 0xD4C1,
                0xD581, 0x1540, 0xD701, 0x17C0, 0x1680, 0xD641, 0xD201, 0x12C0, 0x1380,
                0xD341, 0x1100, 0xD1C1, 0xD081, 0x1040, 0xF001, 0x30C0, 0x3180, 0xF141,
                0x3300, 0xF3C1, 0xF281, 0x3240, 0x3600, 0xF6C1, 0xF781, 0x3740, 0xF501,
                0x35C0, 0x3480, 0xF441, 0x3C00, 0xFCC1, 0xFD81, 0x3D40, 0xFF01, 0x3FC0,
                0x3E80, 0xFE41, 0xFA01, 0x3AC0, 0x3B80, 0xFB41, 0x3900, 0xF9C1, 0xF881,
                0x3840, 0x2800, 0xE8C1, 0xE981, 0x2940, 0xEB01, 0x2BC0, 0x2A80, 0xEA41,
                0xEE01, 0x2EC0, 0x2F80, 0xEF41, 0x2D00, 0xEDC1, 0xEC81, 0x2C40, 0xE401,
                0x24C0, 0x2580, 0xE541, 0x2700, 0xE7C1, 0xE681, 0x2640, 0x2200, 0xE2C1,
                0xE381, 0x2340, 0xE101, 0x21C0, 0x2080, 0xE041, 0xA001, 0x60C0, 0x6180,
                0xA141, 0x6300, 0xA3C1, 0xA281, 0x6240, 0x6600, 0xA6C1, 0xA781, 0x6740,
                0xA501, 0x65C0, 0x6480, 0xA441, 0x6C00, 0xACC1, 0xAD81, 0x6D40, 0xAF01,
                0x6FC0, 0x6E80, 0xAE41, 0xAA01, 0x6AC0, 0x6B80, 0xAB41, 0x6900, 0xA9C1,
                0xA881, 0x6840, 0x7800, 0xB8C1, 0xB981, 0x7940, 0xBB01, 0x7BC0, 0x7A80,
                0xBA41, 0xBE01, 0x7EC0, 0x7F80, 0xBF41, 0x7D00, 0xBDC1, 0xBC81, 0x7C40,
                0xB401, 0x74C0, 0x7580, 0xB541, 0x7700, 0xB7C1, 0xB681, 0x7640, 0x7200,
                0xB2C1, 0xB381, 0x7340, 0xB101, 0x71C0, 0x7080, 0xB041, 0x5000, 0x90C1,
                0x9181, 0x5140, 0x9301, 0x53C0, 0x5280, 0x9241, 0x9601, 0x56C0, 0x5780,
                0x9741, 0x5500, 0x95C1, 0x9481, 0x5440, 0x9C01, 0x5CC0, 0x5D80, 0x9D41,
                0x5F00, 0x9FC1, 0x9E81, 0x5E40, 0x5A00, 0x9AC1, 0x9B81, 0x5B40, 0x9901,
                0x59C0, 0x5880, 0x9841, 0x8801, 0x48C0, 0x4980, 0x8941, 0x4B00, 0x8BC1,
                0x8A81, 0x4A40, 0x4E00, 0x8EC1, 0x8F81, 0x4F40, 0x8D01, 0x4DC0, 0x4C80,
                0x8C41, 0x4400, 0x84C1, 0x8581, 0x4540, 0x8701, 0x47C0, 0x4680, 0x8641,
                0x8201, 0x42C0, 0x4380, 0x8341, 0x4100, 0x81C1, 0x8081, 0x4040,
        };

        int crc = 0x0000;   // 初始值
        byte[] reCRC = new byte[2];
        int ch = 0;
        for (int i = 0; i < length - 2; i++) {
            ch = buffer[i] & 0xFF;
            crc = crcTable[(crc ^ ch) & 0xff] ^ (crc >> 8);
        }
        reCRC[0] = (byte) ((crc & 0xff00) >> 8);    //高位转到前面
        reCRC[1] = (byte) (crc & 0xff);
        return reCRC;
    }

    /**
     * Debug output goes to standard output, not the Android log, and only when log_enable is 1.
     */
    private void displaydebug(String data) {
        if(log_enable==1) {
            System.out.println(data);
        }
    }

    /**
     * Formats rows of 16 bytes, each headed by "0x" and an 8-digit offset, followed by an ASCII
     * column. A short last row is padded with (16 - n) * 3 + 1 spaces so its ASCII column lines
     * up. Example: 20 bytes leave a 4-byte row padded with 37 spaces.
     */
    public static String dumpHexString(byte[] array) {
        return dumpHexString(array, 0, array.length);
    }

    private static String dumpHexString(byte[] array, int offset, int length) {
        StringBuilder result = new StringBuilder();

        byte[] line = new byte[16];
        int lineIndex = 0;

        result.append("\n0x");
        result.append(toHexString(offset));

        for (int i = offset; i < offset + length; i++) {
            if (lineIndex == 16) {
                result.append(" ");

                for (int j = 0; j < 16; j++) {
                    // Shows only bytes 0x21–0x7D as characters. Space, 0x7E and above, and bytes
                    // 0x80 and up (negative as Java bytes) print as '.'.
                    if (line[j] > 0x20 && line[j] < 0x7e) {
                        result.append(new String(line, j, 1));
                    } else {
                        result.append(".");
                    }
                }

                result.append("\n0x");
                result.append(toHexString(i));
                lineIndex = 0;
            }

            byte b = array[i];
            result.append(" ");
            result.append(HEX_DIGITS[(b >>> 4) & 0x0F]);
            result.append(HEX_DIGITS[b & 0x0F]);

            line[lineIndex++] = b;
        }

        if (lineIndex != 16) {
            int count = (16 - lineIndex) * 3;
            count++;
            for (int i = 0; i < count; i++) {
                result.append(" ");
            }

            for (int i = 0; i < lineIndex; i++) {
                if (line[i] > 0x20 && line[i] < 0x7e) {
                    result.append(new String(line, i, 1));
                } else {
                    result.append(".");
                }
            }
        }

        return result.toString();
    }
    public static String toHexString(byte b) {
        return toHexString(toByteArray(b));
    }

    private static String toHexString(byte[] array) {
        return toHexString(array, 0, array.length);
    }

    /**
     * Uppercase, two characters per byte. Example: 0A FF gives "0AFF". Input of 1000 bytes or more
     * is cut to its first 1000 bytes (2000 characters).
     */
    private static String toHexString(byte[] array, int offset, int length) {
        char[] buf = new char[length * 2];
        if(length<1000) {
            int bufIndex = 0;
            for (int i = offset; i < offset + length; i++) {
                byte b = array[i];
                buf[bufIndex++] = HEX_DIGITS[(b >>> 4) & 0x0F];
                buf[bufIndex++] = HEX_DIGITS[b & 0x0F];
            }

            return new String(buf);
        }else{
            // only the first 1000 bytes are converted
            char[] buf2= new char[2*1000];
            int bufIndex = 0;
            for (int i = offset; i < offset + 1000; i++) {
                byte b = array[i];
                buf2[bufIndex++] = HEX_DIGITS[(b >>> 4) & 0x0F];
                buf2[bufIndex++] = HEX_DIGITS[b & 0x0F];
            }
            return new String(buf2);
        }
    }

    private static String toHexString(int i) {
        return toHexString(toByteArray(i));
    }

    public static String toHexString(short i) {
        return toHexString(toByteArray(i));
    }

    private static byte[] toByteArray(byte b) {
        byte[] array = new byte[1];
        array[0] = b;
        return array;
    }

    /**
     * Big-endian. Example: 0x1234 gives 00 00 12 34, and toHexString(int) turns that into
     * "00001234".
     */
    private static byte[] toByteArray(int i) {
        byte[] array = new byte[4];
        array[3] = (byte) (i & 0xFF);
        array[2] = (byte) ((i >> 8) & 0xFF);
        array[1] = (byte) ((i >> 16) & 0xFF);
        array[0] = (byte) ((i >> 24) & 0xFF);
        return array;
    }

    private static byte[] toByteArray(short i) {
        byte[] array = new byte[2];
        array[1] = (byte) (i & 0xFF);
        array[0] = (byte) ((i >> 8) & 0xFF);
        return array;
    }

    /**
     * Accepts 0–9, A–F and a–f; any other character throws a RuntimeException.
     */
    private static int toByte(char c) {
        if (c >= '0' && c <= '9') return (c - '0');

        if (c >= 'A' && c <= 'F') return (c - 'A' + 10);

        if (c >= 'a' && c <= 'f') return (c - 'a' + 10);

        throw new RuntimeException("Invalid hex char '" + c + "'");
    }

    /**
     * Reads characters in pairs, so the string length must be even. Example: "0aFF" gives 0A FF.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int length = hexString.length();
        byte[] buffer = new byte[length / 2];

        for (int i = 0; i < length; i += 2) {
            buffer[i / 2] = (byte) ((toByte(hexString.charAt(i)) << 4) | toByte(hexString.charAt(i + 1)));
        }

        return buffer;
    }
    /**
     * BigInteger with sign 1 treats the bytes as unsigned. The format pads to two digits per byte
     * so leading zeros stay. Example: 00 9F gives "009F".
     */
    public String toHex_abc(byte[] bytes,int bytes_size){
        if(bytes_size>0){
            byte[] bytestemp = new byte[bytes_size];
            for (int i =0; i<bytes_size;i++) {
                bytestemp[i] = bytes[i];
            }
            BigInteger bi = new BigInteger(1, bytestemp);
            return String.format("%0" + (bytestemp.length << 1) + "X", bi);
        }else{
            return "";
        }

    }
    /**
     * Used for lastError and for checkResp's "9000" comparison. A status of 90 00 becomes "9000".
     */
    private String toHex(byte[] bytes,int bytes_size){
        if(bytes_size>0){
            byte[] bytestemp = new byte[bytes_size];
            System.arraycopy(bytes,0,bytestemp,0,bytes_size);

            BigInteger bi = new BigInteger(1, bytestemp);
            return String.format("%0" + (bytestemp.length << 1) + "X", bi);
        }else{
            return "";
        }
    }

    /**
     * dest must hold at least src.length bytes. A null src throws, and control's outer catch turns
     * that into -1.
     */
    private byte[] copy(byte[] src, byte[] dest) {
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }

    private byte[] concat(byte[]... arrays) {
        int total = 0;
        for (byte[] array : arrays) {
            total += array.length;
        }
        byte[] result = new byte[total];
        int pos = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    /**
     * Command codes are only meaningful within a class. For example, 0x30 is CMD_CL_ENABLE under
     * CLASS_CONTACTLESS and CMD_SCARD_ENABLE under CLASS_CONTACT.
     */
    private static final int CMD_CL_ENABLE = 0x30;
    private static final int CMD_CL_DISABLE = 0x31;
    private static final int CMD_CL_TRANSMIT = 0x34;

    private static final int CMD_SCARD_ENABLE = 0x30;
    private static final int CMD_SCARD_DISABLE = 0x31;
    private static final int CMD_SCARD_FINISHED = 0x3B;
    private static final int CMD_SCARD_CHECK_PRESENCE = 0x32;
    private static final int CMD_SCARD_CONFIGURE = 0x33;
    private static final int CMD_SCARD_WARM_RESET = 0x35;
    private static final int CMD_SCARD_PPC_NEGOTIATION = 0x36;
    private static final int CMD_SCARD_SEND = 0x34;
    private static final int CMD_SCARD_GET_INTERFACE = 0x37;
    private static final int CMD_SCARD_SET_INTERFACE = 0x137;

    private static final int CMD_LCD_INIT = 0x01;
    private static final int CMD_LCD_OFF = 0x02;
    private static final int CMD_LCD_PIX_CLR = 0x04;
    private static final int CMD_LCD_WRITE_LINE = 0x07;
    private static final int CMD_LCD_CLEAR_LINE = 0x08;

    private static final int CMD_LCD_BIO_ENABLE = 0x03;
    /**
     * These LCD codes share the low byte 0x03 and differ in the high byte. Example: 0x103 is 1 <<
     * 8 | 0x03.
     */
    private static final int CMD_LCD_BIO_FAIL = 0x103;
    private static final int CMD_LCD_BIO_MATCH = 0x203;
    private static final int CMD_LCD_BIO_NOTMATCH = 0x303;
    private static final int CMD_LCD_BIO_ENROLLOK = 0x403;
    private static final int CMD_LCD_BIO_ENROLLFAIL = 0x503;

    private static final int CMD_LCD_INSERTCARD = 0x603;
    private static final int CMD_LCD_PLACETHUMB = 0x703;

    private static final int CMD_LCD_READY = 0x803;
    private static final int CMD_LCD_ERROR = 0x903;
    private static final int CMD_LCD_FILL_BUFFER = 0x600;
    private static final int CMD_LCD_DISPLAY_BUFFER = 0x500;
    private static final int CMD_LCD_PIX_DIS = 0x104;

    private static final int CMD_BIO_ON = 0x01;
    private static final int CMD_BIO_OFF = 0x00;

    private static final int CMD_BIO_ENROLL = 0x02;
    private static final int CMD_BIO_VERIFY = 0x04;
    private static final int CMD_BIO_GETFPIMAGE = 0x05;
    private static final int CMD_BUZZER_OFF = 0x00;
    private static final int CMD_BUZZER_ON = 0x01;

    private static final int CMD_READER_NAME = 0x01;
    private static final int CMD_SWITCH_READER = 0x02;
    private static final int CMD_SWITCH_BIO = 0x03;
    private static final int CMD_BATTERY_LEVEL = 0x02;
    private static final int CMD_SERIAL_NUMBER = 0x06;
    private static final int CMD_FIRMWARE_VERSION= 0x3F;
    private static final int CMD_RDR_BACKLIGHT_ON = 0x03;
    private static final int CMD_RDR_BACKLIGHT_OFF = 0x04;
    private static final int CMD_RDR_SET_DATETIME = 0x05;
    private static final int CMD_RDR_GET_SN = 0x06;
    private static final int CMD_RDR_SET_SN = 0x07;

    private static final int CMD_RDR_KEYSET = 0x41;
    private static final int CMD_RDR_SET_CHANNEL = 0x42;

    private static final int CMD_EEPROM_WRITE = 0x00;
    private static final int CMD_EEPROM_READ = 0x01;
    private static final int CMD_EEPROM_ERASE_ALL = 0x02;

    /**
     * sendRecv tests the status byte against the literals 0x01 and 0x03, the same values as
     * CONSTANT_PASS and CONSTANT_WARNING.
     */
    private static final int CONSTANT_PASS = 0x01;
    private static final int CONSTANT_FAIL = 0x02;
    private static final int CONSTANT_WARNING = 0x03;

    private static final int CMD_MYKAD_INIT = 0x00;
    private static final int CMD_MYKAD_GET_NAME = 0x01;
    private static final int CMD_MYKAD_GET_IDNUM = 0x02;
    private static final int CMD_MYKAD_GET_GENDER = 0x03;
    private static final int CMD_MYKAD_GET_BIRTHDATE = 0x04;

    private static final int CMD_MYKAD_GET_PHOTO1 = 0x06;
    private static final int CMD_MYKAD_GET_PHOTO2 = 0x07;

    private static final int CMD_MYKAD_VERIFY_RTHUMB = 0x0B;
    private static final int CMD_MYKAD_VERIFY_LTHUMB = 0x0C;
    private static final int CMD_MYKAD_READ_JPN_FULL = 0x0D;
    private static final int CMD_MYKAD_READ_IMM_FULL = 0x0E;
    private static final int CMD_MYKAD_READ_JPJ_FULL = 0x0F;
    private static final int CMD_MYKAD_GET_RACE = 0x1D;
    private static final int CMD_MYKAD_GET_RELIGION = 0x1E;

    /**
     * The address, postcode, city and state commands share low byte 0x05 and differ in the high
     * byte, which runs from 1 to 6.
     */
    private static final int CMD_MYKAD_GET_ADDRESS1 = 0x105;
    private static final int CMD_MYKAD_GET_ADDRESS2 = 0x205;
    private static final int CMD_MYKAD_GET_ADDRESS3 = 0x305;
    private static final int CMD_MYKAD_GET_CITY = 0x505;
    private static final int CMD_MYKAD_GET_POSTCODE = 0x405;
    private static final int CMD_MYKAD_GET_STATE = 0x605;

    /**
     * getField sends this command with a 4-byte parameter: a big-endian offset followed by a
     * big-endian chunk size.
     */
    private static final int CMD_MYKAD_GET_PHOTO_FULL = 0x106;


    /**
     * isValidMykadApp accepts only JPN, JPJ and IMM, so KPM and KKM are refused by selectApp and
     * have no readApp case.
     */
    private static final int MYKAD_APP_JPN = 0x00;
    private static final int MYKAD_APP_JPJ = 0x01;
    private static final int MYKAD_APP_IMM = 0x02;
    private static final int MYKAD_APP_KPM = 0x03;
    private static final int MYKAD_APP_KKM = 0x04;

    /**
     * Second argument to generateBCRBTFrame, selecting which part of the reader a command
     * addresses.
     */
    private static final int CLASS_READER = 0x30;
    private static final int CLASS_CONTACT = 0x00;
    private static final int CLASS_CONTACTLESS = 0x10;
    private static final int CLASS_ISO_14443 = 0x11;
    private static final int CLASS_MIFARE_CLASSIC = 0x12;

    private static final int CLASS_LCD = 0x34;
    private static final int CLASS_BIO = 0x31;
    private static final int CLASS_BUZZER = 0x39;
    private static final int CLASS_BLUETOOTH = 0x40;
    private static final int CLASS_EEPROM = 0x41;
    private static final int CLASS_MYKAD = 0x37;

    private static final int CMD_MYKAD_THUMB_CONTINUE = 0x0A;

    private static final String STATUS_PASS = "9000";
    /**
     * SLEEP (2500 ms) is the default wait for most single reads. initCmd uses SLEEP_def (500 ms)
     * instead.
     */
    private static int SLEEP = 2500;
    /**
     * Public and static, starting true. It chooses the Bluetooth or USB branch in sendRecv,
     * disconnect, switchBcr and getImage, independently of last_connect_type.
     */
    public static boolean BT_ENABLE = true;
    private static final int BAUD_RATE = 115200;
    private SerialPort usbPort = null;
    /**
     * connect() tries these device paths in order and stops at the first one that opens.
     */
    private static final String[] USB_DEVICES = { "/dev/ttyACM0", "/dev/ttyACM1",
            "/dev/ttyACM2", "/dev/ttyACM3", "/dev/ttyACM4" };

    /**
     * Static, so every instance shares the one USB serial port opened by BCRBT_Connect(int, ...).
     */
    private static UsbSerialPort sPort = null;
    private int SLEEP_def = 500;

    public  void enable_ble(BluetoothLeService ble,BluetoothGatt btg,BluetoothGattCharacteristic tx,BluetoothGattCharacteristic rx){
        bcrbtApi = new BCRBT_API();
        icApi = new ImageCompressApi();
        bmpUtil = new AndroidBmpUtil();
        mBluetoothLeService=ble;
        mBluetoothGatt = btg;
        mcharacteristic_tx = tx;
        mcharacteristic_rx = rx;
        setCharacteristicNotification(mcharacteristic_rx, true);

        last_connect_type = 3;
        BT_ENABLE = true;
        BCRBT_EN_SM("V1.6.0.0");
        BCRBT_GetReaderName();
        BCRBT_GetFirmwareVersion();
        BCRBT_GetSerialNumber();
    }
    /**
     * Turns notifications off and drops every BLE reference. last_connect_type becomes 0, while
     * BT_ENABLE is left as it was.
     */
    private  void disable_ble(){
        //Turn off notification
        setCharacteristicNotification(mcharacteristic_rx, false);
        mBluetoothLeService=null;
        mBluetoothGatt = null;
        mcharacteristic_tx = null;
        mcharacteristic_rx = null;
        last_connect_type = 0;
    }

    /**
     * Payloads up to 20 bytes go in one write; longer ones are sent as 20-byte chunks plus a
     * remainder. Example: 47 bytes are sent as 20, 20 and 7. Always returns true.
     */
    private boolean writeBLE(byte[] data,int offset,int lens){
        if(lens<=20){
            writeBLE_sub(data,offset,lens);
        }else{
            // split into 20-byte packets
            int mtu_size=20;
            byte[] tmp_byte = new byte[mtu_size*5];

            int x = lens / mtu_size;
            int y = lens % mtu_size;
            int i = 0;

            for (i = 0; i < x; i++) {
                System.arraycopy(data, i*mtu_size+offset, tmp_byte, 0, mtu_size);
                writeBLE_sub(tmp_byte, 0, mtu_size);
            }
            if (y > 0) {
                System.arraycopy(data, i * mtu_size+offset, tmp_byte, 0, y);
                writeBLE_sub(tmp_byte, 0, y);
            }
        }
        return true;
    }

    /**
     * Copies the slice into a new array, sets it on the tx characteristic and writes it when the
     * UUID matches. A false from writeCharacteristic gets one retry after 100 ms. Returns true
     * whenever the UUID matches, whatever the write result.
     */
    private boolean writeBLE_sub(byte[]data,int offset, int lens){
        byte[] data2=new byte[lens];
        System.arraycopy(data, offset, data2, 0, data2.length);
        mcharacteristic_tx.setValue(data2);
        boolean status=false;
        if(UUID_BCRBT_BLE_TX.equals(mcharacteristic_tx.getUuid())) {
            status=mBluetoothGatt.writeCharacteristic(mcharacteristic_tx);
            if(status==false){
                try {Thread.sleep(100);}catch(Exception ex){}
                displaydebug("[Retry TX] BLE...len = "+lens);
                status=mBluetoothGatt.writeCharacteristic(mcharacteristic_tx);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when both arrays hold the same bytes, and -1 when either is null or they differ in
     * length or content.
     */
    private int comparebuff(byte[]buff1,byte[]buff2){
        if(buff1==null) return -1;
        if(buff2==null) return -1;
        if(buff1.length!=buff2.length) return -1;
        for(int i=0;i<buff1.length;i++){
            if(buff1[i]!=buff2[i]){
                return -1;
            }
        }
        return 0;
    }
    /**
     * Returns the service's current receive array, or an empty array when it has none.
     */
    public byte[] readBLE_sub(){
        byte[] data = new byte[0];

        byte[] rx_buffer = mBluetoothLeService.get_rx_buffer();
        if(rx_buffer !=null) {
            data=rx_buffer;
        }
        return data;
    }

    /**
     * Fetches from the service only while the buffered bytes do not yet form a complete frame
     * (header length in bytes 2–3, plus 2). It then returns up to length bytes from the read
     * offset, or 0 when nothing is pending. Example: 55 AA 00 08 plus 6 more bytes makes 10 = 8 +
     * 2, so no further fetch happens.
     */
    public int readBLE(byte[] omsg,int offset, int length){
        byte[] data=null;
        boolean check_valid=false;
        int l_omsg=0;
        if(tmp_rx_buffer_len > 6) {

            //check is complete frame or not
            if((tmp_rx_buffer[2]*256+tmp_rx_buffer[3]) + 2 == tmp_rx_buffer_len)  check_valid=true;
        }

        if(check_valid==false) {
            data = readBLE_sub();
            if (data.length > 0) {
                // Data that does not fit in the 64 KiB buffer is dropped.
                int l_copy = Math.min(data.length, tmp_rx_buffer.length - tmp_rx_buffer_len);
                if (l_copy > 0) {
                    System.arraycopy(data, 0, tmp_rx_buffer, tmp_rx_buffer_len, l_copy);
                    tmp_rx_buffer_len += l_copy;
                }
            }
        }
        l_omsg = tmp_rx_buffer_len - tmp_rx_buffer_offset;
        if(l_omsg >= length){
            System.arraycopy(tmp_rx_buffer,tmp_rx_buffer_offset,omsg,offset,length);
            tmp_rx_buffer_offset+=length;
            return length;

        }else if(l_omsg<length&&l_omsg>0){
            System.arraycopy(tmp_rx_buffer,tmp_rx_buffer_offset,omsg,offset,l_omsg);
            tmp_rx_buffer_offset+=l_omsg;
            return l_omsg;

        }else{
            return 0;
        }

    }
    /**
     * Allocates a fresh 64 KiB array on every call. It runs before each BLE transmit and after a
     * header other than 55 AA.
     */
    private void clearBLE_rx(){
        tmp_rx_buffer = new byte[64*1024];
        tmp_rx_buffer_offset=0;
        tmp_rx_buffer_len=0;
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic){
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables local notification for the characteristic. For the rx UUID it also
     * writes the client configuration descriptor, whose UUID comes from SampleGattAttributes.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled){
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // This is specific to BCRBT.
        if ( UUID_BCRBT_BLE_RX.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * One byte of a bitwise CRC, processed low bit first over 8 steps. When the low bits of crc
     * and value differ, crc is shifted right and XORed with the polynomial; otherwise it is only
     * shifted.
     */
    private int computeCRC(int crc, int value, int polynomial) {
        for (int i=0; i<8; i++) {
            if (((crc ^ value) & 1) == 1) {
                crc = (crc >> 1) ^ polynomial;
            } else {
                crc = crc >> 1;
            }
            value = value >> 1;
        }
        return crc;
    }

    /**
     * Builds an 11-byte switch frame and writes it without waiting for any reply. The transport is
     * chosen in order: BLE, then RFCOMM (BT_ENABLE), then sPort (type 2), then the legacy
     * SerialPort.
     */
    private boolean switchBcr(int option){
        try {
            byte[] cmd = new byte[11];
            bcrbtApi.generateBCRBTSwitchFrame(option,cmd);
            if (last_connect_type==3)
                writeBLE(cmd, 0, cmd.length);
            else if (BT_ENABLE==true)
                outStream.write(cmd);
            else if (last_connect_type==2)
                sPort.write(cmd, 50);
            else
                usbPort.Write(cmd);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends a command with no payload and a wait of SLEEP_def. It succeeds only when the reply, as
     * hex, is exactly "9000".
     */
    private boolean initCmd(int command, int cls) {
        boolean ret = false;
        byte[] repObject;
        try {

            repObject=      transmitCommand(command, cls, null, SLEEP_def, false);
            ret = checkResp(repObject);

        } catch (Exception e) {   }

        return ret;
    }
    /**
     * A null reply returns false and leaves lastError untouched. Example: reply 6A 82 stores
     * "6A82" and returns false.
     */
    private boolean checkResp(byte[] data) {
        boolean ret = false;
        if (data!=null) {
            try {
                String resp = toHex(data, data.length);
                if (resp.equals(STATUS_PASS)) {
                    ret = true;
                    lastError = STATUS_PASS;
                } else {
                    lastError = resp;
                }
            } catch (Exception r) {
            }
        }
        return ret;
    }
    /**
     * Static application code, starting at 0 (MYKAD_APP_JPN). Only selectApp changes it.
     */
    private static int currentApp = 0;
    private boolean selectApp(int appcode){
        boolean ret=false;
        try{
            if(isValidMykadApp(appcode)) {
                currentApp = appcode;
                ret = true;
            }
        }catch(Exception r){
            ret=false;
        }
        return ret;
    }
    /**
     * Sends the full-read command for the selected application with the SLEEP wait. selectApp
     * admits only valid codes, so one of the three cases always matches.
     */
    private byte[] readApp(){
        byte[]repObject=null;
        if(isValidMykadApp(currentApp))
            switch (currentApp) {
                case MYKAD_APP_JPN:
                    repObject= transmitCommand(CMD_MYKAD_READ_JPN_FULL, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case MYKAD_APP_JPJ:
                    repObject= transmitCommand(CMD_MYKAD_READ_JPJ_FULL, CLASS_MYKAD, null, SLEEP, false);
                    break;

                case MYKAD_APP_IMM:
                    repObject= transmitCommand(CMD_MYKAD_READ_IMM_FULL, CLASS_MYKAD, null, SLEEP, false);
                    break;
            }

        return repObject;
    }
    /**
     * Payload: the template type byte, the template length as two little-endian bytes, then the
     * template. Example: a 500-byte template with type 3 starts 03 F4 01. A match is a reply whose
     * hex is exactly "01".
     */
    private boolean verify(byte[] template){
        byte[] cmd = new byte[3 + template.length];
        cmd[0] = (byte) templateType;
        cmd[1] = (byte) (template.length & 0xff);
        cmd[2] = (byte) ((template.length >> 8) & 0xff);
        System.arraycopy(template, 0, cmd, 3, template.length);
        byte[] repObject=   transmitCommand(CMD_BIO_VERIFY, CLASS_BIO, cmd, 15000, false);
        if (repObject == null)
            return false;
        String resp = toHex(repObject, repObject.length);
        if (resp.equals("01"))
            return true;
        else
            return false;
    }
    /**
     * Valid font numbers are 1 and 2; valid line numbers are 1 to 4.
     */
    private boolean isValidLCDFontNumber(int line) {
        return line > 0 && line < 3;
    }
    private static int currentLcdLine = 1;
    private static int currentLcdFont = 2;
    private boolean isValidLCDLineNumber(int line) {
        return line > 0 && line < 5;
    }
    private boolean isValidMykadApp(int appcode){
        boolean ret=false;
        switch(appcode){
            case MYKAD_APP_JPN:
            case MYKAD_APP_JPJ:
            case MYKAD_APP_IMM:
                ret = true;
                break;
            default:ret= false;
        }
        return ret;
    }
    /**
     * Action codes that succeed break out to data = 0 and return 0. Query codes return the number
     * of bytes copied to voutBuff. Any failure, unknown code or exception returns -1, except
     * KEYSET and SET_CHANNEL, which return 0 on a non-"9000" reply.
     */
    private int control(int ctlCode, byte[] vInBuff, byte[] voutBuff) {
        int data = -1;
        try {

            switch (ctlCode) {

                case CTL_CMD_CARDREADER_SET_SLOT:
                    if(vInBuff!=null)
                        bcrbtApi.setCardReaderSlot(vInBuff[0]);
                    else return data;
                    break;

                case CTL_CMD_BCRBT_SC_DETECT:
                    // The detection reply is copied to voutBuff only when the status is "9000".
                    byte[] detectResp = transmitCommand(CMD_SCARD_CHECK_PRESENCE, CLASS_CONTACT, null, 1000, false);
                    if (lastError.equals(STATUS_PASS)) {
                        copy(detectResp, voutBuff);
                        data = detectResp.length;
                    }
                    return data;

                case CTL_CMD_BCRBT_SC_RESET:
                    // Only the length of the reset reply is reported; its bytes are not copied to
                    // voutBuff.
                    byte[] resetResp = transmitCommand(CMD_SCARD_WARM_RESET, CLASS_CONTACT, vInBuff, 1000, true);
                    if (lastError.equals(STATUS_PASS))
                        data = resetResp.length;
                    return data;

                case CTL_CMD_BIOMETRIC_GET_TEMPLATE_TYPE:
                    // voutBuff needs at least one byte. A null or empty buffer throws, and the
                    // catch turns that into -1.
                    voutBuff[0] = (byte) templateType;
                    data = 1;
                    return data;

                case CTL_CMD_BIOMETRIC_SET_TEMPLATE_TYPE:
                    if (vInBuff != null && vInBuff.length == 1) {
                        // Any single byte is accepted as the new template type; it is not checked
                        // against the TEMPLATE_ constants.
                        templateType = vInBuff[0];
                    } else {
                        return data;
                    }
                    break;

                case CTL_CMD_BCRBT_BUZZER_ON:
                    // Exactly two input bytes are required, and they are forwarded unchanged as
                    // the buzzer payload.
                    if (vInBuff != null && vInBuff.length == 2
                            && checkResp(transmitCommand(CMD_BUZZER_ON, CLASS_BUZZER, vInBuff, SLEEP, false)))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_BUZZER_OFF:
                    if (initCmd(CMD_BUZZER_OFF, CLASS_BUZZER))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_INIT:
                    if (initCmd(CMD_LCD_INIT, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_OFF:
                    if (initCmd(CMD_LCD_OFF, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_LINE:
                    if (vInBuff != null && vInBuff.length == 1 && isValidLCDLineNumber(vInBuff[0])) {
                        currentLcdLine = vInBuff[0];
                    } else {
                        return data;
                    }
                    break;

                case CTL_CMD_BCRBT_LCD_SET_FONT:
                    if (vInBuff != null && vInBuff.length == 1 && isValidLCDFontNumber(vInBuff[0])) {
                        currentLcdFont = vInBuff[0];
                    } else {
                        return data;
                    }
                    break;

                case CTL_CMD_BCRBT_LCD_WRITE_LINE:

                    if (vInBuff != null && isValidLCDLineNumber(currentLcdLine) && isValidLCDFontNumber(currentLcdFont)) {

                        byte[] buff = new byte[2];

                        buff[0] = (byte) currentLcdLine;
                        buff[1] = (byte) currentLcdFont;

                        byte[] cmd = concat(buff, vInBuff);
                        if (checkResp(transmitCommand(CMD_LCD_WRITE_LINE, CLASS_LCD, cmd, SLEEP, false))) {
                        } else
                            return -1;
                    } else {
                        return data;
                    }
                    break;

                case CTL_CMD_BCRBT_LCD_CLR_LINE:
                    if (isValidLCDLineNumber(currentLcdLine)) {
                        byte[] vInBuff2 = new byte[1];
                        vInBuff2[0] = (byte) currentLcdLine;
                        // Clearing a line waits only 100 ms for the reply.
                        if (checkResp(transmitCommand(CMD_LCD_CLEAR_LINE, CLASS_LCD, vInBuff2, 100, false))) {
                            break;
                        } else
                            return data;
                    } else {
                        return data;
                    }

                case CTL_CMD_BCRBT_LCD_SET_BIOENABLE:
                    if (initCmd(CMD_LCD_BIO_ENABLE, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_BIOFAIL:
                    if (initCmd(CMD_LCD_BIO_FAIL, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_MATCH:
                    if (initCmd(CMD_LCD_BIO_MATCH, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_NOTMATCH:
                    if (initCmd(CMD_LCD_BIO_NOTMATCH, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_ENROLLOK:
                    if (initCmd(CMD_LCD_BIO_ENROLLOK, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_ENROLLFAIL:
                    if (initCmd(CMD_LCD_BIO_ENROLLFAIL, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_INSERTCARD:
                    if (initCmd(CMD_LCD_INSERTCARD, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_PLACETHUMB:
                    if (initCmd(CMD_LCD_PLACETHUMB, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_READY:
                    if (initCmd(CMD_LCD_READY, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_SET_ERROR:
                    if (initCmd(CMD_LCD_ERROR, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_RDR_BACKLIGHT_ON:
                    if (vInBuff != null && vInBuff.length == 2
                            && checkResp(transmitCommand(CMD_RDR_BACKLIGHT_ON, CLASS_READER, vInBuff, SLEEP, false)))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_RDR_BACKLIGHT_OFF:
                    if (initCmd(CMD_RDR_BACKLIGHT_OFF, CLASS_READER))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_RDR_SET_DATETIME:
                    // The date and time bytes are forwarded unchanged with a 1000 ms wait. A null
                    // input fails at once.
                    if (vInBuff != null && checkResp(transmitCommand(CMD_RDR_SET_DATETIME, CLASS_READER, vInBuff, 1000, false)))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_RDR_GET_SN:
                    // Only success is reported; the serial number returned by the reader is not
                    // copied to voutBuff.
                    if (initCmd(CMD_RDR_GET_SN, CLASS_READER))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_RDR_SET_SN:
                    // A null vInBuff is allowed here and goes out as an empty payload.
                    if (checkResp(transmitCommand(CMD_RDR_SET_SN, CLASS_READER, vInBuff, SLEEP, false)))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_RDR_GET_BATTERY_LEVEL:
                    byte[] byResp = transmitCommand(CMD_BATTERY_LEVEL, CLASS_READER, null, SLEEP, false);
                    // The reply is copied before the status check, so voutBuff receives status
                    // bytes even on failure. A null reply throws and ends as -1.
                    copy(byResp, voutBuff);

                    if (lastError.equals(STATUS_PASS))
                        data = byResp.length;
                    return data;

                case CTL_CMD_BCRBT_LCD_FILL_BUFFER:
                    if (initCmd(CMD_LCD_FILL_BUFFER, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_LCD_DISPLAY_BUFFER:
                    if (initCmd(CMD_LCD_DISPLAY_BUFFER, CLASS_LCD))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_EEPROM_WRITE:

                    if (vInBuff != null) {
                        // Remembers the written length so a later EEPROM_READ asks for the same
                        // count. The payload is three zero bytes followed by the data. Example:
                        // writing 5 bytes sends 00 00 00 plus 5 bytes, and the next read sends 00
                        // 00 00 05.
                        eepromLen = vInBuff.length;
                        byte[] dat = new byte[3 + eepromLen];
                        dat[0] = (byte) 0x00;
                        dat[1] = (byte) 0x00;
                        dat[2] = (byte) 0x00;

                        System.arraycopy(vInBuff, 0, dat, 3, eepromLen);

                        if (checkResp(transmitCommand(CMD_EEPROM_WRITE, CLASS_EEPROM, dat, 1000, false)))
                            return 0;
                        else
                            return -1;
                    } else
                        return data;

                case CTL_CMD_BCRBT_EEPROM_READ:

                    byte[] len = new byte[2];
                    // With no earlier write (eepromLen 0), the length bytes stay 00 00.
                    if (eepromLen > 0)
                        len = short2Byte(eepromLen);
                    byte[] retObject = transmitCommand(CMD_EEPROM_READ, CLASS_EEPROM, new byte[]{0x00, 0x00, len[0], len[1]}, 1000, false);
                    copy(retObject, voutBuff);

                    if (lastError.equals(STATUS_PASS))
                        data = retObject.length;
                    return data;

                case CTL_CMD_BCRBT_EEPROM_ERASE_ALL:
                    // eepromLen is reset before the erase is sent, so it is 0 even when the erase
                    // fails.
                    eepromLen = 0;

                    if (initCmd(CMD_EEPROM_ERASE_ALL, CLASS_EEPROM))
                        break;
                    else
                        return data;

                case CTL_CMD_BCRBT_CL_GET_ATR:
                    // Returns the ATR cached by the last BCRBT_CL_Connect. Once disconnected, the
                    // result is -1.
                    if(CL_ATR != null) {
                        copy(CL_ATR, voutBuff);
                        data = CL_ATR.length;
                    }
                    return data;

                case CTL_CMD_BCRBT_SC_GET_ATR:
                    if(SC_ATR != null) {
                        copy(SC_ATR, voutBuff);
                        data = SC_ATR.length;
                    }
                    return data;

                case CTL_CMD_BCRBT_RDR_KEYSET:
                    // The input is copied and sent unchanged. A non-"9000" reply returns 0 rather
                    // than -1, after the reply bytes are already copied to voutBuff.
                    if (vInBuff != null) {
                        byte[] dat = new byte[vInBuff.length];

                        System.arraycopy(vInBuff, 0, dat, 0, dat.length);

                        byte[] rx_data = transmitCommand(CMD_RDR_KEYSET, CLASS_READER, dat, 1000, false);
                        copy(rx_data, voutBuff);
                        if (lastError.equals(STATUS_PASS))
                            return rx_data.length;
                        else
                            return 0;
                    } else
                        return data;

                // This is the first step of the channel handshake. BCRBT_Control compares the
                // returned count with 8 before it sends the second step.
                case CTL_CMD_BCRBT_RDR_SET_CHANNEL:
                    if (vInBuff != null) {
                        byte[] dat = new byte[vInBuff.length];

                        System.arraycopy(vInBuff, 0, dat, 0, dat.length);

                        byte[] rx_data = transmitCommand(CMD_RDR_SET_CHANNEL, CLASS_READER, dat, 1000, false);
                        copy(rx_data, voutBuff);
                        if (lastError.equals(STATUS_PASS))
                            return rx_data.length;
                        else
                            return 0;
                    } else
                        return data;
                default:
                    lastError = "Invalid Control Command";
                    return data;
            }
            // Only action cases that break out of the switch reach this point, and they report 0.
            data = 0;
        } catch (Exception e) {
        }
        return data;
    }
    /**
     * Builds the export frame in a 256-byte buffer, trims it to the returned length and fetches
     * the reply through getImage.
     */
    private byte[] exportImage(int vNType){

        byte[] data = null;
        try {

            byte[] buff0 = new byte[256];
            int l0=bcrbtApi.generateBCRBTExportImageFrame( buff0, vNType);
            byte[] send_frame = new byte[l0];
            System.arraycopy(buff0, 0, send_frame, 0, send_frame.length);
            data = getImage(send_frame,25000);
        } catch (Exception e) {
        }
        return data;
    }
    /**
     * Raw exchange that bypasses transmitCommand. Over RFCOMM it busy-waits until 20000 bytes are
     * available or 30 s pass, sleeps 5 s and reads once into 50000 bytes. Over USB it writes,
     * sleeps 10 s and reads once. Offsets here are 8 higher than sendRecv's: status at 8, length
     * at 9–10, data from 11.
     */
    private byte[] getImage(byte[] s,int timeout){
        byte[] data = null;
        byte[] retObject = null;
        try {

            byte[] byResp = new byte[50000];
            if (BT_ENABLE==true) {
                outStream.write(s);
                long a = System.currentTimeMillis();
                long b = System.currentTimeMillis();
                // wait up to 30 s for the image data
                while (inStream.available() < 20000) {
                    if (b - a > 30000)
                        break;
                    b = System.currentTimeMillis();
                }
                Thread.sleep(5000);
                inStream.read(byResp);
            }else{
                usbPort.Write(s);
                Thread.sleep(10000);
                usbPort.Read(byResp);
            }

            if (byResp[8] == 0x01 || byResp[8] == 0x03) {
                int respLen = ((byResp[9] << 8) & 0xff00) | (byResp[10] & 0xff);
                if (respLen == 0x02) {
                    retObject = new byte[2];
                    retObject[0] = byResp[11];
                    retObject[1] = byResp[12];
                } else {
                    // The last two payload bytes are always dropped here. Example: a length of
                    // 0x0FA2 (4002) copies 4000 bytes starting at offset 11.
                    respLen -= 2;
                    retObject = new byte[respLen];
                    System.arraycopy(byResp, 11, retObject, 0, retObject.length);
                }
            } else {
                retObject = new byte[2];
                retObject[0] = byResp[11];
                retObject[1] = byResp[12];
                lastError = "Response Error";
            }

            if (retObject != null)
                data = retObject;
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Applies the same decoding as BCRBT_BIO_ExportImage to getImage's result. Type 60 becomes a
     * BMP; other types lose their first 24 bytes. Any failure returns null.
     */
    private byte[] getCaptureImage(int vNType){

        byte[] data = null;
        byte[] retObject;
        byte[] uncompBuffer;

        try {

            data = exportImage(vNType);
            int imageSize = icApi.getRawImageSize(data, data.length);

            if (vNType != 60) {
                retObject = new byte[data.length - 24];
                System.arraycopy(data, 24, retObject, 0, retObject.length);
                data = retObject;
            } else {
                uncompBuffer = new byte[imageSize];
                icApi.getUncompressImage(data, data.length, uncompBuffer, uncompBuffer.length);

                data = bmpUtil.getBmpImage(uncompBuffer);
            }
        } catch (Exception e) {
            data = null;
        }
        return data;

    }
    /**
     * Maps a constant's name to its code, which also makes the private codes reachable from
     * outside. Unknown names give -1. Several returned codes (all CL_ and MFC_ ones) have no case
     * in control() and still fail there.
     */
    public int GET_CTL(String ctlName){
        switch (ctlName){
            case "CTL_CMD_BCRBT_CL_RF_ON": return CTL_CMD_BCRBT_CL_RF_ON;
            case "CTL_CMD_BCRBT_CL_RF_OFF": return CTL_CMD_BCRBT_CL_RF_OFF;
            case "CTL_CMD_BCRBT_CL_RF_RESET": return CTL_CMD_BCRBT_CL_RF_RESET;
            case "CTL_CMD_BCRBT_CL_REQUEST_A":return CTL_CMD_BCRBT_CL_REQUEST_A;
            case "CTL_CMD_BCRBT_CL_WAKEUP_A":return CTL_CMD_BCRBT_CL_WAKEUP_A;
            case "CTL_CMD_BCRBT_CL_ANTICOLSEL":return CTL_CMD_BCRBT_CL_ANTICOLSEL;
            case "CTL_CMD_BCRBT_CL_HALT_A":return CTL_CMD_BCRBT_CL_HALT_A;
            case "CTL_CMD_BCRBT_CL_RATS":return CTL_CMD_BCRBT_CL_RATS;
            case "CTL_CMD_BCRBT_CL_PPS":return CTL_CMD_BCRBT_CL_PPS;
            case "CTL_CMD_BCRBT_CL_Exchange_ISO14443_3A":return CTL_CMD_BCRBT_CL_Exchange_ISO14443_3A;
            case "CTL_CMD_BCRBT_CL_REQUEST_B":return CTL_CMD_BCRBT_CL_REQUEST_B;
            case "CTL_CMD_BCRBT_CL_SLOT_MARKER":return CTL_CMD_BCRBT_CL_SLOT_MARKER;
            case "CTL_CMD_BCRBT_CL_ATTRI_B":return CTL_CMD_BCRBT_CL_ATTRI_B;
            case "CTL_CMD_BCRBT_CL_HALT_B":return CTL_CMD_BCRBT_CL_HALT_B;
            case "CTL_CMD_BCRBT_CL_EXCHANGE":return CTL_CMD_BCRBT_CL_EXCHANGE;
            case "CTL_CMD_BCRBT_CL_DESELECT":return CTL_CMD_BCRBT_CL_DESELECT;
            case "CTL_CMD_BCRBT_CL_CHECK_PRESENCE":return CTL_CMD_BCRBT_CL_CHECK_PRESENCE;
            case "CTL_CMD_BCRBT_MFC_AUTH_USERKEY":return CTL_CMD_BCRBT_MFC_AUTH_USERKEY;
            case "CTL_CMD_BCRBT_MFC_READ":return CTL_CMD_BCRBT_MFC_READ;
            case "CTL_CMD_BCRBT_MFC_WRITE":return CTL_CMD_BCRBT_MFC_WRITE;
            case "CTL_CMD_BCRBT_MFC_INCREMENT":return CTL_CMD_BCRBT_MFC_INCREMENT;
            case "CTL_CMD_BCRBT_MFC_DECREMENT":return CTL_CMD_BCRBT_MFC_DECREMENT;
            case "CTL_CMD_BCRBT_MFC_INCREMENT_TRANSFER":return CTL_CMD_BCRBT_MFC_INCREMENT_TRANSFER;
            case "CTL_CMD_BCRBT_MFC_DECREMENT_TRANSFER":return CTL_CMD_BCRBT_MFC_DECREMENT_TRANSFER;
            case "CTL_CMD_BCRBT_MFC_RESTORE":return CTL_CMD_BCRBT_MFC_RESTORE;
            case "CTL_CMD_BCRBT_MFC_TRANSFER":return CTL_CMD_BCRBT_MFC_TRANSFER;
            case "CTL_CMD_BCRBT_MFC_LOADKEY":return CTL_CMD_BCRBT_MFC_LOADKEY;
            case "CTL_CMD_BCRBT_MFC_AUTH_PRELOADEDKEY":return CTL_CMD_BCRBT_MFC_AUTH_PRELOADEDKEY;
            case "CTL_CMD_BCRBT_CL_WAKEUP_B":return CTL_CMD_BCRBT_CL_WAKEUP_B;
            case "CTL_CMD_BCRBT_CL_GET_ATR":return CTL_CMD_BCRBT_CL_GET_ATR;
            case "CTL_CMD_BCRBT_SC_GET_ATR":return CTL_CMD_BCRBT_SC_GET_ATR;
            case "CTL_CMD_BCRBT_SC_RESET":return CTL_CMD_BCRBT_SC_RESET;
            case "CTL_CMD_BCRBT_SC_DETECT":return CTL_CMD_BCRBT_SC_DETECT;
            case "CTL_CMD_BCRBT_BUZZER_ON":return CTL_CMD_BCRBT_BUZZER_ON;
            case "CTL_CMD_BCRBT_BUZZER_OFF":return CTL_CMD_BCRBT_BUZZER_OFF;
            case "CTL_CMD_BCRBT_LCD_INIT":return CTL_CMD_BCRBT_LCD_INIT;
            case "CTL_CMD_BCRBT_LCD_OFF":return CTL_CMD_BCRBT_LCD_OFF;
            case "CTL_CMD_BCRBT_LCD_SET_LINE":return CTL_CMD_BCRBT_LCD_SET_LINE;
            case "CTL_CMD_BCRBT_LCD_SET_FONT":return CTL_CMD_BCRBT_LCD_SET_FONT;
            case "CTL_CMD_BCRBT_LCD_WRITE_LINE":return CTL_CMD_BCRBT_LCD_WRITE_LINE;
            case "CTL_CMD_BCRBT_LCD_CLR_LINE":return CTL_CMD_BCRBT_LCD_CLR_LINE;
            case "CTL_CMD_BCRBT_LCD_SET_BIOENABLE":return CTL_CMD_BCRBT_LCD_SET_BIOENABLE;
            case "CTL_CMD_BCRBT_LCD_SET_BIOFAIL":return CTL_CMD_BCRBT_LCD_SET_BIOFAIL;
            case "CTL_CMD_BCRBT_LCD_SET_MATCH":return CTL_CMD_BCRBT_LCD_SET_MATCH;
            case "CTL_CMD_BCRBT_LCD_SET_NOTMATCH":return CTL_CMD_BCRBT_LCD_SET_NOTMATCH;
            case "CTL_CMD_BCRBT_LCD_SET_ENROLLOK":return CTL_CMD_BCRBT_LCD_SET_ENROLLOK;
            case "CTL_CMD_BCRBT_LCD_SET_ENROLLFAIL":return CTL_CMD_BCRBT_LCD_SET_ENROLLFAIL;
            case "CTL_CMD_BCRBT_LCD_SET_INSERTCARD":return CTL_CMD_BCRBT_LCD_SET_INSERTCARD;
            case "CTL_CMD_BCRBT_LCD_SET_PLACETHUMB":return CTL_CMD_BCRBT_LCD_SET_PLACETHUMB;
            case "CTL_CMD_BCRBT_LCD_SET_READY":return CTL_CMD_BCRBT_LCD_SET_READY;
            case "CTL_CMD_BCRBT_LCD_SET_ERROR":return CTL_CMD_BCRBT_LCD_SET_ERROR;
            case "CTL_CMD_BCRBT_EEPROM_WRITE":return CTL_CMD_BCRBT_EEPROM_WRITE;
            case "CTL_CMD_BCRBT_EEPROM_READ":return CTL_CMD_BCRBT_EEPROM_READ;
            case "CTL_CMD_BCRBT_EEPROM_ERASE_ALL":return CTL_CMD_BCRBT_EEPROM_ERASE_ALL;
            case "CTL_CMD_BCRBT_RDR_GET_BATTERY_LEVEL":return CTL_CMD_BCRBT_RDR_GET_BATTERY_LEVEL;
            default: return -1;
        }
    }
    /**
     * Static, so the remembered EEPROM length is shared by every instance and kept across
     * reconnects.
     */
    private static int eepromLen = 0;
    /**
     * Big-endian low 16 bits. Example: 300 gives 01 2C.
     */
    public byte[] short2Byte(int number) {
        byte[] b = new byte[2];
        b[0] = (byte) ((number >> 8) & 0xff);
        b[1] = (byte) (number & 0xff);
        return b;
    }

    /**
     * Field ids for BCRBT_MYKAD_GetField. Only name, IC, gender, birth date, religion, race, the
     * three address lines, postcode, city, state, image and the two finger ids have cases; every
     * other id returns the "Unsupported Command" bytes.
     */
    public static final int INFO_MYKAD_JPN_FIELD_DF1_VERSION_NO = 0x00;
    public static final int INFO_MYKAD_JPN_FIELD_DF1_SIZE = 0x01;
    public static final int INFO_MYKAD_JPN_FIELD_ORGINAL_NAME = 0x02;
    public static final int INFO_MYKAD_JPN_FIELD_GMPC_NAME = 0x03;
    public static final int INFO_MYKAD_JPN_FIELD_KPT_SHORT_NAME = 0x04;
    public static final int INFO_MYKAD_JPN_FIELD_IC = 0x05;
    private static final int INFO_MYKAD_JPN_FIELD_GENDER = 0x06;
    public static final int INFO_MYKAD_JPN_FIELD_OLD_IC = 0x07;
    private static final int INFO_MYKAD_JPN_FIELD_DOB = 0x08;
    public static final int INFO_MYKAD_JPN_FIELD_BIRTH_PLACE = 0x09;
    public static final int INFO_MYKAD_JPN_FIELD_DATE_ISSUE = 0x0A;
    public static final int INFO_MYKAD_JPN_FIELD_CITIZEN_STATUS = 0x0B;
    private static final int INFO_MYKAD_JPN_FIELD_RACE = 0x0C;
    private static final int INFO_MYKAD_JPN_FIELD_RELIGION = 0x0D;
    public static final int INFO_MYKAD_JPN_FIELD_EAST_MALAYSIAN = 0x0E;
    public static final int INFO_MYKAD_JPN_FIELD_RJ = 0x0F;
    public static final int INFO_MYKAD_JPN_FIELD_KT = 0x10;
    public static final int INFO_MYKAD_JPN_FIELD_OTHER_ID = 0x11;
    public static final int INFO_MYKAD_JPN_FIELD_CATEGORY = 0x12;

    public static final int INFO_MYKAD_JPN_FIELD_CARD_VERSION = 0x13;

    public static final int INFO_MYKAD_JPN_FIELD_GREEN_CARD_EXPIRY = 0x14;
    public static final int INFO_MYKAD_JPN_FIELD_GREEN_CARD_NATIONALITY = 0x15;
    public static final int INFO_MYKAD_JPN_FIELD_DF4_VERSION_NO = 0x16;
    public static final int INFO_MYKAD_JPN_FIELD_DF4_SIZE = 0x17;
    public static final int INFO_MYKAD_JPN_FIELD_ADDRESS1 = 0x18;
    public static final int INFO_MYKAD_JPN_FIELD_ADDRESS2 = 0x19;
    public static final int INFO_MYKAD_JPN_FIELD_ADDRESS3 = 0x1A;
    public static final int INFO_MYKAD_JPN_FIELD_POSTCODE = 0x1B;
    public static final int INFO_MYKAD_JPN_FIELD_CITY = 0x1C;
    public static final int INFO_MYKAD_JPN_FIELD_STATE = 0x1D;
    public static final int INFO_MYKAD_JPN_FIELD_CARD_STATUS = 0x1E;
    public static final int INFO_MYKAD_JPN_FIELD_IMAGE = 0x1F;
    private static final int INFO_MYKAD_JPN_FIELD_RIGHT_FINGER = 0x20;
    private static final int INFO_MYKAD_JPN_FIELD_LEFT_FINGER = 0x21;

    public static final int INFO_MYKAD_IMM_FIELD_DF1_VERSION_NO = 0x30;
    public static final int INFO_MYKAD_IMM_FIELD_DF1_SIZE = 0x31;
    public static final int INFO_MYKAD_IMM_FIELD_PMA_NUMBER = 0x32;
    public static final int INFO_MYKAD_IMM_FIELD_PMA_TYPE = 0x33;
    public static final int INFO_MYKAD_IMM_FIELD_PMA_EXPIRY_DATE = 0x34;
    public static final int INFO_MYKAD_IMM_FIELD_FTC_TYPE = 0x35;
    public static final int INFO_MYKAD_IMM_FIELD_FTC_EXPIRY_DATE = 0x36;
    public static final int INFO_MYKAD_IMM_FIELD_FTC_ISSUED_DATE = 0x37;

    public static final int INFO_MYKAD_JPJ_FIELD_DF1_VERSION_NO = 0x22;
    public static final int INFO_MYKAD_JPJ_FIELD_DF1_SIZE = 0x23;
    public static final int INFO_MYKAD_JPJ_FIELD_OWNER_CATERGORY = 0x24;

    public static final int INFO_MYKAD_JPJ_FIELD_LICENSE_TYPE = 0x25;
    public static final int INFO_MYKAD_JPJ_FIELD_VEHICLE_CLASS = 0x26;
    public static final int INFO_MYKAD_JPJ_FIELD_PSV_USAGE = 0x27;
    public static final int INFO_MYKAD_JPJ_FIELD_PSV_DESCRIPTION = 0x28;
    public static final int INFO_MYKAD_JPJ_FIELD_GDL_USAGE = 0x29;
    public static final int INFO_MYKAD_JPJ_FIELD_GDL_DESCRIPTION = 0x2A;
    public static final int INFO_MYKAD_JPJ_FIELD_LICENSE_VALIDITY = 0x2B;
    public static final int INFO_MYKAD_JPJ_FIELD_HANDICAPPED_REGISTRATION = 0x2C;
    public static final int INFO_MYKAD_JPJ_FIELD_KEJARA_POINTS = 0x2D;
    public static final int INFO_MYKAD_JPJ_FIELD_SUSPENSION_NUMBER = 0x2E;
    public static final int INFO_MYKAD_JPJ_FIELD_KEJARA_LAST_UPDATE = 0x2F;

    private static final int INFO_MYKAD_INIT = 0xFF;

    /**
     * The deprecated names carry the same values as their underscored replacements, so both
     * spellings select the same template type.
     */
    @Deprecated
    public static final int TEMPLATE_PKCOMP = 0x02;

    @Deprecated
    public static final int TEMPLATE_PKMAT = 0x03;


    public static final int TEMPLATE_PK_COMP = 0x02;
    public static final int TEMPLATE_PK_MAT = 0x03;

    @Deprecated
    public static final int TEMPLATE_PKCOMP_NORM = 0x37;

    @Deprecated
    public static final int TEMPLATE_PKMAT_NORM = 0x35;

    public static final int TEMPLATE_PK_COMP_NORM = 0x37;

    public static final int TEMPLATE_PK_MAT_NORM = 0x35;
    public static final int TEMPLATE_PK_ISO_FMR = 0x6e;

    public static final int TEMPLATE_PK_ISO_FMC_CS = 0x6c;
    public static final int TEMPLATE_PK_ISO_FMC_NS = 0x6d;

    public static final int TEMPLATE_PK_ANSI_378 = 0x41;
    /**
     * Static template type, starting at TEMPLATE_PK_MAT (3). It goes in the high byte of the
     * enroll and capture commands and in the first byte of the verify payload, and
     * BIOMETRIC_SET_TEMPLATE_TYPE changes it.
     */
    private static int templateType = TEMPLATE_PK_MAT;
}
