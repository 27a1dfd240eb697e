/*
 * Realm migration that turns a version-1 database into the schema-version-2 layout: Datum gains
 * image, drops two search fields and is renamed Post, DbMusic is dropped, and the chat and message
 * classes lose fields.
 */
package com.bravenex.bravenex;

import android.support.annotation.NonNull;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class RealmMigrations implements RealmMigration {
    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        // Any other old version leaves the schema untouched.
        if (oldVersion == 1){
            schema.get("Datum")
                    .addField("image", String.class)
                    .removeField("searchTerm")
                    .removeField("searchBy")
                    .setClassName("Post");
            schema.remove("DbMusic");
            schema.get("ChatDataBase")
                    .addField("updatedAt", Date.class)
                    .removeField("imgUser");
            schema.get("MessageModel")
                    .removeField("isSeen")
                    .removeField("isDelivered")
                    .removeField("time")
                    .removeField("test");
        }
    }
}
