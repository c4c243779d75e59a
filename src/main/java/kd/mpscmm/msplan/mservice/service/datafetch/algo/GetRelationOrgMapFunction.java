/*
 * Map step that copies each row and fills one target column with an org id picked in priority
 * order: the owner org if it is non-zero, otherwise an org derived from the receiving org. The
 * receiving org's relations from view 05 to view 10 are looked up through OrgUnitServiceHelper.
 * With no related orgs, RecOrgStrategy works from the receiving org; with some, the list goes to
 * ReqOrgStategy, which works from the requesting org. Each of the three inputs may name a column
 * or be a numeric constant.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.orgStategy.RecOrgStrategy;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.orgStategy.ReqOrgStategy;

public class GetRelationOrgMapFunction extends MapFunction{
	private RowMeta rowMeta;
	private int targetFieldIndex;
	private String owner;
	private String recorg;
	private String reqorg;
	
	public GetRelationOrgMapFunction(RowMeta rowMeta,String targetField,String owner,String recorg,String reqorg) {
		this.rowMeta = rowMeta;
		this.targetFieldIndex = rowMeta.getFieldIndex(targetField);
		this.owner = owner;
		this.recorg = recorg;
		this.reqorg = reqorg;
	}
	
	@Override
	public Object[] map(Row row) {
		Object[] newRow = null;
		if(row!=null && rowMeta!=null){
			newRow = new Object[rowMeta.getFieldCount()];
			for(int i = 0;i < rowMeta.getFieldCount();i++){
				if(targetFieldIndex == i){
					newRow[i] = getValue(row,owner,recorg,reqorg);
				}else{
					newRow[i] = row.get(i);
				}
			}
			return newRow;
		}
		return newRow;
	}
	
	private Long getValue(Row data,String owner,String recorg,String reqorg){
		long realOwner = 0;
		long realRecorgId = 0, realReqorgId = 0;
		
		realOwner = getRealId(owner,data);
		// A non-zero owner wins outright, and then no relation lookup runs.
		if(realOwner!=0){
			return realOwner;
		}
		
		realRecorgId = getRealId(recorg,data);
		realReqorgId = getRealId(reqorg,data);
		
		// A zero receiving org ends in 0 even when the requesting org is set.
		if(realRecorgId!=0){
			Map<String, Object>  relationMap = getDelegationOrgList(realRecorgId);//接收组织的关联组织
			// A null map, an empty map or a null data entry all fall back to the receiving-org
			// strategy.
			if(relationMap == null || relationMap.isEmpty() || relationMap.get("data")== null){
				//无关联组织时按接收组织计算
				RecOrgStrategy recOrgStrategy = new RecOrgStrategy();
				return recOrgStrategy.calStrategyOrgId(realRecorgId);
			}else{
				if(relationMap.get("data")!=null){
					List<HashMap<String, Object>> orgList = (ArrayList<HashMap<String, Object>>)relationMap.get("data");

					if(orgList.isEmpty()){
						RecOrgStrategy recOrgStrategy = new RecOrgStrategy();
						return recOrgStrategy.calStrategyOrgId(realRecorgId);
					}
					// Here the related-org list is non-empty, and the requesting org id, which may
					// be 0, is what the strategy works from.
					ReqOrgStategy reqOrgStategy = new ReqOrgStategy(orgList);
					return reqOrgStategy.calStrategyOrgId(realReqorgId);
				}
			}
		}
		return 0l;
	}

    /**
     * 返回组织在视图05到视图10之间的关联组织
     */
    private static Map<String, Object> getDelegationOrgList(Long orgId){
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType("05");
        param.setToViewType("10");
        param.setDirectViewType("toorg");
        return OrgUnitServiceHelper.getOrgRelation(param);
    }
	
	private static Long getRealId(String field,Row data){
		long realId = 0;
		field = field.trim();
		// Digit text without a leading zero, or "0", is parsed as a constant; "0" yields 0, which
		// getValue treats as unset.
		if((field!=null && (field.matches("[1-9]+[0-9]*")||"0".equals(field)))){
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


	@Override
	public RowMeta getResultRowMeta() {
		Field[] fields = rowMeta.getFields();
		fields[targetFieldIndex].setDataType(DataType.LongType);
		return new RowMeta(fields);
	}

}
