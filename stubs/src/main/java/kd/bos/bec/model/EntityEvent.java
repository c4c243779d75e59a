// Stand-in for the host platform's entity business event: an entity's operation with the keys of its rows.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final String entityNumber;
    private final List<String> businesskeys;

    public EntityEvent(String eventNumber, String entityNumber, List<String> businesskeys) {
        super(eventNumber);
        this.entityNumber = entityNumber;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    @Override
    public String toString() {
        return "EntityEvent[" + getEventNumber() + ", " + entityNumber + ", " + businesskeys + "]";
    }
}
