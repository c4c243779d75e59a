// Stand-in for the host platform's DesignEntityMeta: an entity's design record.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMeta extends AbstractDesignMeta {
}
