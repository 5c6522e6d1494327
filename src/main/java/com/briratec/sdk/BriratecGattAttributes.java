package com.briratec.sdk;

import java.util.UUID;

/**
 * The GATT layout of a BRIRATEC device: its service and the characteristics packets travel on.
 * TX characteristics notify the phone, RX characteristics are written by the phone and DB carries
 * optional debug output. Every characteristic has a two-byte id that heads each SDK packet
 * for it.
 */
public final class BriratecGattAttributes {

    private BriratecGattAttributes() {
    }

    public enum BriratecGattCharacteristic {
        /**
         * The high id byte marks the kind (0x10 TX, 0x20 RX, 0x30 DB) and the low byte numbers the
         * characteristic within it.
         */
        TX("5bc00011-8a4c-4c1e-9f3b-6d2e1a7b0c11", 0x10, 0x01),
        TX2("5bc00012-8a4c-4c1e-9f3b-6d2e1a7b0c11", 0x10, 0x02),
        TXS("5bc00013-8a4c-4c1e-9f3b-6d2e1a7b0c11", 0x10, 0x03),
        RX("5bc00021-8a4c-4c1e-9f3b-6d2e1a7b0c11", 0x20, 0x01),
        RX2("5bc00022-8a4c-4c1e-9f3b-6d2e1a7b0c11", 0x20, 0x02),
        RXS("5bc00023-8a4c-4c1e-9f3b-6d2e1a7b0c11", 0x20, 0x03),
        DB("5bc00031-8a4c-4c1e-9f3b-6d2e1a7b0c11", 0x30, 0x01);

        private final UUID uuid;
        private final byte[] byteCharacteristicId;

        BriratecGattCharacteristic(String uuid, int idHigh, int idLow) {
            this.uuid = UUID.fromString(uuid);
            // The ints are narrowed to bytes and read back with & 0xff, so they must stay within
            // 0x00 to 0xff.
            this.byteCharacteristicId = new byte[]{(byte) idHigh, (byte) idLow};
        }

        public UUID getUuid() {
            return uuid;
        }

        /**
         * @return a copy of the two id bytes that start an SDK packet for this characteristic
         */
        public byte[] getByteCharacteristicId() {
            // A copy is returned, so a caller cannot change the id this shared enum constant
            // holds.
            return byteCharacteristicId.clone();
        }

        /**
         * @return the id as PeripheralManager reads it from a packet: each id byte as unpadded hex
         */
        public String getCharacteristicId() {
            // For example, the id bytes 0x10 0x01 give "101", not "1001".
            return Integer.toHexString(byteCharacteristicId[0] & 0xff) + Integer.toHexString(byteCharacteristicId[1] & 0xff);
        }
    }

    public enum BriratecGattService {
        /**
         * This is the only service, so the lookups below search just this one.
         */
        BRIRATEC_SERVICE("5bc00001-8a4c-4c1e-9f3b-6d2e1a7b0c11",
                new BriratecGattCharacteristic[]{BriratecGattCharacteristic.TX, BriratecGattCharacteristic.TX2, BriratecGattCharacteristic.TXS},
                new BriratecGattCharacteristic[]{BriratecGattCharacteristic.RX, BriratecGattCharacteristic.RX2, BriratecGattCharacteristic.RXS},
                BriratecGattCharacteristic.DB);

        private final UUID uuid;
        private final BriratecGattCharacteristic[] txCharacteristics;
        private final BriratecGattCharacteristic[] rxCharacteristics;
        private final BriratecGattCharacteristic dbCharacteristic;

        BriratecGattService(String uuid, BriratecGattCharacteristic[] tx, BriratecGattCharacteristic[] rx,
                            BriratecGattCharacteristic db) {
            this.uuid = UUID.fromString(uuid);
            this.txCharacteristics = tx;
            this.rxCharacteristics = rx;
            this.dbCharacteristic = db;
        }

        public UUID getUuid() {
            return uuid;
        }

        /**
         * @return the service with this UUID, or null if it is not a BRIRATEC service
         */
        public static BriratecGattService getBriratecGattServiceFromUuid(String uuid) {
            for (BriratecGattService service : values()) {
                // UUID.toString() is lower case, and the comparison ignores case so upper-case
                // input matches too. A null uuid matches nothing.
                if (service.uuid.toString().equalsIgnoreCase(uuid)) {
                    return service;
                }
            }
            return null;
        }

        /**
         * @return the characteristic of this service with this UUID (TX, RX or DB), or null
         */
        public BriratecGattCharacteristic getCharacteristicFromUuid(String uuid) {
            // DB is searched too.
            for (BriratecGattCharacteristic c : getAllCharacteristics()) {
                if (c.getUuid().toString().equalsIgnoreCase(uuid)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * @return the RX characteristic of this service with this packet id, or null
         */
        public BriratecGattCharacteristic getRxCharacteristicFromCharacteristicId(String characteristicId) {
            // Only RX ids are searched, so a TX or DB id returns null.
            for (BriratecGattCharacteristic c : rxCharacteristics) {
                if (c.getCharacteristicId().equals(characteristicId)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * @return how many characteristics a device must expose: every TX and RX one (DB is optional)
         */
        public int getExpectedCharacteristicCount() {
            // This gives 3 + 3 = 6 with the current service.
            return txCharacteristics.length + rxCharacteristics.length;
        }

        public BriratecGattCharacteristic[] getTxCharacteristics() {
            // This returns the enum's own array, so callers must not modify it.
            return txCharacteristics;
        }

        public BriratecGattCharacteristic[] getRxCharacteristics() {
            return rxCharacteristics;
        }

        public BriratecGattCharacteristic getDbCharacteristic() {
            return dbCharacteristic;
        }

        private BriratecGattCharacteristic[] getAllCharacteristics() {
            // One extra slot holds DB, which goes last; that makes 7 slots with the current
            // service.
            BriratecGattCharacteristic[] all = new BriratecGattCharacteristic[txCharacteristics.length + rxCharacteristics.length + 1];
            System.arraycopy(txCharacteristics, 0, all, 0, txCharacteristics.length);
            System.arraycopy(rxCharacteristics, 0, all, txCharacteristics.length, rxCharacteristics.length);
            all[all.length - 1] = dbCharacteristic;
            return all;
        }
    }
}
