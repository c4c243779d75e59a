/* Stand-in for the host platform's IDataEntityProperty. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    Object getValue(Object entity);

    void setValue(Object entity, Object value);

    String getTableGroup();

    Object clone() throws CloneNotSupportedException;
}
