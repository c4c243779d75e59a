/*
 * Operation plugin for priority definitions: it has the platform preload the creating
 * organization, priority type, element object and control strategy fields, then registers the save
 * validator, which reads these fields from each record.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MsplanPriorityDefineOp extends AbstractOpBizRuleAction
{
	/*
	 * 准备预加载字段这些字段值
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("prioritytype");
		e.getFieldKeys().add("elementobject");
		e.getFieldKeys().add("ctrlstrategy");
	}
	
	/*
	 * 校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 绑定单据校验器
		e.getValidators().add(new MsplanPriorityDefineSaveValidator());
	}
}
