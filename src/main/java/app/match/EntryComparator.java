/*
 * Orders ContactEntry objects for the sorted contact list that SyncTask builds. Entries with a
 * uuid (matched on the server) come first: status other than 1 before status 1, then by name.
 * Unmatched entries come last, also by name, with names compared by the given Collator.
 */
package app.match;

import contacts.ContactEntry;

import java.text.Collator;
import java.util.Comparator;

class EntryComparator implements Comparator {
    final SyncTask task;
    final Collator collator;

    EntryComparator(SyncTask task, Collator collator) {
        this.task = task;
        this.collator = collator;
    }

    /**
     * Example: A matched with status 0, B matched with status 1 and C unmatched sort as A, B, C
     * whatever their names are.
     */
    public int compareEntries(ContactEntry aa, ContactEntry ce) {
        if (aa.uuid != null) {
            if (ce.uuid == null) {
                return -1;
            } else {
                // both have uuid
                // entries with status 1 stay lower

                if (aa.status == 1) {
                    if (ce.status == 1) {
                        return collator.compare(aa.name, ce.name);
                    } else {
                        return 1;
                    }
                } else {
                    if (ce.status == 1) {
                        return -1;
                    } else {
                        return collator.compare(aa.name, ce.name);
                    }
                }
            }
        } else {
            if (ce.uuid != null) {
                return 1;
            }
            // neither has uuid
            return collator.compare(aa.name, ce.name);
        }
    }


    /**
     * The raw Comparator interface forces casts, so any element that is not a ContactEntry throws
     * ClassCastException during the sort.
     */
    @Override
    public int compare(Object p1, Object p2) {
        return compareEntries((ContactEntry) p1, (ContactEntry) p2);
    }
}
