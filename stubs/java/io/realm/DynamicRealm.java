// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

/**
 * The store as a migration sees it: by class name, through its schema. The store starts empty in
 * every process, so no stored schema is ever older than the app's and no migration is ever run.
 */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
