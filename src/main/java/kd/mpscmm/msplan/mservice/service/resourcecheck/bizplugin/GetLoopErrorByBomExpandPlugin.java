/*
 * Finds manufacturing BOMs whose expansion fails by expanding each one through the pdm
 * BOMSearchService and collecting the error text. getBizQueryBizIdMap queries pdm_mftbom with the
 * caller's filter or a default. It builds a one-item request per BOM with getBomFilterJson and
 * maps each failing BOM id to its message until the error limit is reached. getBizQueryBizIdSet
 * returns null.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;

/**
 * 根据BOM展开获取存在设计错误的BOM
 *
 */
public class GetLoopErrorByBomExpandPlugin implements IResourceCheckGetDataService {

	@Override
	public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
		// Both parameters are optional: without qfilter only BOMs with enable 1 and status C are
		// checked, and without errorlimitcount the limit is 5000.
		QFilter javaQfilter = paramMap.get("qfilter") == null ? null : (QFilter) paramMap.get("qfilter");
		
		int errorlimitcount = paramMap.get("errorlimitcount") == null ? 5000 : (Integer) paramMap.get("errorlimitcount");
		QFilter qfilter = javaQfilter;
		if (qfilter == null) {
			qfilter = new QFilter("enable", "=", "1");
			qfilter.and(new QFilter("status", "=", "C"));
		}
		
		Map<Object, Object> bomcheckMap = new HashMap<>(16);
		DynamicObjectCollection bommftcoll = QueryServiceHelper.query("pdm_mftbom", "id,createorg,materialid", new QFilter[]{qfilter});
		int errcount = 0;
		for (DynamicObject bom : bommftcoll) {
			Long bomid = bom.getLong("id");
			Long orgid = bom.getLong("createorg");
			Long materialid = bom.getLong("materialid");
			JSONArray param = new JSONArray(16);
			// Each BOM is expanded on its own, for quantity 1 as of the current time with show
			// type A.
			param.add(getBomFilterJson(bomid, orgid, materialid, BigDecimal.ONE, new Date(), "A", 0L));
			
			String retStr = "";
			String errormsg = "";
			try {
				retStr = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", "bomExpandForMulType",new Object[]{param.toString()});  
				JSONArray retArray = JSON.parseArray(retStr);
	        	JSONObject data = (JSONObject) retArray.get(0);
	        	// A reply flagged success "false" in any case takes its text from detialmsg,
	        	// falling back to errorMsg when that is empty.
	        	if(StringUtils.equalsIgnoreCase("false", data.getString("success"))){
	        		errormsg = data.getString("detialmsg");
	        	    if(errormsg == null || "".equals(errormsg)){
	        	    	errormsg = data.getString("errorMsg");
	        	    	}
	        	}
			} catch (Exception e) {
				// A failed call or an unparsable reply also counts as an error, using the
				// exception message.
				errormsg = e.getMessage();
			}
			
			// A BOM with an empty message is not recorded, including a failed reply with neither
			// message field set.
			if(kd.bos.util.StringUtils.isEmpty(errormsg)) {
				continue;
			}
			bomcheckMap.put(bomid, errormsg);
			errcount++;
			// The count is checked after adding, so at least one error is kept even with a limit
			// of 0; with a limit of 2 the loop stops right after the second failing BOM.
			if (errcount >= errorlimitcount) {
				break;
			}
		}

		return bomcheckMap;
	}

	private JSONObject getBomFilterJson(Long bomId, Long orgId, Long materialId, BigDecimal qty, Date expendbomtime, String type, Long routeid) {
		JSONObject paramobject = new JSONObject(16);
		paramobject.put("bomId", bomId);
		paramobject.put("materialid", materialId);
		paramobject.put("searchDate", expendbomtime);
		paramobject.put("configcode", 0L);
		paramobject.put("expandConfig", 1637711947497568256L);
		paramobject.put("org", orgId);
		paramobject.put("num", qty);
		paramobject.put("showtype", type);
		paramobject.put("purexpand", false);
		paramobject.put("model", "model_pdm");
		return paramobject;
	}
	@Override
	public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
		return null;
	}

}
