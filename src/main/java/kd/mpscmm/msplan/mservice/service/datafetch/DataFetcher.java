/*
 * Loads data sets for data-source models through DataSourceFetchDataUtil.getDataSetByModel, which
 * every method here calls. Data can come back for one model, for several models joined with union,
 * or as an in-memory map that turns each model's rows into JSON objects keyed by field name.
 */
package kd.mpscmm.msplan.mservice.service.datafetch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class DataFetcher {

    public DataSet getDataSet(Long modelId, Set<Long> masterIdSet) {
        return DataSourceFetchDataUtil.getDataSetByModel(modelId, masterIdSet);
    }

    public DataSet getDataSet(Long modelId) {
        // Passes null as the master-id set; getDataMap reads each model through this overload.
        return DataSourceFetchDataUtil.getDataSetByModel(modelId, null);
    }

    public Map getDataMap(Set<Long> sDSID) {
        if (sDSID == null) {
            return null;
        }
        // A null id set returns null rather than an empty map, and ids of zero or below are
        // skipped, so the map can hold fewer entries than the input set.
        Map<Long, JSONArray> mData = new HashMap<>(sDSID.size());
        for (Long lDSID : sDSID) {
            if (lDSID <= 0) {
                continue;
            }
            DataSet dsData = getDataSet(lDSID);
            RowMeta rmData = dsData.getRowMeta();
            // With no row metadata each row still becomes an entry, but as an empty JSON object,
            // so only the row count survives.
            String[] fieldNameArray = rmData == null ? new String[0] : rmData.getFieldNames();
            JSONArray jsonArrData = new JSONArray();
            while (dsData.hasNext()) {
                Row rData = dsData.next();
                JSONObject jsonObjData = new JSONObject();
                for (String fieldName : fieldNameArray) {
                    jsonObjData.put(fieldName, rData.get(fieldName));
                }
                jsonArrData.add(jsonObjData);
            }
            // Each data set is read through once and closed before the next id is fetched.
            dsData.close();
            mData.put(lDSID, jsonArrData);
        }
        return mData;
    }

    public DataSet getDataSet(List<Long> modelIds, Set<Long> masterIdSet) {
        // An empty id list leaves ds null, and that null is returned; otherwise each later model's
        // data set is unioned onto the running result in list order.
        DataSet ds = null;
        for (Long modelId : modelIds) {
            if (ds == null) {
                ds = DataSourceFetchDataUtil.getDataSetByModel(modelId, masterIdSet);
            } else {
                ds = ds.union(DataSourceFetchDataUtil.getDataSetByModel(modelId, masterIdSet));
            }
        }
        return ds;
    }
}
