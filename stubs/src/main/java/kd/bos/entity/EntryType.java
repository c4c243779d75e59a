/* Stand-in for the host platform's EntryType: the row type of an entry. */
package kd.bos.entity;

public class EntryType extends EntityType {
}
