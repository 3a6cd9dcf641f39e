/*
 * Tests that DelegatingIndex forwards each Index call, and find, to the Store given by setStore.
 * It uses ListStore, a list-backed Store whose records are Named. The first test checks that the
 * results are the store's own objects. The second checks that without a store the index reports
 * empty, and that a failed removal surfaces the store's IndexException.
 */
package app.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import index.IndexException;
import index.Key;
import index.Record;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;
import store.Store;

public class DelegatingIndexTest {
    static final Key KEY = new Key() {};

    static final class Named implements Record {
        final String name;

        Named(String name) {
            this.name = name;
        }
    }

    /** A store over a list, finding records by name. */
    static final class ListStore implements Store {
        final List<Record> records = new ArrayList<>();

        @Override
        public Record find(Key key, String name) {
            for (Record record : records) {
                // Every record is cast to Named, so only Named records may be added. The first
                // record with an equal name wins, and no match gives null.
                if (((Named) record).name.equals(name)) {
                    return record;
                }
            }
            return null;
        }

        @Override
        public int count() {
            return records.size();
        }

        @Override
        public void remove(Record record) throws IndexException {
            // A null record, as from a find that found nothing, matches no element, so removing a
            // missing name ends here with IndexException.
            if (!records.remove(record)) {
                throw new IndexException("no such record");
            }
        }

        @Override
        public Iterator iterator() {
            return records.iterator();
        }

        @Override
        public List list(Key key) {
            // The key is ignored and the backing list itself is returned, which the assertSame in
            // the first test relies on.
            return records;
        }

        @Override
        public boolean isEmpty() {
            return records.isEmpty();
        }
    }

    @Test
    public void forwardsEveryCallToTheStore() throws IndexException {
        ListStore store = new ListStore();
        Named a = new Named("a");
        store.records.add(a);
        store.records.add(new Named("b"));
        DelegatingIndex index = new DelegatingIndex();
        index.setStore(store);

        assertEquals(2, index.count());
        assertSame(a, index.iterator().next());
        assertSame(store.records, index.list(KEY));
        assertSame(a, index.find(KEY, "a"));
        // Removes the record named "a", so the count goes from 2 to 1 and "b" remains.
        index.removeByName(KEY, "a");
        assertEquals(1, index.count());
        assertFalse(index.isEmpty());
    }

    @Test
    public void removingAMissingNameFailsInTheStoreAndNoStoreCountsAsEmpty() {
        DelegatingIndex index = new DelegatingIndex();
        // With no store set yet, isEmpty answers true instead of failing.
        assertTrue(index.isEmpty());

        index.setStore(new ListStore());
        assertThrows(IndexException.class, () -> index.removeByName(KEY, "missing"));
    }
}
