/*
 * Turns an entity's metadata into a selectable tree: a root node for the main entity, its header
 * fields directly under the root, and one node for each first-level entry that holds that entry's
 * fields. The strategy creates every field node and entry node, and DefaultSelectStrategy is used
 * when none is given. buildTree2JSON builds the tree with an empty org type and serializes it to
 * JSON.
 */
package kd.mpscmm.common.colsAssist;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 类说明：实体元数据树型结构帮助类
 * 支持单据体内指标范围树型
 */
public class MetaHelper {
	
	private IColsSelectStrategy strategy;
	
	private MainEntityType meta;
	
	public MetaHelper(IColsSelectStrategy strategy,MainEntityType meta){
		// Every constructor ends here, so a null entity from any path fails with a business
		// exception.
		if(meta == null){
			throw new KDBizException(getMsgMetaHelperError());
		}
		this.meta = meta;
		this.strategy = strategy == null ? new DefaultSelectStrategy():strategy;
	}
	
	private String getMsgMetaHelperError(){
		return ResManager.loadKDString("MetaHelper: 传入的实体对象不能为空。", "MetaHelper_0", "mpscmm-msplan-common", new Object[0]);
	}
	
	public MetaHelper(IColsSelectStrategy strategy,String metaNo){
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}
	
	public MetaHelper(String metaNo){
		this(null,metaNo);
	}
	
	public MetaHelper(MainEntityType meta){
		this(null,meta);
	}
	
	private String getRootId(){
		return "0";
	}
	
	/**
	 * 构造指标选择树型结构，并序列化为JSON
	 * @return 树型结构的JSON字符串
	 */
	public String buildTree2JSON(){
		return SerializationUtils.toJsonString(buildTree(""));
	}
	
	/**
	 * 构造指标选择树型结构
	 * @param orgType 组织相关类型，只有当指标类型为存在组织相关的指标时，才传值
	 * @return 根节点
	 */
	public TreeNode buildTree(String orgType){
		//获取所有属性
		Map<String,IDataEntityProperty> allFields = meta.getAllFields();
		Map<String,TreeNode> nodeMap = new HashMap<>();
		String rootId = getRootId();
		TreeNode root = new TreeNode(null,rootId,meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		
		IDataEntityType parent = null;
		for(IDataEntityProperty pro : allFields.values()){
			parent = pro.getParent();
			// Only fields of the main entity and of entries directly under it are placed; fields
			// of deeper sub-entries or of any other parent are skipped.
			if(parent instanceof MainEntityType){//表头指标
				strategy.buildNode4Head(root, pro, orgType);
				continue;
			}
			if(parent instanceof EntryType && parent.getParent() instanceof MainEntityType){//表体指标
				TreeNode entryNode = getEntryNode(nodeMap,parent);
				strategy.buildNode4Entry(entryNode, pro, orgType);
				// The entry node is recorded and attached to the root the first time its id is
				// seen, so an entry only appears once it has at least one field.
				if(!nodeMap.containsKey(entryNode.getId())){
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			}
		}
		return root;
	}
	
	/**
	 * 构建单据体树节点
	 * @param nodeMap
	 * @param entryPro
	 * @return
	 */
	private TreeNode getEntryNode(Map<String,TreeNode> nodeMap,IDataEntityType entryPro){
		String entryName = entryPro.getName();
		TreeNode entryNode = nodeMap.get(entryName);
		if(entryNode == null){
			// An entry node points at parent id "0", uses the entry name as its id and the entry's
			// display name as its text.
			entryNode = strategy.getTreeNode(
					getRootId(),entryName, entryPro.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}
		return entryNode;
	}
}
