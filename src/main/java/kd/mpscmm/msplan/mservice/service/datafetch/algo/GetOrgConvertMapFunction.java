/*
 * Map step for the algo engine that copies every column of a row and replaces one target column
 * with an org id converted between two org types by OrgConvertHelper. The source org is given
 * either as a column name or as numeric constant text, and a source that is neither yields a null
 * row. The result row meta marks the target column as Long, matching the value getValue returns.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.algo;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.reportext.OrgConvertHelper;

public class GetOrgConvertMapFunction extends MapFunction{

	private RowMeta rowMeta;
	private int targetFieldIndex;
	private String fromOrg;
	private String fromOrgType;
	private String toOrgType;
	
	public GetOrgConvertMapFunction(RowMeta rowMeta,String targetField,String fromOrg,String fromOrgType,String toOrgType) {
		this.rowMeta = rowMeta;
		// The target index is resolved once here, so rows passed to map must share this row meta's
		// column order.
		this.targetFieldIndex = rowMeta.getFieldIndex(targetField);
		this.fromOrg = fromOrg;
		this.fromOrgType = fromOrgType;
		this.toOrgType = toOrgType;
	}
	
	@Override
	public Object[] map(Row row) {
		Object[] newRow = null;
		if(row!=null && rowMeta!=null){
			//源字段不存在且不是常量，返回null
			if(rowMeta.getFieldIndex(fromOrg,false)==-1 && !isConstant(fromOrg.trim())){
				return newRow;
			}
			newRow = new Object[rowMeta.getFieldCount()];
			for(int i = 0;i < rowMeta.getFieldCount();i++){
				if(targetFieldIndex == i){
					newRow[i] = getValue(row,fromOrg,fromOrgType,toOrgType);
				}else{
					newRow[i] = row.get(i);
				}
			}
			return newRow;
		}
		return newRow;
	}
	
	
	private Long getValue(Row data,String fromOrg,String fromOrgType,String toOrgType){
		long realMftOrgId = getRealId(fromOrg,data);
		// A missing, null or zero source id short-circuits to 0 without calling the helper.
		if(realMftOrgId!=0){	
			return OrgConvertHelper.getCacheConvertOrgId(realMftOrgId,fromOrgType,toOrgType);//按组织类型转换组织
		}else{
			return 0L;
		}
	}

	private static Long getRealId(String field,Row data){
		long realId = 0;
		field = field.trim();
		// The field is trimmed first, so " 100 " is read as the constant 100, not as a column
		// name.
		if(isConstant(field)){
			return Long.parseLong(field);//常量
		}else if(field!=null && data!=null){
			if(data.get(field)!=null){
				realId = data.getLong(field);
				if(realId!=0){
					return realId;
				}
			}
		}
		return 0L;
	}

	private static boolean isConstant(String field){
		// Only digit text with no leading zero, or "0" itself, counts as a constant: "100" is
		// parsed as a number, while "0100" or "org1" are treated as column names.
		return field.matches("[1-9]+[0-9]*")||"0".equals(field);
	}


	@Override
	public RowMeta getResultRowMeta() {
		Field[] fields = rowMeta.getFields();
		// The target column is retyped to Long because map writes a Long there whatever the source
		// column held.
		fields[targetFieldIndex].setDataType(DataType.LongType);
		return new RowMeta(fields);
	}

}
