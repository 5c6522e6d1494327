package com.briratec.app.model.database.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briratec.app.model.database.table.row.ReceiptRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTableTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void receiptStaysUnsyncedUntilTheServerAcceptsIt() {
        // A first insert is always unsynced.
        ReceiptRow first = ReceiptTable.insertIfNecessary(context, "gems100", "{\"orderId\":\"A\"}", "sigA", 7L);
        assertFalse(first.isSyncedToServer());
        assertEquals("sigA", first.getDataSignature());
        // This receipt belongs to user 8, so user 7's resend list skips it.
        ReceiptTable.insertIfNecessary(context, "gems100", "{\"orderId\":\"B\"}", "sigB", 8L);

        // only the user's own unsynced receipts are sent again
        ReceiptRow[] unsynced = ReceiptTable.getReceiptsNeedingSync(context, 7L);
        assertEquals(1, unsynced.length);
        assertEquals("{\"orderId\":\"A\"}", unsynced[0].getPurchaseData());

        // a failed post keeps it unsynced, an accepted one marks it
        ReceiptTable.insertOrUpdateReceipt(context, "gems100", "{\"orderId\":\"A\"}", "sigA", 7L, false);
        assertEquals(1, ReceiptTable.getReceiptsNeedingSync(context, 7L).length);
        // Only an accepted post marks the receipt synced.
        ReceiptTable.insertOrUpdateReceipt(context, "gems100", "{\"orderId\":\"A\"}", "sigA", 7L, true);
        assertEquals(0, ReceiptTable.getReceiptsNeedingSync(context, 7L).length);

        // the same purchase again is not stored twice and keeps its state
        ReceiptRow again = ReceiptTable.insertIfNecessary(context, "gems100", "{\"orderId\":\"A\"}", null, 7L);
        assertTrue(again.isSyncedToServer());
        assertEquals("sigA", again.getDataSignature());

        // a receipt first stored by an update is there for the next resend
        ReceiptTable.insertOrUpdateReceipt(context, "gems500", "{\"orderId\":\"C\"}", "sigC", 7L, false);
        assertEquals(1, ReceiptTable.getReceiptsNeedingSync(context, 7L).length);
    }
}
