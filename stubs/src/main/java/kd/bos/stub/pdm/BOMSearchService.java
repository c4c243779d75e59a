/*
 * Stand-in for the BOM application's BOMSearchService micro-service (registered as pdm.BOMSearchService):
 * expands BOMs from the pdm_mftbom data (a component's own BOM is the enabled, audited BOM of its material in
 * the same org) and reports a loop when a material recurs on its own expansion path.
 */
package kd.bos.stub.pdm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOMSearchService {
    private static final String SELECT = "id,materialid,materialid.number matnumber,createorg,entry.entrymaterialid child,entry.entryqty qty";

    /** For each request {bomId, org, num, ...}: {"success": true, "data": [expanded rows]} or a failure with its message. */
    public String bomExpandForMulType(String param) {
        JSONArray out = new JSONArray();
        for (Object o : JSON.parseArray(param)) {
            JSONObject req = (JSONObject) o;
            JSONObject res = new JSONObject(true);
            List<DynamicObject> root = rows(new QFilter("id", "=", req.getLong("bomId")));
            if (root.isEmpty()) {
                res.put("success", "false");
                res.put("errorMsg", "BOM " + req.get("bomId") + " not found");
            } else {
                JSONArray data = new JSONArray();
                List<String> path = new ArrayList<>();
                String loop = expand(root, req.getBigDecimal("num") == null ? BigDecimal.ONE : req.getBigDecimal("num"), 1, path, data, new HashMap<>());
                res.put("success", loop == null ? "true" : "false");
                if (loop != null) {
                    res.put("errorMsg", "BOM loop");
                    res.put("detialmsg", "BOM loop: " + loop);
                } else {
                    res.put("data", data);
                }
            }
            out.add(res);
        }
        return out.toJSONString();
    }

    private static List<DynamicObject> rows(QFilter filter) {
        return new ArrayList<>(QueryServiceHelper.query("pdm_mftbom", SELECT, new QFilter[] {filter}));
    }

    /** Expands one BOM (its flattened entry rows); returns the loop path, or null. */
    private String expand(List<DynamicObject> bom, BigDecimal qty, int level, List<String> path, JSONArray data, Map<Long, String> numbers) {
        DynamicObject head = bom.get(0);
        path.add(head.getString("matnumber"));
        for (DynamicObject row : bom) {
            long child = row.getLong("child");
            if (child == 0L) {
                continue;
            }
            BigDecimal childQty = qty.multiply(row.getBigDecimal("qty") == null || row.getBigDecimal("qty").signum() == 0 ? BigDecimal.ONE : row.getBigDecimal("qty"));
            QFilter f = new QFilter("materialid", "=", child);
            f.and(new QFilter("createorg", "=", head.getLong("createorg")));
            f.and(new QFilter("enable", "=", "1"));
            f.and(new QFilter("status", "=", "C"));
            List<DynamicObject> childBom = rows(f);
            String number = childBom.isEmpty() ? numbers.computeIfAbsent(child, id -> {
                DynamicObject m = QueryServiceHelper.queryOne("bd_material", "number", new QFilter[] {new QFilter("id", "=", id)});
                return m == null ? String.valueOf(id) : m.getString("number");
            }) : childBom.get(0).getString("matnumber");
            if (path.contains(number)) {
                return String.join(" -> ", path) + " -> " + number;
            }
            JSONObject r = new JSONObject(true);
            r.put("level", level);
            r.put("materialid", child);
            r.put("qty", childQty);
            r.put("bomid", childBom.isEmpty() ? 0L : childBom.get(0).getLong("id"));
            data.add(r);
            if (!childBom.isEmpty()) {
                String loop = expand(childBom, childQty, level + 1, path, data, numbers);
                if (loop != null) {
                    return loop;
                }
            }
        }
        path.remove(path.size() - 1);
        return null;
    }
}
