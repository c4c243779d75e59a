/*
 * Stand-in for the host platform's ConvertRuleElement: a conversion rule between two entities, with its
 * run condition (an expression on the source fields) and its field map (target field -> source field).
 */
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertRuleElement {
    private String id;
    private String name;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean enabled = true;
    private String runCondition;
    private final Map<String, String> fieldMap = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(String runCondition) {
        this.runCondition = runCondition;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
