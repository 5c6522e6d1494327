package com.briratec.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the Bluetooth side of the stand-in wrist device (PeripheralManagerWrapper.Device) on
 * Robolectric's Bluetooth shadows: while in range and not connected it advertises its name to
 * every running LE scan once a second, and it answers a GATT connection with the BRIRATEC service
 * (notifying TX and DB characteristics, writable RX ones), so PeripheralManager's own scan,
 * connect, discovery and notification set-up run. What the device then does is up to
 * PeripheralManagerWrapper, which holds the device's data.
 */
public final class StandInDevice {
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final PeripheralManagerWrapper.Device data;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    /**
     * Advertising and the connection notice run on the main looper, so they happen only as the
     * test runs or idles it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                // Walks a copy, so a callback that stops or starts a scan from onLeScan does not
                // change the list being walked.
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    // The scan record is empty, so only the name set on the device tells it apart.
                    callback.onLeScan(device, data.rssi, new byte[0]);
                }
            }
            // Reposts itself every second whether connected or not, so advertising comes back once
            // the link drops.
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private StandInDevice(Context context, PeripheralManagerWrapper.Device data) {
        this.data = data;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // PeripheralManager connects through getRemoteDevice(address), which hands out one
        // instance per address: the name and the connection handling are set on that one.
        device = adapter.getRemoteDevice(data.address);
        shadowOf(device).setName(data.name);
        // Checked on each connection attempt, so a test may change answersConnections at any time;
        // a refused attempt is left without services or a connection notice.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (StandInDevice.this.data.answersConnections) {
                answer(gatt);
            }
        });
    }

    /**
     * Switches Bluetooth on and puts the device in range: it starts advertising and the SDK
     * stand-in answers for it.
     */
    public static StandInDevice bringInRange(Context context, PeripheralManagerWrapper.Device data) {
        StandInDevice standIn = new StandInDevice(context, data);
        PeripheralManagerWrapper.setDevice(data);
        // Posted, not run, so the first advertisement comes when the main looper next runs.
        standIn.handler.post(standIn.advertiser);
        return standIn;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * @return the most recent GATT client the phone opened to the device, or null
     */
    public BluetoothGatt getGatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Every connection attempt adds a client and closed ones stay listed, so the last is the
        // current one.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    private boolean isConnected() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            // A closed client counts as gone even if the shadow still marks it connected.
            if (shadow.isConnected() && !shadow.isClosed()) {
                return true;
            }
        }
        return false;
    }

    private void answer(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BriratecGattAttributes.BriratecGattService layout = BriratecGattAttributes.BriratecGattService.BRIRATEC_SERVICE;
        BluetoothGattService service = new BluetoothGattService(layout.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BriratecGattAttributes.BriratecGattCharacteristic tx : layout.getTxCharacteristics()) {
            // Allowed in the shadow so that the phone's request to enable notification on it
            // succeeds.
            shadow.allowCharacteristicNotification(addNotifying(service, tx));
        }
        shadow.allowCharacteristicNotification(addNotifying(service, layout.getDbCharacteristic()));
        for (BriratecGattAttributes.BriratecGattCharacteristic rx : layout.getRxCharacteristics()) {
            service.addCharacteristic(new BluetoothGattCharacteristic(rx.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadow.addDiscoverableService(service);
        // the link comes up a moment after the phone asked for it
        handler.post(() -> shadow.notifyConnection(data.address));
    }

    private static BluetoothGattCharacteristic addNotifying(BluetoothGattService service,
                                                            BriratecGattAttributes.BriratecGattCharacteristic c) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // This is the client characteristic configuration descriptor, which the phone writes to
        // switch notifications on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }
}
