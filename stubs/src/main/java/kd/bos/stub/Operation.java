/*
 * Part of the host-platform stand-in: runs an operation as the platform does: onPreparePropertys,
 * onAddValidators, every validator's validate(); then, when no error was reported,
 * beforeExecuteOperationTransaction, beginOperationTransaction, the save (for save-like keys),
 * endOperationTransaction and afterExecuteOperationTransaction.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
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

public final class Operation {
    private static final Set<String> SAVING = Set.of("save", "submit", "audit", "unsubmit", "unaudit", "enable", "disable");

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
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("数据校验不通过");
            return result;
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
}
