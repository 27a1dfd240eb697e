// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/** Stored classes by name. */
public class RealmSchema {
    final Map<String, RealmObjectSchema> classes = new HashMap<>();

    /** The class called className, or null when there is none. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public void remove(String className) {
        if (classes.remove(className) == null) throw new IllegalArgumentException("No class " + className + " in the schema");
    }
}
