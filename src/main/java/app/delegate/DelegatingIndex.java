/*
 * Implements Index by forwarding each call to a Store given through setStore. removeByName chains
 * find and remove. Every method except isEmpty reads the store field without a null check, so
 * setStore must come first.
 */
package app.delegate;

import store.Store;

import java.util.Iterator;
import java.util.List;

import index.IndexException;
import index.Key;
import index.Index;
import index.Record;

public class DelegatingIndex implements Index {
    private Store store;

    public Record find(Key key, String name) {
        return this.store.find(key, name);
    }

    @Override
    public int count() {
        return this.store.count();
    }

    public void remove(Record record) throws IndexException {
        this.store.remove(record);
    }

    @Override
    public Iterator iterator() {
        return this.store.iterator();
    }

    @Override
    public List list(Key key) {
        return this.store.list(key);
    }

    public void setStore(Store store) {
        this.store = store;
    }

    @Override
    public void removeByName(Key key, String name) throws IndexException {
        // The record found by name is handed to remove without checking what find returned.
        remove(find(key, name));
    }

    @Override
    public boolean isEmpty() {
        Store store = this.store;
        // A store that was never set counts as empty.
        return store == null || store.isEmpty();
    }
}
