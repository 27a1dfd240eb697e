// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** One stored class of a RealmSchema: its name and its fields with their types. */
public class RealmObjectSchema {
    private final RealmSchema schema;
    private String name;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();

    RealmObjectSchema(RealmSchema schema, String name) {
        this.schema = schema;
        this.name = name;
        schema.classes.put(name, this);
    }

    public RealmObjectSchema addField(String field, Class<?> type) {
        if (fields.containsKey(field)) throw new IllegalArgumentException(name + " already has field " + field);
        fields.put(field, type);
        return this;
    }

    public RealmObjectSchema removeField(String field) {
        if (fields.remove(field) == null) throw new IllegalArgumentException(name + " has no field " + field);
        return this;
    }

    public RealmObjectSchema setClassName(String className) {
        if (schema.classes.containsKey(className)) throw new IllegalArgumentException("Class " + className + " already exists");
        schema.classes.remove(name);
        name = className;
        schema.classes.put(name, this);
        return this;
    }
}
