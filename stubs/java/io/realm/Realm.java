// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A handle on the process's one store. The store starts empty in every process, so there is never
 * older stored data for a configuration's migration to upgrade.
 */
public class Realm {
    private static final Store store = new Store();
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required");
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return new Realm();
    }

    /** Waits until no other thread is writing. A thread may hold one write transaction at a time. */
    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.end(true);
    }

    /** Puts back what was stored, and the stored objects' fields, as they were at beginTransaction. */
    public void cancelTransaction() {
        store.end(false);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, (List<E>) (List<?>) store.table(type));
    }

    /** Stores a copy of object, and of the objects it refers to, and returns the stored copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm");
        store.requireWrite();
        return (E) store.copy(object, true, new IdentityHashMap<>());
    }

    /** Detached copies of the objects, and of the objects they refer to. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        Map<Object, Object> seen = new IdentityHashMap<>();
        for (E object : objects) copies.add((E) store.copy(object, false, seen));
        return copies;
    }

    public <E extends RealmObject> E createObject(Class<E> type) {
        E object = Store.newInstance(type);
        store.add(object);
        return object;
    }

    /** The store lives as long as the process: a handle holds nothing of its own to release. */
    public void close() {
    }
}
