// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Conditions on fields, by name, over a class's stored objects or over one list. All must hold. */
public class RealmQuery<E> {
    private static final Class<?>[] INTEGERS = {byte.class, Byte.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class};
    private final Object lock;
    private final Collection<E> source;
    private final List<Predicate<E>> conditions = new ArrayList<>();

    RealmQuery(Object lock, Collection<E> source) {
        this.lock = lock;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        conditions.add(object -> {
            Object v = Store.value(object, field, String.class);
            if (v == null || value == null) return v == value;
            return casing == Case.INSENSITIVE ? value.equalsIgnoreCase((String) v) : value.equals(v);
        });
        return this;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        conditions.add(object -> {
            Object v = Store.value(object, field, INTEGERS);
            if (v == null || value == null) return v == value;
            return ((Number) v).longValue() == value;
        });
        return this;
    }

    public RealmQuery<E> isNull(String field) {
        conditions.add(object -> Store.value(object, field) == null);
        return this;
    }

    /** A string or byte array with at least one element, or a list with at least one object. */
    public RealmQuery<E> isNotEmpty(String field) {
        conditions.add(object -> {
            Object v = Store.value(object, field, String.class, byte[].class, RealmList.class);
            if (v instanceof String) return !((String) v).isEmpty();
            if (v instanceof byte[]) return ((byte[]) v).length > 0;
            return v != null && !((RealmList<?>) v).isEmpty();
        });
        return this;
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Results are copied into a plain list while the store lock is held, so they keep only what
     * matched at that moment, unlike Realm, whose results are live and follow later changes.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> found = new RealmResults<>();
        synchronized (lock) {
            for (E object : source) {
                if (conditions.stream().allMatch(condition -> condition.test(object))) found.add(object);
            }
        }
        return found;
    }
}
