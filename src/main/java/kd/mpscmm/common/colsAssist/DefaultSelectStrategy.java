/*
 * Implements IColsSelectStrategy by adding one child node per property under the given parent
 * node. Both build methods pass the parent's id, a computed id and getText's label to getTreeNode.
 */
package kd.mpscmm.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeNode;

/**
 * 默认策略：每个字段一个子节点，表头字段标识为字段名，单据体字段为"单据体.字段"，文本为显示名称
 */
public class DefaultSelectStrategy implements IColsSelectStrategy {

	@Override
	public void buildNode4Head(TreeNode root, IDataEntityProperty pro, String orgType) {
		root.addChild(getTreeNode(root.getId(), pro.getName(), getText(pro)));
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro, String orgType) {
		// Only the direct parent's name is prefixed, e.g. entry "e" and field "qty" give "e.qty".
		String id = pro.getParent().getName() + "." + pro.getName();
		entryNode.addChild(getTreeNode(entryNode.getId(), id, getText(pro)));
	}

	@Override
	public TreeNode getTreeNode(String parentId, String id, String text) {
		return new TreeNode(parentId, id, text);
	}

	private String getText(IDataEntityProperty pro) {
		// 无显示名称时用字段名
		String text = pro.getDisplayName() == null ? null : pro.getDisplayName().getLocaleValue();
		// An empty localized text also falls back to the field name.
		return text == null || text.isEmpty() ? pro.getName() : text;
	}
}
