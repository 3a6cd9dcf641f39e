/*
 * Declares the lookups and the removal by name that an index offers over records grouped by Key.
 */
package index;

import java.util.Iterator;
import java.util.List;

/**
 * An index of records looked up by key.
 */
public interface Index {
    int count();

    Iterator iterator();

    List list(Key key);

    void removeByName(Key key, String name) throws IndexException;

    boolean isEmpty();
}
