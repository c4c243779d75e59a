/* Stand-in for the host platform's EntityItem: an element of entity design metadata. */
package kd.bos.metadata.entity;

public class EntityItem<T> {
}
