/*
 * Single shared GATT client that keeps one connection and the serial characteristic found on it.
 * Setup goes initialize, then connect. The GATT callback then discovers services, picks the serial
 * characteristic, subscribes to it and reports onReady. After that, write sends data and
 * notifications come back through onDataReceived. The gatt and serial fields are shared between
 * the callers' threads and the callbacks, and a non-null serial is what marks the link as usable.
 */
package com.obronex.cumulus.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.obronex.cumulus.app.AppLogger;
import com.obronex.cumulus.app.CumulusApplication;

import java.util.UUID;

/**
 * GATT client for the thermostat's serial service: connects to a device by address, discovers its
 * services, subscribes to the serial characteristic, writes chunks to it and hands on what it
 * notifies. The callbacks arrive on the Bluetooth binder thread.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleManager {

    public interface BleCallback {
        void onWriteResult(boolean success);
        void onReady();
        void onDisconnected();
        void onDataReceived(byte[] data);
    }

    /**
     * The client characteristic configuration descriptor of the Bluetooth specification.
     */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;

    private BleCallback callback;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic serial;

    /**
     * Synchronized so that two first calls from different threads cannot each create an instance.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public boolean initialize(BleCallback callback) {
        // The callback is stored even when no adapter is found, and every GATT event below is
        // delivered to it.
        this.callback = callback;
        BluetoothManager manager = (BluetoothManager) CumulusApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null;
    }

    public boolean connect(String address) {
        // connect works only after an initialize call that found an adapter, and it rejects any
        // address that checkBluetoothAddress does not accept.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect is false, so one direct connection is attempted; a true result only means
        // the attempt started, and the outcome arrives through onConnectionStateChange.
        gatt = device.connectGatt(CumulusApplication.getAppContext(), false, gattCallback);
        return gatt != null;
    }

    public void disconnect() {
        // serial is cleared first so that write and isServiceAvailable report the link as gone at
        // once.
        serial = null;
        if (gatt != null) {
            gatt.disconnect();
            // close releases the client after the disconnect, so a new connect is needed before
            // the link can be used again.
            gatt.close();
            gatt = null;
        }
    }

    public boolean isServiceAvailable() {
        return serial != null;
    }

    /**
     * Writes one chunk of at most 20 bytes; the outcome arrives through onWriteResult.
     */
    public boolean write(byte[] data) {
        if (gatt == null || serial == null) {
            return false;
        }
        // True means the write was queued, not delivered; false also covers having no connection
        // or no serial characteristic.
        serial.setValue(data);
        return gatt.writeCharacteristic(serial);
    }

    /**
     * The serial characteristic is the one that takes writes and sends notifications.
     */
    private static BluetoothGattCharacteristic findSerial(BluetoothGatt gatt) {
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // The first characteristic in service order that has the notify flag and either
                // write flag is chosen; one with write and notify matches, one with only read and
                // notify does not.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            AppLogger.logInfo("CloudioBle", "Connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered only once the link is up; states other than connected
                // and disconnected are ignored.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                serial = null;
                callback.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery or a missing match leaves serial null and still reaches onReady
            // below, so callers must check isServiceAvailable after onReady.
            serial = status == BluetoothGatt.GATT_SUCCESS ? findSerial(gatt) : null;
            BluetoothGattDescriptor descriptor = serial != null ? serial.getDescriptor(CLIENT_CONFIGURATION) : null;
            if (serial != null) {
                // This turns on local delivery of notifications; the descriptor write below tells
                // the device to send them.
                gatt.setCharacteristicNotification(serial, true);
            }
            if (descriptor != null) {
                // The device is ready once it has taken the subscription.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                callback.onReady();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // onReady follows the descriptor write whatever its status.
            callback.onReady();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onWriteResult(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onDataReceived(characteristic.getValue());
        }
    };
}
