/*
 * Part of the host-platform stand-in: runs an operation as the platform does: onPreparePropertys,
 * onAddValidators, every validator's validate(); then, on the rows no error names,
 * beforeExecuteOperationTransaction, beginOperationTransaction, the standard fields of the operation
 * and the save (for save-like keys), endOperationTransaction and afterExecuteOperationTransaction.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Runs an operation in memory: validator errors are gathered by row index, only the rows no error
 * names go on through the plug-in events, and save-like keys write each row through Store; unlike
 * the platform, which runs beginOperationTransaction and endOperationTransaction inside a database
 * transaction, no transaction is opened here around those events.
 */
public final class Operation {
    private static final Set<String> SAVING = Set.of("save", "submit", "audit", "unsubmit", "unaudit", "enable", "disable");
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A");

    private Operation() {
    }

    /** The op plug-ins and validators the entity's metadata binds to an operation ("operations": {opKey: [class]}). */
    public static List<Object> bound(String entity, String opKey) {
        List<Object> parts = new ArrayList<>();
        try (java.io.InputStream in = Operation.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            com.alibaba.fastjson.JSONObject ops = in == null ? null
                    : com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONObject("operations");
            for (Object cls : ops == null || ops.getJSONArray(opKey) == null ? new com.alibaba.fastjson.JSONArray() : ops.getJSONArray(opKey)) {
                parts.add(Class.forName(cls.toString()).getDeclaredConstructor().newInstance());
            }
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return parts;
    }

    /** Runs the operation with plug-ins and validators given as objects (op plug-ins or validators). */
    public static OperationResult run(String entity, String opKey, DynamicObject[] objs, OperateOption option, List<Object> parts) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof AbstractValidator) {
                validators.add((AbstractValidator) part);
            } else {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) part;
                p.setOption(option);
                p.setOperationResult(result);
                p.setBillEntityType(MetaLoader.get(entity));
                plugins.add(p);
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(new PreparePropertysEventArgs());
            p.onAddValidators(new AddValidatorsEventArgs(validators));
        }
        ExtendedDataEntity[] ext = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ext[i] = new ExtendedDataEntity(objs[i], i, 0);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : validators) {
            v.setDataEntities(ext);
            v.setOperateKey(opKey);
            v.setEntityKey(entity);
            v.setOption(option);
            v.validate();
            ValidateResult r = v.getValidateResult();
            if (!r.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(r);
                result.getAllErrorInfo().addAll(r.getAllErrorInfo());
            }
            for (OperateErrorInfo e : r.getAllErrorInfo()) {
                failed.add(((ValidationErrorInfo) e).getDataEntityIndex());
            }
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("数据校验不通过");
            List<DynamicObject> passed = new ArrayList<>();
            for (ExtendedDataEntity e : ext) {
                if (!failed.contains(e.getDataEntityIndex())) {
                    passed.add(e.getDataEntity());
                }
            }
            if (passed.isEmpty()) {
                return result;
            }
            objs = passed.toArray(new DynamicObject[0]);
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, objs);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, objs);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        objs = begin.getDataEntities();
        if (SAVING.contains(opKey)) {
            for (DynamicObject o : objs) {
                stamp(o, opKey);
                Store.save(o);
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(new EndOperationTransactionArgs(opKey, objs));
        }
        for (DynamicObject o : objs) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, objs));
        }
        return result;
    }

    /** The fields the platform sets on an operation's row: status, enable, and who and when for a save. */
    private static void stamp(DynamicObject o, String opKey) {
        setIf(o, o.containsProperty("billstatus") ? "billstatus" : "status", STATUS.get(opKey));
        setIf(o, "enable", "enable".equals(opKey) ? "1" : "disable".equals(opKey) ? "0" : null);
        if ("save".equals(opKey)) {
            Date now = new Date();
            long user = RequestContext.get().getCurrUserId();
            if (!o.getDataEntityState().getFromDatabase()) {
                setIf(o, "createtime", now);
                setIf(o, "creator", user);
            }
            setIf(o, "modifytime", now);
            setIf(o, "modifier", user);
        }
    }

    private static void setIf(DynamicObject o, String field, Object value) {
        if (value != null && o.containsProperty(field)) {
            o.set(field, value);
        }
    }
}
