// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

import java.util.ArrayList;

/** A list field of a model. */
public class RealmList<E> extends ArrayList<E> {
    public RealmQuery<E> where() {
        return new RealmQuery<>(this, this);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty");
        return get(size() - 1);
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return Store.sorted(this, field, order);
    }
}
