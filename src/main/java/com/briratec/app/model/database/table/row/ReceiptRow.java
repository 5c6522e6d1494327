package com.briratec.app.model.database.table.row;

/**
 * One stored in-app purchase receipt: the store's purchase data and signature, and whether the
 * server has accepted it.
 */
public class ReceiptRow {

    /**
     * Fields are set once, so a row shows the state when it was read. Any later change needs a new
     * read.
     */
    private final String purchaseData;
    private final String dataSignature;
    private final boolean syncedToServer;

    public ReceiptRow(String purchaseData, String dataSignature, boolean syncedToServer) {
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;
        this.syncedToServer = syncedToServer;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getDataSignature() {
        return dataSignature;
    }

    public boolean isSyncedToServer() {
        return syncedToServer;
    }
}
