package com.briratec.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.briratec.sdk.datatypes.PeripheralState;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

/**
 * One BRIRATEC device as PeripheralManager sees it: its advertised name and address, signal
 * strength, the state of the link and of the connection attempt, its GATT client and
 * characteristics, and what the SDK reported about it. Lists of found peripherals are handed
 * between service and activity, so the Bluetooth objects are not serialized.
 */
public class Peripheral implements Serializable {
    private static final String TAG = "Peripheral";
    /**
     * getCode takes this many trailing characters of the name.
     */
    private static final int CODE_LENGTH = 4;

    private final String name;
    private final String address;
    private int rssi;

    /**
     * A new peripheral is never connected.
     */
    private PeripheralState state = PeripheralState.BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED;
    private DeviceInfo deviceInfo;
    private BriratecActivityData startingActivityData;
    private boolean shouldPair;
    private boolean connected;
    private boolean bluetoothConnected;
    private boolean connectionStarted;
    /**
     * -1 means no connection attempt has started.
     */
    private long connectionStartedTime = -1L;
    private boolean stopReconnect;
    private boolean manualDisconnect;
    /**
     * -1 stays until a version is set.
     */
    private int cpVersion = -1;

    /**
     * These transient fields are null after deserialization. setCharacteristic needs
     * setCharacteristicMap to have been called first.
     */
    private transient BluetoothGatt gatt;
    private transient BriratecGattAttributes.BriratecGattService briratecGattService;
    private transient Map<BriratecGattAttributes.BriratecGattCharacteristic, BluetoothGattCharacteristic> characteristicMap;

    /** the goal to send to the device whenever it is connected */
    BriratecActivityGoal currentGoal;
    /** the milestones to send to the device whenever it is connected */
    BriratecActivityGoal[] milestones;
    /** whether a firmware update is running on the device */
    boolean updating;
    /** when the last firmware update progress arrived, null when no update runs */
    Long lastUpdateProgress;

    public Peripheral(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRSSI() {
        return rssi;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    /**
     * @return the short code a device shows for registration: the last characters of its name
     */
    public String getCode() {
        // For example, a name ending "a2b4" gives "A2B4". Locale.US keeps the upper-casing the
        // same on every device locale. A name shorter than 4 characters throws.
        return name.substring(name.length() - CODE_LENGTH).toUpperCase(Locale.US);
    }

    public void updateState(PeripheralState state) {
        this.state = state;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public BriratecActivityData getStartingActivityData() {
        return startingActivityData;
    }

    public void setStartingActivityData(BriratecActivityData startingActivityData) {
        this.startingActivityData = startingActivityData;
    }

    public boolean getShouldPair() {
        return shouldPair;
    }

    public void setShouldPair(boolean shouldPair) {
        this.shouldPair = shouldPair;
    }

    /**
     * @return whether the SDK has reported the device ready (connected and past authorization)
     */
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * @return whether the Bluetooth link itself is up
     */
    public boolean isBluetoothConnected() {
        return bluetoothConnected;
    }

    public void setBluetoothConnected(boolean bluetoothConnected) {
        this.bluetoothConnected = bluetoothConnected;
    }

    public boolean isConnectionStarted() {
        return connectionStarted;
    }

    public void setConnectionStarted(boolean connectionStarted) {
        this.connectionStarted = connectionStarted;
    }

    public long getConnectionStartedTime() {
        return connectionStartedTime;
    }

    public void setConnectionStartedTime(long connectionStartedTime) {
        this.connectionStartedTime = connectionStartedTime;
    }

    public boolean getStopReconnect() {
        return stopReconnect;
    }

    public void setStopReconnect(boolean stopReconnect) {
        this.stopReconnect = stopReconnect;
    }

    public boolean getManualDisconnect() {
        return manualDisconnect;
    }

    public void setManualDisconnect(boolean manualDisconnect) {
        this.manualDisconnect = manualDisconnect;
    }

    public int getCpVersion() {
        return cpVersion;
    }

    public void setCpVersion(int cpVersion) {
        this.cpVersion = cpVersion;
    }

    public boolean isUpdating() {
        return updating;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Asks Android to drop its cached GATT services for the device, so services are discovered
     * afresh. The call is hidden in the framework and is made by reflection; a failure is only
     * logged.
     */
    public boolean refreshDeviceServicesCache(BluetoothGatt g) {
        boolean refreshed = false;
        if (g != null) {
            try {
                // getMethod finds public methods only.
                Method refresh = g.getClass().getMethod("refresh");
                // Any exception, including a missing method or a null result on unboxing, is
                // caught below and leaves refreshed false.
                refreshed = (Boolean) refresh.invoke(g);
            } catch (Exception e) {
                // this prints as the device name.
                Log.w(TAG, this + " could not refresh the gatt service cache", e);
            }
        }
        return refreshed;
    }

    public BriratecGattAttributes.BriratecGattService getBriratecGattService() {
        return briratecGattService;
    }

    public void setBriratecGattService(BriratecGattAttributes.BriratecGattService briratecGattService) {
        this.briratecGattService = briratecGattService;
    }

    public void setCharacteristicMap(Map<BriratecGattAttributes.BriratecGattCharacteristic, BluetoothGattCharacteristic> characteristicMap) {
        this.characteristicMap = characteristicMap;
    }

    public void setCharacteristic(BriratecGattAttributes.BriratecGattCharacteristic key, BluetoothGattCharacteristic characteristic) {
        characteristicMap.put(key, characteristic);
    }

    public BluetoothGattCharacteristic getCharacteristic(BriratecGattAttributes.BriratecGattCharacteristic key) {
        // A missing map gives null instead of throwing.
        return characteristicMap == null ? null : characteristicMap.get(key);
    }

    public boolean containsCharacteristicMapKey(BriratecGattAttributes.BriratecGattCharacteristic key) {
        return characteristicMap != null && characteristicMap.containsKey(key);
    }

    /**
     * The name alone, so a peripheral can be passed around as its name and looked up again with
     * PeripheralManager.getPeripheral(String).
     */
    @Override
    public String toString() {
        return name;
    }
}
