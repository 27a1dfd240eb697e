// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

import io.realm.annotations.Ignore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** The stored objects, one list per model class, and the one write transaction at a time. */
final class Store {
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private Thread writer;
    /** Table contents and each stored object's field values (and list contents) at beginTransaction. */
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedValues;

    /**
     * Reads need no transaction and work from any thread, unlike Realm, where a Realm and its
     * objects may only be used on the thread that opened it.
     */
    synchronized List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new ArrayList<>());
    }

    synchronized void begin() {
        if (writer == Thread.currentThread()) throw new IllegalStateException("This thread is already in a write transaction");
        while (writer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        writer = Thread.currentThread();
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject object : table.getValue()) {
                List<Field> fields = fields(object.getClass());
                Object[] values = new Object[fields.size() * 2];
                for (int i = 0; i < fields.size(); i++) {
                    values[2 * i] = get(fields.get(i), object);
                    if (values[2 * i] instanceof RealmList) values[2 * i + 1] = new ArrayList<>((RealmList<?>) values[2 * i]);
                }
                savedValues.put(object, values);
            }
        }
    }

    /** Ends this thread's write transaction, keeping its changes or putting back the saved state. */
    @SuppressWarnings("unchecked")
    synchronized void end(boolean keep) {
        requireWrite();
        if (!keep) {
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                for (RealmObject object : table.getValue()) object.store = null;
                table.getValue().clear();
                if (savedTables.containsKey(table.getKey())) table.getValue().addAll(savedTables.get(table.getKey()));
            }
            for (Map.Entry<RealmObject, Object[]> saved : savedValues.entrySet()) {
                List<Field> fields = fields(saved.getKey().getClass());
                Object[] values = saved.getValue();
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), saved.getKey(), values[2 * i]);
                    if (values[2 * i] instanceof RealmList) {
                        ((RealmList<Object>) values[2 * i]).clear();
                        ((RealmList<Object>) values[2 * i]).addAll((List<Object>) values[2 * i + 1]);
                    }
                }
                saved.getKey().store = this;
            }
        }
        writer = null;
        savedTables = null;
        savedValues = null;
        notifyAll();
    }

    synchronized void requireWrite() {
        if (writer != Thread.currentThread()) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
    }

    /** Stores object; its null list fields become empty lists, as stored lists are never null. */
    synchronized void add(RealmObject object) {
        requireWrite();
        for (Field field : fields(object.getClass())) {
            if (field.getType() == RealmList.class && get(field, object) == null) set(field, object, new RealmList<>());
        }
        table(object.getClass()).add(object);
        object.store = this;
    }

    /** Removes object from its table and from every stored list; fields that refer to it become null. */
    synchronized void delete(RealmObject object) {
        requireWrite();
        table(object.getClass()).removeIf(other -> other == object);
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject owner : table) {
                for (Field field : fields(owner.getClass())) {
                    Object v = get(field, owner);
                    if (v instanceof RealmList) ((RealmList<?>) v).removeIf(element -> element == object);
                    else if (v == object) set(field, owner, null);
                }
            }
        }
        object.store = null;
    }

    /**
     * Copies a model object field by field, with the models it refers to (seen maps originals to
     * copies). Into the store (objects already stored stay as they are), or detached.
     */
    synchronized Object copy(Object value, boolean into, Map<Object, Object> seen) {
        if (!(value instanceof RealmObject) || into && ((RealmObject) value).store == this) return value;
        if (seen.containsKey(value)) return seen.get(value);
        RealmObject copy = newInstance(((RealmObject) value).getClass());
        seen.put(value, copy);
        for (Field field : fields(copy.getClass())) {
            Object v = get(field, value);
            if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) v) list.add(copy(element, into, seen));
                v = list;
            } else {
                v = copy(v, into, seen);
            }
            set(field, copy, v);
        }
        if (into) add(copy);
        return copy;
    }

    static <E> RealmResults<E> sorted(Collection<E> objects, String field, Sort order) {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(objects);
        results.sort((a, b) -> {
            @SuppressWarnings("unchecked")
            Comparable<Object> x = (Comparable<Object>) value(a, field), y = (Comparable<Object>) value(b, field);
            int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            return order == Sort.DESCENDING ? -c : c;
        });
        return results;
    }

    /** The value of the stored field called name; when types are given, the field must have one of them. */
    static Object value(Object object, String name, Class<?>... types) {
        for (Field field : fields(object.getClass())) {
            if (!field.getName().equals(name)) continue;
            if (types.length > 0 && !Arrays.asList(types).contains(field.getType()))
                throw new IllegalArgumentException("Field '" + name + "' of " + object.getClass().getSimpleName() + " is a " + field.getType().getSimpleName());
            return get(field, object);
        }
        throw new IllegalArgumentException("Field '" + name + "' not found in " + object.getClass().getSimpleName());
    }

    /** The stored fields of a model class and its model superclasses: not static, transient or @Ignore. */
    static synchronized List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || field.isSynthetic() || field.isAnnotationPresent(Ignore.class)) continue;
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments", e);
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
