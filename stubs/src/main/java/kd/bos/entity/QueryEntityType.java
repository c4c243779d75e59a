/* Stand-in for the host platform's QueryEntityType. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    /** The entity the query is over; a query type here carries that entity's fields itself. */
    public MainEntityType getMainEntityType() {
        return this;
    }
}
