// Stand-in for Realm: an in-memory object store for this process.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
