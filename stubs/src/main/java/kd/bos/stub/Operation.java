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
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, objs));
        }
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
