/*
 * Declares the storage that an index forwards its calls to. Beyond the Index calls, it adds find
 * by key and name, and its remove takes a Record instead of a name.
 */
package store;

import java.util.Iterator;
import java.util.List;

import index.IndexException;
import index.Key;
import index.Record;

/**
 * Holds the records that an index hands its calls to.
 */
public interface Store {
    Record find(Key key, String name);

    int count();

    void remove(Record record) throws IndexException;

    Iterator iterator();

    List list(Key key);

    boolean isEmpty();
}
