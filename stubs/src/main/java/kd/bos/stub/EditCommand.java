/*
 * Part of the host-platform stand-in: `./run edit ENTITY OPKEY DATA.json PLUGIN...` runs an operation on
 * stored rows changed as a user would change them in a form. DATA: the rows to store first (as in `op`),
 * "edit": [{"id": pk, field: value, entry: [{"id": entry pk, field: value}]}] (each row is loaded back from
 * the database, then changed), "option": {name: value}, "print": [entities or tables whose rows are printed after].
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class EditCommand {
    private EditCommand() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = Runner.read(args[2]);
        List<Object> parts = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            parts.add(Class.forName(args[i]).getDeclaredConstructor().newInstance());
        }
        OperationResult result = run(args[0], args[1], data, parts);
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            System.out.println("ERROR " + e.getMessage());
        }
        System.out.println("success: " + result.isSuccess());
        JSONArray print = data.getJSONArray("print");
        for (int i = 0; print != null && i < print.size(); i++) {
            if (!MetaLoader.exists(print.getString(i))) {
                System.out.println(print.getString(i) + "\n" + Runner.print(kd.bos.db.DB.queryDataSet("edit", null, "SELECT * FROM " + print.getString(i))));
                continue;
            }
            for (DynamicObject o : Store.loadAll(MetaLoader.get(print.getString(i)))) {
                System.out.println(print.getString(i) + " " + Runner.print(o));
            }
        }
    }

    /** Loads the data, changes the "edit" rows loaded back from the database and runs the operation on them. */
    public static OperationResult run(String entity, String opKey, JSONObject data, List<Object> parts) {
        Runner.load(data);
        List<DynamicObject> objs = new ArrayList<>();
        JSONArray edits = data.getJSONArray("edit");
        for (int i = 0; edits != null && i < edits.size(); i++) {
            DynamicObject o = Store.loadSingle(entity, edits.getJSONObject(i).get("id"));
            apply(o, edits.getJSONObject(i));
            objs.add(o);
        }
        OperateOption option = OperateOption.create();
        JSONObject vars = data.getJSONObject("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return Operation.run(entity, opKey, objs.toArray(new DynamicObject[0]), option, parts);
    }

    private static void apply(DynamicObject o, JSONObject changes) {
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            if ("id".equals(e.getKey())) {
                continue;
            }
            if (e.getValue() instanceof JSONArray) {
                for (Object item : (JSONArray) e.getValue()) {
                    Object pk = ((JSONObject) item).get("id");
                    for (DynamicObject row : o.getDynamicObjectCollection(e.getKey())) {
                        if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                            apply(row, (JSONObject) item);
                        }
                    }
                }
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
    }
}
