/*
 * Stand-in for the billing library's launch-count trial: an unpaid copy in trial. It counts the
 * launches in a record store of its own and reports expiry once 10 launches have been made.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
    static final String STORE = "TrialOnLaunches";
    static final int LAUNCHES = 10;

    /**
     * True once the trial's launches are used up; otherwise counts this launch and returns false.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                int launches = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
                if (launches >= LAUNCHES)
                    return true;
                byte[] count = { (byte) (launches + 1) };
                if (launches == 0)
                    store.addRecord(count, 0, 1);
                else
                    store.setRecord(1, count, 0, 1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /** The game marks the check as made; nothing here needs the mark. */
    public static void setIsCheckedExpiration() {
    }
}
