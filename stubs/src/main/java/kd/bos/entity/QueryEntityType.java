/* Stand-in for the host platform's QueryEntityType. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
}
