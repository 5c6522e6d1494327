package com.briratec.sdk;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The peripherals PeripheralManager is tracking, each under a device id that the SDK uses to name
 * it, together with the per-peripheral state of the link: the packets waiting to be written,
 * the timeout and reconnect tasks, the progress of the notification set-up and the buffer
 * handed to the SDK for received packets.
 */
class PeripheralMap {
    /**
     * A received packet is two id bytes plus 20 payload bytes: 2 + 20 = 22.
     */
    private static final int SDK_PACKET_LENGTH = 22;

    /**
     * Keyed by device id, but most lookups go by peripheral name or gatt and scan every entry, so
     * their cost grows with the number of tracked peripherals.
     */
    private final Map<Integer, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Ids count up from 0 and are not handed out again after deletePeripheral. Only
     * createPeripheral changes this counter, under the object lock.
     */
    private int nextDeviceID = 0;

    /**
     * Per-peripheral state. The packets queue is only touched while holding its own monitor.
     */
    private static class Entry {
        final int deviceID;
        final Peripheral peripheral;
        final Queue<byte[]> packets = new ArrayDeque<>();
        final byte[] toSDKPacket = new byte[SDK_PACKET_LENGTH];
        boolean sendingPackets;
        Runnable connectionTimeoutSoft;
        Runnable scheduledReconnect;
        int lastNotifiedCharacteristic;

        Entry(int deviceID, Peripheral peripheral) {
            this.deviceID = deviceID;
            this.peripheral = peripheral;
        }
    }

    /**
     * Starts tracking a peripheral under a new device id.
     */
    synchronized void createPeripheral(Peripheral p) {
        // The id is taken and the entry stored under one lock, so two concurrent creations get
        // different ids.
        int id = nextDeviceID++;
        entries.put(id, new Entry(id, p));
    }

    void deletePeripheral(int deviceID) {
        entries.remove(deviceID);
    }

    Peripheral getPeripheral(int deviceID) {
        Entry e = entries.get(deviceID);
        return e == null ? null : e.peripheral;
    }

    Peripheral getPeripheral(String name) {
        Entry e = find(name);
        return e == null ? null : e.peripheral;
    }

    Peripheral getPeripheral(BluetoothGatt g) {
        Entry e = find(g);
        return e == null ? null : e.peripheral;
    }

    /**
     * @return the device id of the tracked peripheral with this one's name, or -1 if untracked
     */
    int getDeviceID(Peripheral p) {
        // Matching is by name, not identity: a different Peripheral object with a tracked name
        // gets that entry's id.
        Entry e = p == null ? null : find(p.getName());
        return e == null ? -1 : e.deviceID;
    }

    int getDeviceID(BluetoothGatt g) {
        Entry e = find(g);
        return e == null ? -1 : e.deviceID;
    }

    boolean isTracked(Peripheral p) {
        return p != null && find(p.getName()) != null;
    }

    boolean isTracked(String name) {
        return find(name) != null;
    }

    /**
     * Forgets the gatt of every tracked peripheral, after Bluetooth has been restarted.
     */
    void nullAllGatts() {
        for (Entry e : entries.values()) {
            e.peripheral.setGatt(null);
        }
    }

    /**
     * Forgets the gatt of every tracked peripheral and of the given one, which may be untracked.
     */
    void nullAllGatts(Peripheral p) {
        nullAllGatts();
        if (p != null) {
            p.setGatt(null);
        }
    }

    /**
     * Callers pass a tracked peripheral. entry() gives null for an untracked one, and this method
     * and the accessors below then throw NullPointerException.
     */
    void addPacket(Peripheral p, byte[] buffer) {
        Entry e = entry(p);
        synchronized (e.packets) {
            e.packets.add(buffer);
        }
    }

    /**
     * @return the next packet waiting to be written, or null if there is none
     */
    byte[] getNextPacket(Peripheral p) {
        Entry e = entry(p);
        synchronized (e.packets) {
            return e.packets.poll();
        }
    }

    boolean arePacketsPending(Peripheral p) {
        Entry e = entry(p);
        synchronized (e.packets) {
            return !e.packets.isEmpty();
        }
    }

    void clearPendingPackets(Peripheral p) {
        Entry e = entry(p);
        synchronized (e.packets) {
            e.packets.clear();
        }
    }

    boolean isSendingPackets(Peripheral p) {
        return entry(p).sendingPackets;
    }

    void setSendingPackets(Peripheral p, boolean sending) {
        entry(p).sendingPackets = sending;
    }

    /**
     * @return the soft connection timeout task of the peripheral, or null if it is untracked
     */
    Runnable getConnectionTimeoutSoft(Peripheral p) {
        // Unlike the setter, this accepts null and untracked peripherals.
        Entry e = p == null ? null : find(p.getName());
        return e == null ? null : e.connectionTimeoutSoft;
    }

    void setConnectionTimeoutSoft(Peripheral p, Runnable r) {
        entry(p).connectionTimeoutSoft = r;
    }

    /**
     * @return the scheduled reconnect task of the peripheral, or null if it is untracked
     */
    Runnable getScheduledReconnect(Peripheral p) {
        Entry e = p == null ? null : find(p.getName());
        return e == null ? null : e.scheduledReconnect;
    }

    void setScheduledReconnect(Peripheral p, Runnable r) {
        entry(p).scheduledReconnect = r;
    }

    int getLastNotifiedCharacteristic(Peripheral p) {
        return entry(p).lastNotifiedCharacteristic;
    }

    void setLastNotifiedCharacteristic(Peripheral p, int index) {
        entry(p).lastNotifiedCharacteristic = index;
    }

    /**
     * @return the peripheral's buffer for a received packet: two id bytes, then 20 payload bytes
     */
    byte[] getToSDKPacketWithUUID(Peripheral p) {
        // The same array is returned on every call, so each received packet overwrites the one
        // before.
        return entry(p).toSDKPacket;
    }

    /**
     * Looks up by name, so p must not be null.
     */
    private Entry entry(Peripheral p) {
        return find(p.getName());
    }

    /**
     * The first entry with a matching name is returned. With two entries of the same name, which
     * one is returned depends on the map's iteration order. A null name matches nothing.
     */
    private Entry find(String name) {
        if (name != null) {
            for (Entry e : entries.values()) {
                if (name.equals(e.peripheral.getName())) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the identity of the gatt object. After nullAllGatts, nothing matches until a new
     * gatt is set.
     */
    private Entry find(BluetoothGatt g) {
        if (g != null) {
            for (Entry e : entries.values()) {
                if (e.peripheral.getGatt() == g) {
                    return e;
                }
            }
        }
        return null;
    }
}
