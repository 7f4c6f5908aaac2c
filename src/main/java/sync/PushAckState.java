/*
 * Keeps one account's pending acks and receipt ids in memory and writes the whole state to
 * preferences after every change. record accepts only positive message ids and 64-digit lowercase
 * hex receipts, and trims the receipt set before saving.
 */
package sync;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acks still to send (mid → time recorded) and receipts still to report, for one account. Stored
 * as "1|account|mid:time,...|id,id" under "acks".
 */
public final class PushAckState {
    public String account;
    public TreeMap<Long, Long> pendingAcks;
    public LinkedHashSet<String> receivedIds;
    public AckPreferences prefs;

    /**
     * TreeMap yields mids in ascending order. For example, {7→100, 5→100} with receipts [r] is
     * stored as "1|acct|5:100,7:100|r"; empty collections leave empty fields between the bars.
     */
    public final void persist() {
        StringBuilder acks = new StringBuilder();
        for (Map.Entry<Long, Long> entry : this.pendingAcks.entrySet()) {
            if (acks.length() > 0) acks.append(',');
            acks.append(entry.getKey()).append(':').append(entry.getValue());
        }
        String stored = "1|" + this.account + "|" + acks + "|" + String.join(",", this.receivedIds);
        this.prefs.preferences.edit().putString("acks", stored).apply();
    }

    public final void record(long[] mids, String[] receipts, long now) {
        for (long mid : mids) {
            // Recording a mid again overwrites its time with now.
            if (mid > 0L) this.pendingAcks.put(mid, now);
        }
        for (String receipt : receipts) {
            if (receipt != null && receipt.matches("[0-9a-f]{64}")) this.receivedIds.add(receipt);
        }
        // At most 30 receipts are kept; the oldest go first.
        Iterator<String> oldest = this.receivedIds.iterator();
        // LinkedHashSet iterates in insertion order, so removing from the front drops the earliest
        // ids. Re-adding an id that is already present does not move it to the back.
        while (this.receivedIds.size() > 30) {
            oldest.next();
            oldest.remove();
        }
        persist();
    }
}
