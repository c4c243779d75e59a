/*
 * Stand-in for the host platform's BatchImportPlugin: the import flow of one entity. resolveExcel
 * reads each file into bills (ImportBillData); save writes them: a bill matching a stored row on
 * getDefaultKeyFields() updates that row, others are added, each through the save operation with
 * the entity's op plug-ins and validators. Values: base data by "field.number" (or ".name", ".id"),
 * combos by value or caption, booleans also as 是/否, "name.zh_CN" into name.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MetaLoader;
import kd.bos.stub.Operation;

public class BatchImportPlugin {
    protected ImportContext ctx;
    protected MainEntityType mainEntityType;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** Fields that find the stored row an imported bill updates. */
    public String getDefaultKeyFields() {
        return "number";
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected MainEntityType buildMainEntityType(JSONObject option) {
        return MetaLoader.get(ctx.getEntity());
    }

    /** Reads each file of the import with the template sheet handler. */
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        mainEntityType = buildMainEntityType(new JSONObject());
        for (String url : ctx.getAllUrls()) {
            try {
                new ExcelReader().read(service.getInputStream(url), new BatchImportSheetHandler(ctx, mainEntityType, url));
            } catch (Exception e) {
                ctx.getLogger(url).log(0, String.valueOf(e.getMessage()));
            }
            ctx.setResolveComplete(url);
        }
    }

    /** Saves the bills one by one; errors are logged on the bill's first row. Data: {"added", "updated", "failed"}. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = MetaLoader.get(ctx.getEntity());
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("added", 0);
        counts.put("updated", 0);
        counts.put("failed", 0);
        for (ImportBillData bill : rowdatas) {
            if (bill.getData().isEmpty()) {
                continue;
            }
            try {
                DynamicObject obj = null;
                Object pk = findByKeys(type, bill.getData());
                if (pk != null) {
                    obj = BusinessDataServiceHelper.loadSingle(pk, type.getName());
                }
                String state = obj == null ? "added" : "updated";
                if (obj == null) {
                    obj = (DynamicObject) type.createInstance();
                }
                fill(obj, bill.getData());
                List<Object> parts = new ArrayList<>();
                for (String cls : ctx.getOpPlugins()) {
                    parts.add(Class.forName(cls).getDeclaredConstructor().newInstance());
                }
                OperationResult result = Operation.run(type.getName(), "save", new DynamicObject[] {obj}, OperateOption.create(), parts);
                for (OperateErrorInfo e : result.getAllErrorInfo()) {
                    logger.log(bill.getStartIndex(), e.getMessage());
                }
                state = result.isSuccess() ? state : "failed";
                counts.put(state, counts.get(state) + 1);
            } catch (Exception e) {
                logger.log(bill.getStartIndex(), e instanceof ReflectiveOperationException ? e.toString() : e.getMessage());
                counts.put("failed", counts.get("failed") + 1);
            }
        }
        return ApiResult.success(counts);
    }

    private Object findByKeys(MainEntityType type, JSONObject data) {
        DynamicObject probe = (DynamicObject) type.createInstance();
        fill(probe, data);
        String keys = getDefaultKeyFields();
        for (DynamicObject row : QueryServiceHelper.query(type.getName(), "id," + keys, null)) {
            boolean same = true;
            for (String key : keys.split(",")) {
                same &= text(row.get(key.trim())).equals(text(probe.getRaw(key.trim())));
            }
            if (same) {
                return row.get("id");
            }
        }
        return null;
    }

    private static String text(Object v) {
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v == null || "0".equals(v.toString()) || Boolean.FALSE.equals(v) ? "" : v.toString();
    }

    private static void fill(DynamicObject obj, JSONObject data) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            String field = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
            DynamicProperty p = type.getProperty(field);
            if (p instanceof DynamicCollectionProperty && e.getValue() instanceof JSONArray) {
                DynamicObjectCollection items = obj.getDynamicObjectCollection(field);
                items.clear();
                for (Object item : (JSONArray) e.getValue()) {
                    DynamicObject row = (DynamicObject) ((DynamicCollectionProperty) p).getItemType().createInstance();
                    fill(row, (JSONObject) item);
                    items.add(row);
                }
            } else if (p instanceof BasedataProp && key.contains(".")) {
                String sub = key.substring(key.indexOf('.') + 1);
                if (!"name".equals(sub) || !data.containsKey(field + ".number")) {
                    obj.set(field, reference((BasedataProp) p, sub, e.getValue()));
                }
            } else if (p != null) {
                obj.set(field, value(p, e.getValue()));
            }
        }
    }

    private static Object reference(BasedataProp p, String field, Object value) {
        if (value == null || "".equals(value) || "id".equals(field)) {
            return value;
        }
        DynamicObject ref = QueryServiceHelper.queryOne(p.getBaseEntityId(), "id", new QFilter[] {new QFilter(field, "=", value)});
        if (ref == null) {
            throw new IllegalArgumentException(String.format("“%s”的值“%s”不存在。", p.getDisplayName(), value));
        }
        return ref.get("id");
    }

    private static Object value(DynamicProperty p, Object value) {
        if (p instanceof ComboProp && value != null && !((ComboProp) p).getComboItems().isEmpty()) {
            for (ValueMapItem item : ((ComboProp) p).getComboItems()) {
                if (value.toString().equals(item.getName().toString()) || value.toString().equals(item.getValue())) {
                    return item.getValue();
                }
            }
            throw new IllegalArgumentException(String.format("“%s”的值“%s”不在可选项中。", p.getDisplayName(), value));
        }
        if (p instanceof BooleanProp && value != null && ("是".equals(value) || "否".equals(value))) {
            return "是".equals(value);
        }
        return value;
    }
}
