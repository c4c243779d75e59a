/*
 * Builds the two inputs a formula editor uses: a tree of entity fields and an XML list of function
 * ids. The tree puts the main entity's header fields under the root node. Each other entity gets
 * its own node directly under the root. Node ids come from BillFieldEntityHelper, and captions
 * fall back to names.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 计算公式编辑辅助类：字段树与支持的函数
 */
public class ResourceFieldHelper {

    /**
     * 实体字段树：根节点为实体，其下为单据头字段及各分录（分录下为其字段），节点id为字段完整名
     */
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        // The root node has an empty parent id and the main entity's name as its id. Its caption
        // is the display name, or the name when the display name is null.
        TreeNode root = new TreeNode("", mainType.getName(), mainType.getDisplayName() == null ? mainType.getName()
                : mainType.getDisplayName().toString());
        root.setIsOpened(true);
        for (Map.Entry<String, EntityType> entity : mainType.getAllEntities().entrySet()) {
            EntityType type = entity.getValue();
            TreeNode parent = root;
            // getAllEntities also returns the main entity itself, so its fields go straight under
            // the root. Every other entity gets one node whose parent id is the root's id, even if
            // it is a sub-entry.
            if (!mainType.getName().equals(type.getName())) {
                parent = new TreeNode(root.getId(), type.getName(), type.getDisplayName() == null ? type.getName()
                        : type.getDisplayName().toString());
                root.addChild(parent);
            }
            // The primary key node is added only when the parameter asks for it and the entity has
            // a key. It uses the absolute name as both its id and its caption.
            if (parameter.isIncludePKField() && type.getPrimaryKey() != null) {
                String id = BillFieldEntityHelper.getAbsolutePropertyName(type.getPrimaryKey());
                parent.addChild(new TreeNode(parent.getId(), id, id));
            }
            for (IDataEntityProperty prop : type.getFields().values()) {
                // A property without a display name is shown by its plain name.
                String caption = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
                parent.addChild(new TreeNode(parent.getId(), BillFieldEntityHelper.getAbsolutePropertyName(prop), caption));
            }
        }
        return root;
    }

    /**
     * 公式编辑器的函数列表XML
     */
    public static String getFuncsXML(String[] funcs) {
        // For example, funcs {"SUM","MAX"} give <Functions><Function Id="SUM"/><Function
        // Id="MAX"/></Functions>, and an empty array gives <Functions></Functions>.
        StringBuilder xml = new StringBuilder("<Functions>");
        for (String func : funcs) {
            xml.append("<Function Id=\"").append(func).append("\"/>");
        }
        return xml.append("</Functions>").toString();
    }
}
