/* Stand-in for the host platform's EntityMetadataCache: entity types read once from metadata/<entity>.json. */
package kd.bos.entity;

import kd.bos.stub.MetaLoader;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return MetaLoader.get(entityName);
    }
}
