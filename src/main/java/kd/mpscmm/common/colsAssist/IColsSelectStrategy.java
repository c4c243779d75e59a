/*
 * Lets callers plug in how column-selection tree nodes are made; both build methods place a node,
 * and getTreeNode creates each one.
 */
package kd.mpscmm.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeNode;

/**
 * 指标选择树的节点构建策略
 */
public interface IColsSelectStrategy {

	/**
	 * 表头字段挂到根节点下
	 */
	void buildNode4Head(TreeNode root, IDataEntityProperty pro, String orgType);

	/**
	 * 单据体字段挂到单据体节点下
	 */
	void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro, String orgType);

	TreeNode getTreeNode(String parentId, String id, String text);
}
