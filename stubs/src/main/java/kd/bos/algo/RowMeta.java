/* Stand-in for the host platform's RowMeta: the ordered fields of a DataSet, looked up by name ignoring case. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(key(this.fields[i].getName()), i);
        }
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** Copies, so that a caller changing a field's type does not change this meta. */
    public Field[] getFields() {
        Field[] copy = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            copy[i] = new Field(fields[i].getName(), fields[i].getDataType());
        }
        return copy;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(String name, boolean throwIfMissing) {
        int i = getFieldIndex(name, throwIfMissing);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        Integer i = index.get(key(name));
        if (i == null && throwIfMissing) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return i == null ? -1 : i;
    }
}
