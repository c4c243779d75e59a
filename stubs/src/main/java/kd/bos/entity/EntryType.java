/* Stand-in for the host platform's EntryType: the row type of an entry. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryType extends EntityType {
    /** The row number property ("seq", which every entry read from metadata has). */
    public IDataEntityProperty getSeqProperty() {
        return getProperty("seq");
    }
}
