/* Stand-in for the host platform's SplitTable: a table an entity's fields are split into ("<table>_<suffix>"); the stand-in's entities have none. */
package kd.bos.metadata.entity;

public class SplitTable {
    private String suffix;

    public String getSuffix() {
        return suffix;
    }
}
