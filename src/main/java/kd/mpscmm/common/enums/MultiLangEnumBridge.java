/*
 * Each loadKDString call asks ResManager anew with no format arguments, so the text follows the
 * language in effect at that call, not at construction.
 */
package kd.mpscmm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本桥接：保存文本、资源标识和所属项目，取值时才按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
