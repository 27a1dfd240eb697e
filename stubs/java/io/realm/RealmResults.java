// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

import java.util.ArrayList;

/** The objects a query found, in order, as they were when it ran. */
public class RealmResults<E> extends ArrayList<E> {
    RealmResults() {
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results");
        return get(size() - 1);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return Store.sorted(this, field, order);
    }

    /** Deletes every object found from the store and empties these results. */
    public boolean deleteAllFromRealm() {
        if (isEmpty()) return false;
        for (E object : this) ((RealmObject) object).deleteFromRealm();
        clear();
        return true;
    }
}
