/*
 * Stand-in for the host platform's MetadataDao: design metadata read from the entity metadata files
 * (kd.bos.stub.MetaLoader). An entity's metadata id is its number here.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.MetaLoader;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetaLoader.exists(number) ? number : null;
    }

    /** A fresh copy each call, so that a caller may change it (rename tables) without touching the shared entity types. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(MetaLoader.fresh(id));
    }
}
