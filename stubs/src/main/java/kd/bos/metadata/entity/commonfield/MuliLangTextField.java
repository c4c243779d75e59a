/* Stand-in for the host platform's MuliLangTextField: a multi-language text field (the stand-in's entities keep these in their own table, so none is made). */
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField<T> extends Field<T> {
    public MuliLangTextField(String fieldName, String columnType) {
        super(fieldName, columnType);
    }
}
