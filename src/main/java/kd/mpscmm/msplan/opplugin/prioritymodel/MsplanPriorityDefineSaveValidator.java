/*
 * Rejects a priority definition whose priority type and element object repeat those of another
 * stored msplan_priority_define record. For each record it first asks whether any other record
 * with that pair has control strategy '5' (global share). Only if none does, it asks whether
 * another record with that pair has the same creating organization. Either hit adds one localized
 * error for the record. Nothing is checked unless the operation option holds a non-null 'verify'
 * variable.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 * 单据校验：保存单据时的校验器
 */
public class MsplanPriorityDefineSaveValidator extends AbstractValidator
{

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

		// Without a non-null 'verify' option variable, the whole batch passes unchecked.
		if (!this.getOption().containsVariable("verify")
				|| this.getOption().getVariableValue("verify") == null)
			return;

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities)
		{
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// Both keys of the uniqueness check are needed, so a record lacking either is skipped.
			if (dataEntity.get("prioritytype") == null || dataEntity.get("elementobject") == null)
				continue;

			// A record with no id yet uses 0, so the exclude-self filter id != 0 still compares it
			// against every stored record.
			long currDefId = (dataEntity.get("id") == null? 0L : dataEntity.getLong("id"));
			String ctrlStragety = "";
			if (dataEntity.get("ctrlstrategy") != null)
				ctrlStragety = dataEntity.getString("ctrlstrategy");
			
			// 取创建组织
			long createOrgId = 0L;
			String createOrgNum = "";
			if (dataEntity.get("createorg") != null) {
				DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
				createOrgId = createOrg.getLong("id");
				createOrgNum = createOrg.getString("number");
			}
			
			
			DynamicObject mPriorityType = dataEntity.getDynamicObject("prioritytype");
			DynamicObject mElementObject = dataEntity.getDynamicObject("elementobject");
			long mPriorityTypeId = mPriorityType.getLong("id");
			String mElementObjectId = mElementObject.getString("id");
			String mElementObjectName = mElementObject.getString("name");

			QFilter filterExcluedSelf = new QFilter("id", "!=", currDefId);
			// Without a creating organization the id stays 0, so the org check looks for other
			// records stored with createorg 0.
			QFilter filterCreateOrg = new QFilter("createorg", "=", createOrgId); // 创建组织
			
			QFilter filterPriorityType = new QFilter("prioritytype", "=", mPriorityTypeId);
			QFilter filterElementObject = new QFilter("elementobject", "=", mElementObjectId);
			
			// 管控策略：全局共享
			QFilter filterGlobalShare = new QFilter("ctrlstrategy", "=", '5');

			boolean isExists = false;
			String msg = "";
			// 全局共享：相同优先级类型、要素对象的全局共享定义只能存在一个
			isExists = QueryServiceHelper.exists("msplan_priority_define",
					new QFilter[] { filterExcluedSelf, filterPriorityType, filterElementObject, filterGlobalShare });
			// The org-level query runs only when no global-share conflict exists, so a record gets
			// at most one message.
			if (isExists)
			{
				String mPriorityTypeNum = mPriorityType.getString("number");
				
				msg = String.format(
						ResManager.loadKDString("已经存在有优先级类型=%1$s，要素对象=%2$s，管控策略=全局共享的优先级类型定义数据，请重新维护。\n",
								"MsplanPriorityDefineSaveValidator_0",
								"mpscmm-msplan-opplugin",
								new Object[]{}),
						mPriorityTypeNum, mElementObjectName);
			}
			else
			{
				// 组织唯一：同一创建组织下相同优先级类型、要素对象的定义只能存在一个
				isExists = QueryServiceHelper.exists("msplan_priority_define",
						new QFilter[] { filterExcluedSelf, filterPriorityType, filterElementObject, filterCreateOrg });

				if (isExists)
				{
					String mPriorityTypeNum = mPriorityType.getString("number");
					msg = String.format(
							ResManager.loadKDString("已经存在有创建组织=%1$s，优先级类型=%2$s，要素对象=%3$s的优先级类型定义数据，请重新维护。\n",
									"MsplanPriorityDefineSaveValidator_1",
									"mpscmm-msplan-opplugin",
									new Object[]{}),
							createOrgNum, mPriorityTypeNum, mElementObjectName);
				}
			}

			// msg is filled in exactly when isExists is true, so an empty message is never added.
			if (isExists) {
				this.addErrorMessage(extendedDataEntity, msg);
			}
		}
	}

}
