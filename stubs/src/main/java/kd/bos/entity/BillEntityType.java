/* Stand-in for the host platform's BillEntityType. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
}
