// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

/** Base of the stored model classes. */
public abstract class RealmObject {
    /** The store holding this object, or null while it is not stored. Transient, so Gson skips it. */
    transient Store store;

    /** Removes this object from the store and from every stored list that holds it. */
    public final void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("This object is not stored, or was deleted");
        store.delete(this);
    }
}
