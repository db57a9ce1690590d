/*
 * Runs an Android Service that scans for one chosen Bluetooth LE device, connects to its GATT
 * server, files the characteristics it finds into five slots, and relays traffic between bound
 * clients and the device. A client binds with the DataTransferService action to get a Messenger
 * that takes write and read requests, or binds otherwise to get a LocalBinder and call the public
 * methods directly. Replies and events go back through the Messenger given to registerCallback, as
 * Messages with the type in what, ids in arg1 and arg2, and bytes under RSP_DATA. One write and
 * one read may be outstanding at a time; a request that cannot go out is queued and retried by run
 * every 50 ms. A disconnect closes the GATT, empties the queue and slots, and resets the state, so
 * the next scan result matching the target reconnects.
 */
package com.velveza.ald1704.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quatetia.Logg;
import com.velveza.ald1704.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BLEService extends Service implements Runnable {
    public static final String BLE_SYNC_TRANS_PAYLOAD = "PAYLOAD";
    public static final String RSP_DATA = "RSP_DATA";

    public static final int RSP_MISC_ID_CONNECTTION = 1;
    public static final int RSP_MISC_ID_FW_VERSION = 2;
    public static final int RSP_MISC_ID_DSP_VERSION = 3;
    public static final int RSP_MISC_ID_BATTERY = 4;
    public static final int RSP_MISC_ID_BT_DEVICE = 5;

    private static final String TAG = "BLEService";
    public static final String BLE_SERVICE_TYPE_MANAGE = "ManageService";
    public static final String BLE_SERVICE_TYPE_DATA = "DataTransferService";

    public static final int BLE_SERVICE_TRANS_TYPE_GENERAL = 0;
    public static final int BLE_SERVICE_TRANS_TYPE_OTA = 1;
    public static final int BLE_SERVICE_TRANS_TYPE_MISC = 2;

    public static final int BLE_STATE_DISCONNECTED = 1;
    public static final int BLE_STATE_CONNECTING = 2;
    public static final int BLE_STATE_CONNECTED = 3;

    /**
     * Delay before a refused or queued request is tried again, and between queued requests once
     * one goes out.
     */
    private static final int TX_QUEUE_INTERVAL_MS = 50;

    /**
     * The client configuration descriptor: the device notifies only once it holds
     * ENABLE_NOTIFICATION_VALUE.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private final Random mGenerator = new Random();
    /**
     * Random value from 0 to 999, fixed for the life of this instance and returned by getID.
     */
    private final int mID = mGenerator.nextInt(1000);
    /**
     * Handed out by onBind for the DataTransferService action; its handler runs on the Looper of
     * the thread that builds the service.
     */
    private final Messenger mDataTransferHandle = new Messenger(new DataTransferHandler());

    /**
     * Delays the scan start and stop requests and the deferred stop after onDestroy.
     */
    private final Handler mHandler = new Handler();

    /**
     * Null until registerCallback; while null, setCallback sends nothing and events are lost.
     */
    private Messenger mCallbackMessenger;

    private BluetoothAdapter mBTAdapter;
    private BluetoothGatt mBLEGatt;
    /**
     * Scan results are matched against this device's address; set by setBLEConnection,
     * setBLEConnectionV2 and setRetrieveBTDevice.
     */
    private BluetoothDevice mBLETargetDevice;
    /**
     * The scanned device being connected or connected; cleared by setBLEGattDisconnect.
     */
    private BluetoothDevice mBLEDevice;
    /**
     * Five slots indexed by role: 0 General, 1 OTA, then 2, 3 and 4 for firmware version, DSP
     * version and battery, so these indices equal the RSP_MISC ids. A slot is null until services
     * are discovered and again after a disconnect.
     */
    private ArrayList<BluetoothGattCharacteristic> mBLECharacteristic;

    private boolean mIsDestroy;

    private LEScanCallback mLEScanCallback = new LEScanCallback();
    /**
     * True once setRetrieveBTDevice found a connected device; getBLETargetDeviceName reads the
     * target's name only then.
     */
    private boolean mRetrieveBTDevice;
    /**
     * Write gate: true means no write is outstanding. Set false when a write is issued and true
     * again in onCharacteristicWrite, on a refused write or on disconnect.
     */
    private boolean mIsCharaWrited;
    /**
     * Read gate, kept the same way as the write gate, reopened in onCharacteristicRead.
     */
    private boolean mIsCharaRead;
    /**
     * Goes DISCONNECTED to CONNECTING on a matching scan result, stays CONNECTING when the link
     * comes up, and becomes CONNECTED only after service discovery.
     */
    private int mConnectionState;
    private boolean hasConnectDevice = false;

    private Handler mTxQueueHandler;
    /**
     * FIFO of requests waiting for a gate; an entry with null data is a read.
     */
    private ArrayList<TxQueueData> mTxQueue;
    /**
     * Keeps a second enable request from starting another scan while one runs.
     */
    private boolean mIsBLEScan;

    public int getID() {
        return mID;
    }

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Connects only when the result's address equals the target's and the state is DISCONNECTED,
     * so repeated advertisements during a connect do not open a second GATT.
     */
    private class LEScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();

            ScanRecord scanRecords = result.getScanRecord();
            // The raw advertisement bytes are turned into hex for the log only.
            byte[] scanRecord = scanRecords.getBytes();

            StringBuffer sb = new StringBuffer();
            for (byte aScanRecord : scanRecord) {
                sb.append(String.format("%02x", aScanRecord));
            }

            if(device.getName()!=null) {
                Logg.d2(TAG, "Scan["+device.getName()+"]: " + device.getAddress()+"/ "+sb);
            }

            if (device != null && mBLETargetDevice != null) {
                if(device.getAddress().compareTo(mBLETargetDevice.getAddress()) == 0) {
                    if(mConnectionState == BLE_STATE_DISCONNECTED) {
                        // setBLEGattConnect connects to mBLEDevice, so the device must be stored
                        // before the call.
                        mBLEDevice = device;
                        mBLEGatt = setBLEGattConnect();
                        mConnectionState = BLE_STATE_CONNECTING;

                        Logg.d1(TAG, "*******Discover BLE device********");
                    }
                }
            }
        }
    }

    /**
     * msg.what picks the request: General and OTA write the payload to slot 0 or 1, and Misc reads
     * the characteristic chosen by payload[0]. Example: what 2 with payload {3} reads slot 3, and
     * the reply later comes back from onCharacteristicRead with arg1 3.
     */
    private class DataTransferHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            BluetoothGattCharacteristic tx_chara = null;
            Bundle bundle = msg.getData();
            byte[] payload = bundle.getByteArray(BLE_SYNC_TRANS_PAYLOAD);

            switch(msg.what) {
                case BLE_SERVICE_TRANS_TYPE_GENERAL: {
                    // Before discovery the slot is null, so the payload is dropped rather than
                    // queued.
                    tx_chara = mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_GENERAL);
                    if(tx_chara!=null) {
                        if(payload != null)
                            writeCharacteristic(tx_chara, payload, false);
                    }
                    break;
                }

                case BLE_SERVICE_TRANS_TYPE_OTA: {
                    tx_chara = mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_OTA);
                    if(tx_chara!=null) {
                        if(payload != null)
                            writeCharacteristic(tx_chara, payload, false);
                    }
                    break;
                }

                case BLE_SERVICE_TRANS_TYPE_MISC: {
                    // The first payload byte is an RSP_MISC id; ids 2 to 4 map to slots 2 to 4
                    // through the offsets below.
                    switch (payload[0]) {
                        case RSP_MISC_ID_FW_VERSION: {
                            if (mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_MISC) != null) {
                                if (payload != null)
                                    tx_chara = mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_MISC);
                            }
                            break;
                        }

                        case RSP_MISC_ID_DSP_VERSION: {
                            if (mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_MISC + 1) != null) {
                                if (payload != null)
                                    tx_chara = mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_MISC + 1);
                            }
                            break;
                        }

                        case RSP_MISC_ID_BATTERY: {
                            if (mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_MISC + 2) != null) {
                                if (payload != null)
                                    tx_chara = mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_MISC + 2);
                            }
                            break;
                        }

                        // No characteristic is read for these ids, so tx_chara stays null and
                        // nothing is sent.
                        case RSP_MISC_ID_BT_DEVICE:
                        default:
                            break;
                    }

                    if (tx_chara != null) {
                        readCharacteristic(tx_chara, false);
                    }

                    break;
                }
            }
            super.handleMessage(msg);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Logg.i1(TAG, "onConnectionStateChange:"+status+"; "+newState);

            // Any non-success status is treated as a disconnect, whatever newState says.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The state stays CONNECTING until onServicesDiscovered fills the slots.
                    mConnectionState = BLE_STATE_CONNECTING;

                    // The link is up, so scanning for the target is no longer needed.
                    scanLeDevice(false);

                    Logg.i1(TAG, "Attempting to start service discovery:" +
                            mBLEGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Logg.i1(TAG, "Disconnected from GATT server.");
                    // The client hears of a disconnect only when it was told of a connection; a
                    // failed attempt while CONNECTING passes silently.
                    if(mConnectionState == BLE_STATE_CONNECTED) {
                        scanLeDevice(false);
                        setCallback(BLE_SERVICE_TRANS_TYPE_MISC, RSP_MISC_ID_CONNECTTION, BLE_STATE_DISCONNECTED, null);
                    }

                    setBLEGattDisconnect();
                }
            }else{
                Logg.i1(TAG, "Disconnected from GATT server.");
                if(mConnectionState == BLE_STATE_CONNECTED) {
                    scanLeDevice(false);
                    setCallback(BLE_SERVICE_TRANS_TYPE_MISC, RSP_MISC_ID_CONNECTTION, BLE_STATE_DISCONNECTED, null);
                }
                setBLEGattDisconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Each characteristic is matched by UUID against string resources and stored in its
            // slot; unmatched ones are ignored.
            List<BluetoothGattService> list;
            list = gatt.getServices();
            if(list != null) {
                for (BluetoothGattService svc : list) {
                    Logg.d1(TAG, "service[" + svc.getUuid() + "]");
                    List<BluetoothGattCharacteristic> list_Char = svc.getCharacteristics();
                    if (list_Char != null) {
                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : list_Char) {
                            // General gets local notification and its client configuration write
                            // now; OTA's write waits for onDescriptorWrite, since only one request
                            // can be outstanding.
                            if (bluetoothGattCharacteristic.getUuid().compareTo(UUID.fromString(getResources().getString(R.string.GeneralCharacteristicUUID))) == 0) {
                                mBLECharacteristic.set(BLE_SERVICE_TRANS_TYPE_GENERAL, bluetoothGattCharacteristic);
                                mBLEGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                                enableNotification(bluetoothGattCharacteristic);

                            } else if (bluetoothGattCharacteristic.getUuid().compareTo(UUID.fromString(getResources().getString(R.string.OTACharacteristicUUID))) == 0) {
                                mBLECharacteristic.set(BLE_SERVICE_TRANS_TYPE_OTA, bluetoothGattCharacteristic);

                                List<BluetoothGattDescriptor> list_Descrip = bluetoothGattCharacteristic.getDescriptors();
                                boolean result;
                                if (list_Descrip != null) {
                                    // Notification is enabled on this phone once per descriptor, and
                                    // each result is logged next to that descriptor's UUID. The
                                    // device's own switch is written after General's, in
                                    // onDescriptorWrite.
                                    for (BluetoothGattDescriptor g : list_Descrip) {
                                        result = mBLEGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                                        Logg.d2(TAG, "Descriptor[" + g.getUuid() + "]: " + result);
                                    }
                                }

                            } else if (bluetoothGattCharacteristic.getUuid().compareTo(UUID.fromString(getResources().getString(R.string.FWVersionCharacteristicUUID))) == 0) {
                                // The slot index used here equals the RSP_MISC id, which the Misc
                                // branch of the data handler relies on.
                                mBLECharacteristic.set(RSP_MISC_ID_FW_VERSION, bluetoothGattCharacteristic);

                            } else if (bluetoothGattCharacteristic.getUuid().compareTo(UUID.fromString(getResources().getString(R.string.DSPVersionCharacteristicUUID))) == 0) {
                                mBLECharacteristic.set(RSP_MISC_ID_DSP_VERSION, bluetoothGattCharacteristic);

                            } else if (bluetoothGattCharacteristic.getUuid().compareTo(UUID.fromString(getResources().getString(R.string.BatteryCharacteristicUUID))) == 0) {
                                mBLECharacteristic.set(RSP_MISC_ID_BATTERY, bluetoothGattCharacteristic);
                            }
                        }
                    }
                }
            }

            // CONNECTED is set whatever the discovery status was, then the client is told through
            // a Misc connection event with arg2 CONNECTED.
            mConnectionState = BLE_STATE_CONNECTED;
            Logg.d1(TAG, "Connect with " + mBLEDevice.getName() + "(" + mBLEDevice.getAddress() + ")");
            Logg.d1(TAG, "Characteristic General:" + mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_GENERAL).getUuid());
            Logg.d1(TAG, "Characteristic OTA:" + mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_OTA).getUuid());
            setCallback(BLE_SERVICE_TRANS_TYPE_MISC, RSP_MISC_ID_CONNECTTION, BLE_STATE_CONNECTED, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            int rsp_id;
            // The value is turned into hex for the log before it is matched.
            int rsp_data_len = characteristic.getValue().length;
            StringBuffer sb = new StringBuffer();
            for (byte aCharacteristic : characteristic.getValue()){
                sb.append(String.format("%02x", aCharacteristic));
            }
            Logg.d1(TAG, "RX read["+characteristic.getUuid()+"]("+rsp_data_len+"): "+sb);
            // The read gate reopens before the UUID check, so a read of any characteristic frees
            // it even when no reply follows.
            mIsCharaRead = true;

            byte[] new_chara = new byte[rsp_data_len];
            if(characteristic.getUuid().compareTo(UUID.fromString(getResources().getString(R.string.FWVersionCharacteristicUUID))) == 0) {
                rsp_id = RSP_MISC_ID_FW_VERSION;

            }else if(characteristic.getUuid().compareTo(UUID.fromString(getResources().getString(R.string.DSPVersionCharacteristicUUID))) == 0) {
                rsp_id = RSP_MISC_ID_DSP_VERSION;

            }else if(characteristic.getUuid().compareTo(UUID.fromString(getResources().getString(R.string.BatteryCharacteristicUUID))) == 0) {
                rsp_id = RSP_MISC_ID_BATTERY;

            }else{
                // Reads of characteristics other than the three Misc ones produce no client
                // message.
                return;
            }

            // Both branches copy the whole value into the new array.
            if(rsp_data_len == 1) {
                new_chara[0] = characteristic.getValue()[0];
            }else{
                System.arraycopy(characteristic.getValue(), 0, new_chara, 0, rsp_data_len);
            }

            // The reply goes as what 2, arg1 the RSP id and arg2 0. Example: a battery read
            // returning one byte b gives arg1 4 and RSP_DATA {b}.
            setCallback(BLE_SERVICE_TRANS_TYPE_MISC, rsp_id, 0, new_chara);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Logg.d2(TAG, "TX ack[" + characteristic.getUuid() + "]: " + status);
            // The write gate reopens whatever the status was; a failed write is logged but not
            // retried.
            mIsCharaWrited = true;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // The link takes one request at a time, so OTA's descriptor is written once General's
            // is done.
            if(descriptor.getCharacteristic() == mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_GENERAL)) {
                enableNotification(mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_OTA));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Working on a copy keeps the index translation below from changing the
            // characteristic's own value.
            byte[] rx_data = Arrays.copyOfRange(characteristic.getValue(), 0, characteristic.getValue().length);

            int rx_len = characteristic.getValue().length;
            StringBuffer sb = new StringBuffer();
            for (byte aRx_data : rx_data) {
                sb.append(String.format("%02x", aRx_data));
            }
            Logg.d1(TAG, "RX("+rx_len+"): "+sb);

            // Frames shorter than three bytes are dropped. A frame is id byte, command byte, one
            // skipped byte, then payload: {a, b, c, d, e} goes out as arg1 a, arg2 the translated
            // b, and data {d, e}.
            if(rx_len < 3) {
                return;
            }

            // CmdSet.getCmdIdx's result is cast back into a byte, so only its low 8 bits reach
            // arg2.
            rx_data[1] = (byte) CmdSet.getCmdIdx(rx_data[1]);

            // Frames from the General slot go out as type General; frames from any other
            // characteristic go out as type OTA.
            if(characteristic.getUuid() == mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_GENERAL).getUuid()) {
                setCallback(BLE_SERVICE_TRANS_TYPE_GENERAL, rx_data[0], rx_data[1], Arrays.copyOfRange(rx_data, 3, rx_len));

                // Besides onDestroy itself, only a General frame makes the service check whether a
                // deferred stop is due.
                _isDestroy();
            }else{
                setCallback(BLE_SERVICE_TRANS_TYPE_OTA, rx_data[0], rx_data[1], Arrays.copyOfRange(rx_data, 3, rx_len));
            }
        }
    };

    /**
     * One queued request; null mData marks a read, non-null a write.
     */
    private class TxQueueData{
        protected BluetoothGattCharacteristic mCharacteristic;
        protected byte[] mData;

        protected TxQueueData(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data){
            mCharacteristic = bluetoothGattCharacteristic;
            mData = data;
        }
    }

    /**
     * Posted whenever a request is refused. It retries only the head with isFetchFromQueue true,
     * so the head is not added again; on success it removes the head and posts itself again if
     * more remain, and on failure the called method posts the retry. Example: two queued writes
     * while a write is outstanding go out 50 ms apart once onCharacteristicWrite opens the gate.
     */
    @Override
    public void run() {
        if(!mTxQueue.isEmpty()){
            TxQueueData txQueueData = mTxQueue.get(0);
            if(txQueueData.mData == null){
                if(readCharacteristic(txQueueData.mCharacteristic, true)) {
                    mTxQueue.remove(0);
                    if (!mTxQueue.isEmpty()) {
                        mTxQueueHandler.postDelayed(this, TX_QUEUE_INTERVAL_MS);
                    }
                }
            }else {
                if(writeCharacteristic(txQueueData.mCharacteristic, txQueueData.mData, true)) {
                    mTxQueue.remove(0);
                    if (!mTxQueue.isEmpty()) {
                        mTxQueueHandler.postDelayed(this, TX_QUEUE_INTERVAL_MS);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logg.d1(TAG, "onCreate..............");

        mIsDestroy = false;

        // The adapter is fetched first, since scanning and connecting return early or fail without
        // it.
        initBluetoothAdapter();

        // Both gates start open, so the first request goes out at once.
        mIsCharaWrited = true;
        mIsCharaRead = true;

        mTxQueueHandler = new Handler();
        mTxQueue = new ArrayList<>();
        // set() needs an existing element at its index, so the five slots are filled with null up
        // front.
        mBLECharacteristic = new ArrayList<>(5);
        for(int ii=0; ii<5; ii++)
            mBLECharacteristic.add(null);

        mConnectionState = BLE_STATE_DISCONNECTED;

        // CmdSet is set up before any notification reaches getCmdIdx.
        CmdSet.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logg.d1(TAG, "onDestroy..............");
        mIsDestroy = true;
        // No client is left to stop the scan or a link: the scan stops, and the link is let go
        // once nothing is queued, as after a General frame.
        scanLeDevice(false);
        _isDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logg.d1(TAG, "onBind..............: "+intent.getAction());

        // The DataTransferService action gets the Messenger binder; any other action gets the
        // LocalBinder.
        if(intent.getAction().compareTo(BLE_SERVICE_TYPE_DATA)==0){
            return mDataTransferHandle.getBinder();
        }

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logg.d1(TAG, "onUnbind..............");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logg.d1(TAG, "onRebind..............");
    }

    /**
     * Returns true only when the stack accepted the write. A call from the handler that finds the
     * gate closed or the write refused queues its data; a retry from run is not queued again, so
     * it stays at the head.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data, boolean isFetchFromQueue){
        if(mIsCharaWrited){
            bluetoothGattCharacteristic.setValue(data);
            // The gate closes before the write is issued, so a second write cannot start until the
            // ack arrives.
            mIsCharaWrited = false;

            if(mBLEGatt.writeCharacteristic(bluetoothGattCharacteristic)) {
                // Only writes to the General slot are logged with their bytes.
                if (bluetoothGattCharacteristic.getUuid() == mBLECharacteristic.get(BLE_SERVICE_TRANS_TYPE_GENERAL).getUuid()) {
                    StringBuffer sb = new StringBuffer();
                    for (byte aData : data) {
                        sb.append(String.format("%02x", aData));
                    }

                    Logg.d1(TAG, "TX[" + bluetoothGattCharacteristic.getUuid() + "]: " + sb);
                }
                return true;

            }else{
                // The stack refused the write, so no ack will come and the gate must reopen here.
                mIsCharaWrited = true;
            }
        }

        if(!isFetchFromQueue){
            TxQueueData txQueueData = new TxQueueData(bluetoothGattCharacteristic, data);
            mTxQueue.add(txQueueData);
        }

        // A retry is scheduled in every case that falls through, including when the head came from
        // the queue.
        mTxQueueHandler.postDelayed(this, TX_QUEUE_INTERVAL_MS);
        return false;
    }

    /**
     * Same as writeCharacteristic but for reads: true when the stack accepted the read, otherwise
     * queued as a null-data entry unless it came from the queue.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean isFetchFromQueue){
        if(mIsCharaRead){
            // Closed before the read is issued; onCharacteristicRead reopens it.
            mIsCharaRead = false;

            if(mBLEGatt.readCharacteristic(bluetoothGattCharacteristic)){
                Logg.d2(TAG, "TX read[" + bluetoothGattCharacteristic.getUuid() + "]");
                return true;

            }else{
                mIsCharaRead = true;
            }
        }

        if(!isFetchFromQueue){
            TxQueueData txQueueData = new TxQueueData(bluetoothGattCharacteristic, null);
            mTxQueue.add(txQueueData);
        }

        mTxQueueHandler.postDelayed(this, TX_QUEUE_INTERVAL_MS);
        Logg.d2(TAG, "TX read[" + bluetoothGattCharacteristic.getUuid() + "] delay");
        return false;
    }

    /**
     * Packs one event for the client: type in what, id in arg1, a third value in arg2, and
     * optional bytes under RSP_DATA.
     */
    private void setCallback(int TYPE, int ID, int CIDX, byte[] RSP_DATA){
        try {
            if(mCallbackMessenger!=null) {
                Message msg = new Message();
                msg.what = TYPE;
                msg.arg1 = ID;
                msg.arg2 = CIDX;

                // A Bundle is always attached, so the receiver can call getData without a null
                // check.
                if(RSP_DATA == null) {
                    msg.setData(new Bundle());
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putByteArray(BLEService.RSP_DATA, RSP_DATA);
                    msg.setData(bundle);
                }
                mCallbackMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on any disconnect event and when a new target replaces a live link; does nothing when
     * no GATT is open.
     */
    private void setBLEGattDisconnect(){
        Logg.w1(TAG, "mBluetoothGatt closed");
        if(mBLEGatt == null) {
            return;
        }

        Logg.w1(TAG, "mBluetoothGatt closed: "+mBLEGatt.toString());
        // disconnect ends the link, and close below releases the GATT client so it can't be
        // reused.
        mBLEGatt.disconnect();

        // Queued requests refer to characteristics of the GATT being closed, so they are dropped
        // with it, and so are the slots, so a request that comes later is not sent. Resetting the
        // state lets the next matching scan result reconnect.
        mTxQueue.clear();
        for(int ii=0; ii<5; ii++)
            mBLECharacteristic.set(ii, null);
        mBLEGatt.close();
        mBLEGatt = null;
        mBLEDevice = null;
        // A write or read still outstanding on the closed link never hears back, so both gates
        // open again for the next link.
        mIsCharaWrited = true;
        mIsCharaRead = true;

        // Back to DISCONNECTED, the only state in which a scan result may start a connect.
        mConnectionState = BLE_STATE_DISCONNECTED;
    }

    /**
     * Writes ENABLE_NOTIFICATION_VALUE to the characteristic's client configuration descriptor, so
     * the device itself notifies; setCharacteristicNotification only lets this phone pass the
     * notifications on. A characteristic without that descriptor is left as it is.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic){
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if(descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBLEGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns null when no scanned device is stored. Connects without auto-connect over the LE
     * transport, with callbacks to mGattCallback.
     */
    private BluetoothGatt setBLEGattConnect(){
        if(mBLEDevice==null)
            return null;

        return mBLEDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Acts only after onDestroy and only when nothing is queued. The disconnect and stopSelf are
     * posted 1 s later and run only if a GATT is still open then.
     */
    private void _isDestroy(){
        if(mTxQueue.isEmpty() && mIsDestroy){

            Logg.d2(TAG, "trigger StopSelf!!!!!!!");

            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if(mBLEGatt != null) {
                                mBLEGatt.disconnect();
                                stopSelf();
                            }
                        }
                    }, 1000);
        }
    }

    /**
     * With the adapter missing or off, nothing is posted and the scan flag is left as it is. Start
     * and stop both run 500 ms later; a start is skipped while the flag shows a scan, and a stop
     * is always passed on.
     */
    private void scanLeDevice(final boolean enable){
        if(mBTAdapter == null || !mBTAdapter.isEnabled())
            return;

        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        if(enable) {
                            if(!mIsBLEScan) {
                                mIsBLEScan = true;

                                mBTAdapter.getBluetoothLeScanner().startScan(mLEScanCallback);
                                Logg.w1(TAG, "**********start scan*************");
                            }
                        }else{
                            mIsBLEScan = false;

                            mBTAdapter.getBluetoothLeScanner().stopScan(mLEScanCallback);
                            Logg.w1(TAG, "************Stop scan********");
                        }
                    }
                }, 500);
    }

    // Calls the hidden BluetoothGatt.refresh() to drop the cached services
    private boolean clearServicesCache(){
        boolean result = false;

        try{
            Method refresh = mBLEGatt.getClass().getMethod("refresh");
            // getMethod throws rather than returning null when refresh is missing; the catch below
            // then leaves the result false.
            if(refresh!=null)
                result = (boolean) refresh.invoke(mBLEGatt);
        }
        catch (Exception e){
            Logg.e1(TAG, "ERROR: Could not invoke refresh method");
        }

        return result;
    }

    /**
     * Only one messenger is kept; a later registration replaces the earlier one.
     */
    public void registerCallback(Messenger messenger){
        mCallbackMessenger = messenger;
    }

    public boolean isBluetoothEnable() {
        if (mBTAdapter == null || !mBTAdapter.isEnabled()) {

            return false;

        }

        return true;
    }

    public void initBluetoothAdapter(){
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Proceeds only when the address belongs to a bonded device, then asks the A2DP proxy whether
     * that device is connected now. Only then is it made the target, the scan started and any
     * current link dropped; otherwise nothing changes and nothing is reported.
     */
    public void setBLEConnectionV2(String address){

        Logg.d1(TAG, "Want to setBLEConnectionV2: "+address);
        if (mBTAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address))
            return ;

        boolean hasFindDeivce = false;

        final BluetoothDevice device;
        device = mBTAdapter.getRemoteDevice(address);
        Set<BluetoothDevice> pairedDevices =mBTAdapter.getBondedDevices();

        for (BluetoothDevice dev : pairedDevices) {
            if(device.getAddress().equals(dev.getAddress())){
                hasFindDeivce = true;
            }
        }
        if(hasFindDeivce) {
            mBTAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                    List<BluetoothDevice> btPairedDevices = bluetoothProfile.getConnectedDevices();
                    if(btPairedDevices.size()>0){
                        for (BluetoothDevice d : btPairedDevices){
                            if(device.getAddress().equals(d.getAddress())) {

                                if (device != null) {
                                    hasConnectDevice = false;
                                    mBLETargetDevice = device;

                                    scanLeDevice(true);
                                    // A live link to another device is closed so the scan result
                                    // for the new target can connect.
                                    if(mConnectionState!=BLE_STATE_DISCONNECTED)
                                        setBLEGattDisconnect();
                                }
                                break;

                            }
                        }
                    }else{
                        hasConnectDevice = false;
                    }
                }

                @Override
                public void onServiceDisconnected(int i) {
                    hasConnectDevice = false;
                    Logg.i1(TAG, "Paired device is empty!");
                }
            }, BluetoothProfile.A2DP);
        }
    }

    /**
     * True means the target was set and a scan requested, not that a link exists; the connection
     * follows later through the scan callback and onServicesDiscovered.
     */
    public boolean setBLEConnection(String address) {
        boolean result = false;

        Logg.d1(TAG, "Want to setBLEConnection: "+address);
        if (mBTAdapter != null && address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            final BluetoothDevice device;
            //get the remote Bluetooth device
            device = mBTAdapter.getRemoteDevice(address);

            if(device != null) {
                mBLETargetDevice = device;
                scanLeDevice(true);
                if(mConnectionState!=BLE_STATE_DISCONNECTED)
                    setBLEGattDisconnect();
                result = true;
            }
        }

        Logg.d2(TAG, "setBLEConnection result: "+result);
        return result;
    }

    /**
     * Only asks for a disconnect; slots, queue and state are reset when onConnectionStateChange
     * reports it.
     */
    public void setBLEDisconnection(){
        if(mBLEGatt!=null)
            mBLEGatt.disconnect();
    }

    /**
     * Stops the scan only; an open link stays.
     */
    public void setBLEDisableConnecting(){
        scanLeDevice(false);
    }

    /**
     * Answers asynchronously through setCallback with what 2 and arg1 and arg2 both 5. The data is
     * the address string's bytes of the first device connected over A2DP, or no data when none is
     * connected. It sets the target but starts no scan.
     */
    public void setRetrieveBTDevice(){
        if(mBTAdapter == null){
            mRetrieveBTDevice = false;
            return ;
        }

        mBTAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                List<BluetoothDevice> btPairedDevices = bluetoothProfile.getConnectedDevices();
                if(btPairedDevices.isEmpty()){
                    mRetrieveBTDevice = false;
                    Logg.i1(TAG, "Paired device is empty!!");
                    setCallback(BLE_SERVICE_TRANS_TYPE_MISC, RSP_MISC_ID_BT_DEVICE, RSP_MISC_ID_BT_DEVICE, null);
                }else {
                    mBLETargetDevice = btPairedDevices.get(0);
                    mRetrieveBTDevice = true;
                    setCallback(BLE_SERVICE_TRANS_TYPE_MISC, RSP_MISC_ID_BT_DEVICE, RSP_MISC_ID_BT_DEVICE, mBLETargetDevice.getAddress().getBytes());
                    Logg.i1(TAG, "Paired and connected device is " + mBLETargetDevice.getName() + "(" + mBLETargetDevice.getAddress() + ")");
                }
                // The proxy is released once the answer has been sent.
                mBTAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothProfile);
            }

            @Override
            public void onServiceDisconnected(int i) {
                Logg.i1(TAG, "Paired device is empty!");
            }
        }, BluetoothProfile.A2DP);
    }

    public int getBLEConnectionState(){
        return mConnectionState;
    }

    /**
     * Empty string unless the state is CONNECTED.
     */
    public String getBLEDeviceName(){
        if(mConnectionState==BLE_STATE_CONNECTED) {
            return mBLEDevice.getName();
        }else{
            return "";
        }
    }

    public String getBLEAddress(){
        if(mBLEDevice!=null)
            return mBLEDevice.getAddress();
        else
            return null;
    }

    /**
     * Empty string unless setRetrieveBTDevice found a connected device.
     */
    public String getBLETargetDeviceName(){
        if(mRetrieveBTDevice) {
            return mBLETargetDevice.getName();
        }else{
            return "";
        }
    }

    /**
     * Requests still waiting for a gate; the deferred stop after onDestroy waits for this to reach
     * 0.
     */
    public int getmTxQueueSize(){
        return mTxQueue.size();
    }
}
