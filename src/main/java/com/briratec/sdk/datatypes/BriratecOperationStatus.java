package com.briratec.sdk.datatypes;

/**
 * What a device is busy with and how far along it is (0 to 100).
 */
public class BriratecOperationStatus {

    public enum BriratecOperationType {
        BRIRATEC_OPERATION_UNKNOWN,
        BRIRATEC_OPERATION_IDLE,
        BRIRATEC_OPERATION_AUTH,
        BRIRATEC_OPERATION_SYNC,
        BRIRATEC_OPERATION_UPDATE
    }

    private final BriratecOperationType type;
    private final int progress;

    /**
     * @param typeOrdinal the ordinal of the {@link BriratecOperationType}
     * @param progress    percentage of the operation done
     */
    public BriratecOperationStatus(int typeOrdinal, int progress) {
        // typeOrdinal must be 0 to 4, in the declaration order above. Any other value throws
        // ArrayIndexOutOfBoundsException. progress is stored unchecked.
        this.type = BriratecOperationType.values()[typeOrdinal];
        this.progress = progress;
    }

    public BriratecOperationType type() {
        return type;
    }

    public int progress() {
        return progress;
    }

    @Override
    public String toString() {
        return type + " " + progress + "%";
    }
}
