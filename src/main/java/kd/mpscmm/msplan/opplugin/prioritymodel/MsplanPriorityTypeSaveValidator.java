/*
 * Checks each detail entry row of a priority type on save and adds at most one error per failing
 * row, quoting the row's seq. A row with element type '2' needs an element object, and a row with
 * type '0' or '1' needs a non-blank sort.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/*
 * 保存的校验
 */
public class MsplanPriorityTypeSaveValidator extends AbstractValidator
{
	private final static String EntryEntity = "entryentity";

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(EntryEntity);
			for (DynamicObject entry : entrys)
			{
				String mElementType = "";
				if (entry.get("elementtype") != null)
					mElementType = entry.getString("elementtype");

				// The stored seq, not the loop position, is the row number shown in messages.
				int mSeq = entry.getInt("seq");
				
				if ("2".equals(mElementType) && entry.get("elementobject") == null)
				{
					// 当要素类型为“实体”时，要素对象为必填。
					String msg = String.format(
							ResManager.loadKDString("详细信息中第%1$s行要素类型为实体时，要素对象必填。\n",
									"MsplanPriorityTypeSaveValidator_1",
									"mpscmm-msplan-opplugin",
									new Object[] {}),
							mSeq);
					this.addErrorMessage(extendedDataEntity, msg);

					// Type '2' rows could not match the sort check below anyway, so each row
					// yields at most one error.
					continue;
				}

				if ("0".equals(mElementType) || "1".equals(mElementType))
				{
					// 当要素类型为“数值”或者“日期”时，排序方式为必填
					String sort = "";
					if (entry.get("sort") != null)
						sort = entry.getString("sort");
					// A missing sort becomes an empty string, so null, empty and whitespace-only
					// values all fail here.
					if (StringUtils.isBlank(sort)) {
						String msg = String.format(
								ResManager.loadKDString("详细信息中第%1$s行要素类型为数值/日期时，排序方式必填。\n",
										"MsplanPriorityTypeSaveValidator_3",
										"mpscmm-msplan-opplugin",
										new Object[] {}),
								mSeq);
						this.addErrorMessage(extendedDataEntity, msg);
					}
				}
			}
		}
	}

}
