/*
 * Maintains resource-check records during platform operations. It lists the fields the operation
 * loads and attaches a validator. Inside the operation transaction it stamps auditor, enable and
 * disable users and times according to the operation key. On audit it also keeps at most one
 * default record per business scenario (mainentity). Within the batch only the first default
 * record per scenario keeps isdefault. Stored records of those scenarios that are still flagged
 * default and are not in the batch are then loaded, cleared and saved.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.opplugin.resourcecheck.validator.ResourceCheckValidatorPlugin;

/**
 * 资源检查信息维护表插件
 */
public class ResourceCheckOpplugin extends AbstractOpBizRuleAction {
    /**
     * Registers every field the operation needs on its data entities: header fields, audit and
     * enable stamps, and the entry collections for the SQL, Java plugin, query and group rule
     * types. Dotted keys pull in entry columns. Fields read or set in beginOperationTransaction
     * must appear here so the loaded entities carry them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("checkrange"); // 检查范围
        e.getFieldKeys().add("checktype"); // 标识类型
        e.getFieldKeys().add("mainentity"); // 业务场景
        e.getFieldKeys().add("srcentity"); // 场景标识
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("isdefault");

        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("enableuser");
        e.getFieldKeys().add("enabletime");
        e.getFieldKeys().add("disableuser");
        e.getFieldKeys().add("disabletime");
        // 业务场景的Id字段
        e.getFieldKeys().add("idsetfieldtag");

        // SQL检查规则
        e.getFieldKeys().add("sqlexecdb");
        e.getFieldKeys().add("txtsql");
        e.getFieldKeys().add("txtsql_tag");

        // Java插件检查规则
        e.getFieldKeys().add("javapluginclass");
        e.getFieldKeys().add("javafilterrule");
        e.getFieldKeys().add("javafilterrulevalue");
        e.getFieldKeys().add("javafilterrulevalue_tag");

        // 查询检查规则
        e.getFieldKeys().add("resultentitynumber");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("bizresultfieldname"); // 检查结果字段转化规则
        e.getFieldKeys().add("isdefault");
        e.getFieldKeys().add("bizresultfieldnumber"); // 检查结果字段转化规则
        e.getFieldKeys().add("filterentry");
        e.getFieldKeys().add("filterentry.filterentity");
        e.getFieldKeys().add("filterentry.filterrule");
        e.getFieldKeys().add("filterentry.filterrulevalue");
        e.getFieldKeys().add("filterentry.filterrulevalue_tag");
        e.getFieldKeys().add("filterentry.seq");
        e.getFieldKeys().add("fieldmatchentry");
        e.getFieldKeys().add("fieldmatchentry.entrytargetentity");
        e.getFieldKeys().add("fieldmatchentry.targetfieldnumber");
        e.getFieldKeys().add("fieldmatchentry.targetfieldname");
        e.getFieldKeys().add("fieldmatchentry.converttype");
        e.getFieldKeys().add("fieldmatchentry.entrysrcentity");
        e.getFieldKeys().add("fieldmatchentry.srcfieldnumber");
        e.getFieldKeys().add("fieldmatchentry.srcfieldname");
        e.getFieldKeys().add("fieldmatchentry.calculatetext");
        e.getFieldKeys().add("fieldmatchentry.calculateexc");
        e.getFieldKeys().add("fieldmatchentry.calculateexc_tag");
        e.getFieldKeys().add("fieldmatchentry.seq");

        e.getFieldKeys().add("checklogicentry");
        e.getFieldKeys().add("checklogicentry.seq");
        e.getFieldKeys().add("checklogicentry.entryfiltertype");
        e.getFieldKeys().add("checklogicentry.leftchar");
        e.getFieldKeys().add("checklogicentry.entryleftentitytype");
        e.getFieldKeys().add("checklogicentry.entryrightentitytype");
        e.getFieldKeys().add("checklogicentry.entryleftentity");
        e.getFieldKeys().add("checklogicentry.entryleftfieldnumber");
        e.getFieldKeys().add("checklogicentry.entryleftfieldname");
        e.getFieldKeys().add("checklogicentry.condition");
        e.getFieldKeys().add("checklogicentry.entryrightentity");
        e.getFieldKeys().add("checklogicentry.entryrightfieldnumber");
        e.getFieldKeys().add("checklogicentry.entryrightfieldname");
        e.getFieldKeys().add("checklogicentry.rightchar");
        e.getFieldKeys().add("checklogicentry.orand");
        e.getFieldKeys().add("checklogicentry.entryfiltervalue");
        e.getFieldKeys().add("checklogicentry.entryfiltervalue_tag");

        e.getFieldKeys().add("resultfieldentry");
        e.getFieldKeys().add("resultfieldentry.resultentityflag");
        e.getFieldKeys().add("resultfieldentry.resultfieldflag");
        e.getFieldKeys().add("resultfieldentry.resultfieldname");
        e.getFieldKeys().add("resultfieldentry.resultconverttype");
        e.getFieldKeys().add("resultfieldentry.resultsrcentityflag");
        e.getFieldKeys().add("resultfieldentry.resultsrcfieldflag");
        e.getFieldKeys().add("resultfieldentry.resultsrcfieldname");
        e.getFieldKeys().add("resultfieldentry.resultcalculateexc");
        e.getFieldKeys().add("resultfieldentry.resultcalculatetext");
        e.getFieldKeys().add("resultfieldentry.resultcalculateexc_tag");

        e.getFieldKeys().add("groupcheckentry");
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem");
        // These nested keys read fields of the check item that each group entry references, not
        // fields of the entry itself.
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem.idsetfieldtag");
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem.resultentitynumber");
        e.getFieldKeys().add("groupcheckentry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator handles submit, audit and unaudit records and adds error messages to those
        // that fail its checks.
        e.getValidators().add(new ResourceCheckValidatorPlugin());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // 操作人
        RequestContext curUserID = RequestContext.getOrCreate();
        // This user id is written into the auditor, enable and disable user fields below, and 0L
        // is used to clear them.
        Long userId = curUserID.getCurrUserId();
        DynamicObject[] billDataEntities = e.getDataEntities();
        // 当前时间
        Date currentDate = new Date();
        // 业务场景 一个业务场景只能启用一个默认的检查项
        Map<String, DynamicObject> defMap = new HashMap<>(16);
        Set<String> mainEntityNumberSet = new HashSet<>(16);
        Set<Long> idSet = new HashSet<>(16);
        // The operation key matches at most one of the four branches. Any other key leaves the
        // records unchanged.
        for (DynamicObject data : billDataEntities) {
            if ("audit".equals(operateKey)) {
                data.set("auditor", userId);
                data.set("audittime", currentDate);
                // enable is compared with the string "1", so a record that is already enabled when
                // audited also gets the enable user and time stamped.
                if ("1".equals(data.getString("enable"))) {
                    data.set("enableuser", userId);
                    data.set("enabletime", currentDate);
                }
                // 业务场景
                String mainEntityNumber = (String)data.getDynamicObject("mainentity").getPkValue();
                if (data.getBoolean("isdefault")) {
                    // Example: if records A then B are both default for scenario S, A goes into
                    // defMap and B is set to false. S is added to the set in both cases.
                    if (defMap.containsKey(mainEntityNumber)) {
                        // 强制设置第二条默认为否，防止一个业务场景设置了多个默认的检查项，只保留第一条默认的数据
                        data.set("isdefault", false);
                    } else {
                        defMap.put(mainEntityNumber, data);
                    }
                    mainEntityNumberSet.add(mainEntityNumber);
                }
                // Every audited record's id is collected, whether default or not. This keeps the
                // cleanup query from clearing any record of this batch.
                idSet.add((Long)data.getPkValue());
            }
            if ("unaudit".equals(operateKey)) {
                // Unaudit clears the audit stamp by setting the user reference to 0L and the time
                // to null. Enable stamps are left as they are.
                data.set("auditor", 0L);
                data.set("audittime", null);
            }

            if ("enable".equals(operateKey)) {
                data.set("enableuser", userId);
                data.set("enabletime", currentDate);
                // Enabling clears earlier disable stamps, and disabling below clears enable
                // stamps, so only the user and time of the latest state remain.
                data.set("disableuser", 0L);
                data.set("disabletime", null);
            }
            if ("disable".equals(operateKey)) {
                data.set("disableuser", userId);
                data.set("disabletime", currentDate);
                data.set("enableuser", 0L);
                data.set("enabletime", null);
            }

        }
        // The cleanup runs only when at least one audited record was default. This also avoids
        // building an in-filter from an empty set.
        if ("audit".equals(operateKey) && !mainEntityNumberSet.isEmpty()) {
            // 取消原来默认的检查项
            QFilter qfilter = new QFilter("mainentity", "in", mainEntityNumberSet);
            // Example: the batch audits id 10 as the default for scenario S while stored id 7 is
            // also default for S. The filter matches 7 but not 10, so 7 is set to false and saved,
            // leaving 10 as S's only default.
            qfilter.and(new QFilter("id", "not in", idSet));
            qfilter.and(new QFilter("isdefault", "=", true));
            // Only isdefault is loaded, because it is the only field changed before the save.
            DynamicObject[] ups = BusinessDataServiceHelper.load("msplan_resourcecheck",
                    "isdefault", qfilter.toArray());
            if (ups != null && ups.length > 0) {
                for (DynamicObject up : ups) {
                    up.set("isdefault", false);
                }
                SaveServiceHelper.save(ups);
            }
        }
    }
}
