/*
 * Operation plugin for priority types: it has the platform preload the seq, element type, element
 * object, priority definition, element field, element value and sort of every detail entry row. It
 * then registers the save validator, which checks the required entry fields.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MsplanPriorityTypeOp extends AbstractOpBizRuleAction
{
	/*
	 * 准备预加载字段这些字段值
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("entryentity.seq"); 
		e.getFieldKeys().add("entryentity.elementtype");
		e.getFieldKeys().add("entryentity.elementobject");
		e.getFieldKeys().add("entryentity.prioritydefine");
		e.getFieldKeys().add("entryentity.elementfield");
		e.getFieldKeys().add("entryentity.elementval");
		e.getFieldKeys().add("entryentity.sort");
	}
	
	/*
	 * 校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 绑定单据校验器（用于必填校验）
		e.getValidators().add(new MsplanPriorityTypeSaveValidator());
	}
}
