/*
 * Validates report extension models, with the checks chosen by operation key. On save or submit,
 * each record needs at least one column row, and every column field number must be non-blank and
 * unique. The data source codes that columns reference are collected together with their source
 * object keys. Each data source row needs a source entity that differs from the report entity, a
 * match dimension, a unique entity-plus-dimension pair and a unique code. Every referenced code
 * must then be configured with the same source object key. On enable or audit, a batch may hold
 * only one record per report entity, and that entity may have no other model with enable '1' and
 * status 'C'. Other operation keys are not checked, and errors never stop the loop.
 */
package kd.mpscmm.msplan.opplugin.reportext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 报表公式配置模型操作校验器
 */
public class ReportExtModelOpValidatePlugin extends AbstractValidator {

    @Override
    public void validate() {
        // An empty batch returns before any operation-specific check.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(Arrays.asList(this.dataEntities));
        //获取操作标识
        String operateKey = getOperateKey();
        if (dataEntityList.isEmpty()) {
            return;
        }
        if ("save".equals(operateKey) ||
                "submit".equals(operateKey)) {//保存/提交校验

            for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
                DynamicObject obj = extendedDataEntity.getDataEntity();
                DynamicObject reportEntity = obj.getDynamicObject("reportentity");
                DynamicObjectCollection columnColl = obj.getDynamicObjectCollection("columnentryentity");
                // A record without column rows gets this one error and skips every other check,
                // including those on the data source rows.
                if (columnColl == null || columnColl.isEmpty()) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("没有录入任何列字段数据,不允许.",
                                    "ReportExtModelOpValidatePlugin_01",
                                    "mpscmm-msplan-opplugin",
                                    new Object[]{}));
                    continue;
                }
                //列字段分录校验：不允许重复、不允许为空
                Set<String> fieldNumberSet = new HashSet<>(16);
                //取值来源中使用的数据源编码
                Set<String> usedDsNumberSet = new HashSet<>(16);
                //数据来源
                Map<String, Object> srcDsNumberMap = new HashMap<>(16);
                // Messages number rows as i + 1, the 1-based position in the collection.
                for (int i = 0; i < columnColl.size(); i++) {
                    DynamicObject columnEntry = (DynamicObject) columnColl.get(i);
                    String fieldnumber = columnEntry.getString("fieldnumber");
                    if (StringUtils.isEmpty(fieldnumber)) {
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("第【%1$s】行分录的报表字段不允许为空.",
                                        "ReportExtModelOpValidatePlugin_02",
                                        "mpscmm-msplan-opplugin",
                                        new Object[]{}), i + 1));
                        continue;
                    }
                    // HashSet.add returns false on a repeat, so the first occurrence is kept and
                    // each later one is flagged; e.g. rows 1 and 3 both "qty" give an error at row
                    // 3 only.
                    if (!fieldNumberSet.add(fieldnumber)) {
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("第【%1$s】行分录的报表字段【%2$s】存在重复行.",
                                        "ReportExtModelOpValidatePlugin_03",
                                        "mpscmm-msplan-opplugin",
                                        new Object[]{}), i + 1, fieldnumber));
                        continue;
                    }
                    DynamicObject datasourceentity = columnEntry.getDynamicObject("datasourceentity");
                    String srcDsNumber = columnEntry.getString("srcdsnumber");
                    // Only columns with a source code take part in the cross-check. The code
                    // counts as used even when its source object is missing, so it is still
                    // checked against the data source rows later.
                    if (!StringUtils.isEmpty(srcDsNumber)) {
                        usedDsNumberSet.add(srcDsNumber);
                        if (datasourceentity == null) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("第【%1$s】行分录的报表字段【%2$s】,取值来源对象为空,不允许.",
                                            "ReportExtModelOpValidatePlugin_10",
                                            "mpscmm-msplan-opplugin",
                                            new Object[]{}), i + 1, fieldnumber));
                        } else {
                            // If two columns use one code with different objects, the later
                            // column's key overwrites the earlier one, so only the last is
                            // compared.
                            srcDsNumberMap.put(srcDsNumber, datasourceentity.getPkValue());
                        }
                    }
                }

                //检查数据源分录:来源对象不能为空/不能与选择的实体一致 、数据源分录不为空也不能存在重复数据，
                // 使用的来源对象需要配置的数据源实体进行校验，填写了数据源编码，需要与所填写的一致
                DynamicObjectCollection dsColl = obj.getDynamicObjectCollection("entryentity");
                //来源对象+匹配维度唯一性校验
                Set<Object> dsEntitySet = new HashSet<>(16);
                //数据源编码唯一校验
                Set<String> dsNumberSet = new HashSet<>(16);
                //数据源的数据来源
                Map<String, Object> dsNumberMap = new HashMap<>(16);
                // With no data source rows nothing is checked here, but every used code then fails
                // the not-configured check below.
                if (dsColl != null && !dsColl.isEmpty()) {
                    for (int i = 0; i < dsColl.size(); i++) {
                        DynamicObject dsEntry = (DynamicObject) dsColl.get(i);
                        DynamicObject extEntity = dsEntry.getDynamicObject("extentity");
                        if (extEntity == null) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("数据源配置分录，第【%1$s】行，来源对象实体字段不允许为空.",
                                            "ReportExtModelOpValidatePlugin_04",
                                            "mpscmm-msplan-opplugin",
                                            new Object[]{}), i + 1));
                            continue;
                        }
                        // The comparison uses primary keys via Objects.equals, so a row pointing
                        // at the report's own entity is rejected.
                        if (Objects.equals(extEntity.getPkValue(), reportEntity.getPkValue())) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("数据源配置分录，第【%1$s】行，来源对象实体与报表对象实体一致，不允许.",
                                            "ReportExtModelOpValidatePlugin_06",
                                            "mpscmm-msplan-opplugin",
                                            new Object[]{}), i + 1));
                            continue;
                        }
                        DynamicObject matchDy = dsEntry.getDynamicObject("matchdimensions");
                        if (matchDy == null) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("数据源配置分录，第【%1$s】行，匹配维度为空，不允许.",
                                            "ReportExtModelOpValidatePlugin_07",
                                            "mpscmm-msplan-opplugin",
                                            new Object[]{}), i + 1));
                            continue;
                        }
                        // The key is the text "entityPk_dimensionPk"; e.g. entity 100 with
                        // dimension 7 gives "100_7", and a second row with the same pair is
                        // flagged.
                        if (!dsEntitySet.add(extEntity.getPkValue() + "_" + matchDy.getPkValue())) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("数据源配置分录，第【%1$s】行，来源对象实体存在重复数据.",
                                            "ReportExtModelOpValidatePlugin_05",
                                            "mpscmm-msplan-opplugin",
                                            new Object[]{}), i + 1));
                            continue;
                        }
                        // Only rows that passed every check above register their code. A column
                        // referencing a code whose row was rejected earlier therefore also reports
                        // the code as not configured.
                        String dsNumber = dsEntry.getString("dsnumber");
                        if (!StringUtils.isEmpty(dsNumber)) {
                            // For a duplicate code, the first row's entity stays in dsNumberMap.
                            if (!dsNumberSet.add(dsNumber)) {
                                addErrorMessage(extendedDataEntity,
                                        String.format(ResManager.loadKDString("数据源配置分录，第【%1$s】行，数据源编码【%2$s】重复，请调整数据源分录的行数后重新处理.",
                                                "ReportExtModelOpValidatePlugin_09",
                                                "mpscmm-msplan-opplugin",
                                                new Object[]{}), i + 1, dsNumber));
                                continue;
                            }
                            dsNumberMap.put(dsNumber, extEntity.getPkValue());
                        }
                    }
                }
                //校验取值来源中使用的数据源，是否在数据源分录中配置
                if (!usedDsNumberSet.isEmpty()) {
                    // HashSet iteration order is unspecified, so these messages may come out in
                    // any order.
                    for (String dsNumber : usedDsNumberSet) {
                        if (!dsNumberSet.contains(dsNumber)) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("取值数据源编码【%1$s】不存在数据源配置，不允许.",
                                            "ReportExtModelOpValidatePlugin_08",
                                            "mpscmm-msplan-opplugin",
                                            new Object[]{}), dsNumber));
                            continue;
                        }
                        // A column code whose source object was null has no map entry, so srcDsPk
                        // is null. If the code is configured, that column also gets this mismatch
                        // error, printed with null.
                        Object srcDsPk = srcDsNumberMap.get(dsNumber);
                        Object dsPk = dsNumberMap.get(dsNumber);
                        if (!Objects.equals(srcDsPk, dsPk)) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("取值数据源编码【%1$s】对应的取值来源对象【%2$s】与数据源配置中的来源【%3$s】对象不匹配，不允许.",
                                            "ReportExtModelOpValidatePlugin_11",
                                            "mpscmm-msplan-opplugin",
                                            new Object[]{}), dsNumber, srcDsPk, dsPk));
                        }
                    }
                }
            }
        } else if ("enable".equals(operateKey) || "audit".equals(operateKey)) {
            // The set spans the whole batch and catches two records for one report entity that are
            // processed together, which the database query below cannot see. The cast requires the
            // report entity key to be a String.
            Set<String> reportEntityPkSet = new HashSet<>(16);
            for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
                DynamicObject obj = extendedDataEntity.getDataEntity();
                DynamicObject reportEntity = obj.getDynamicObject("reportentity");
                if (!reportEntityPkSet.add((String) reportEntity.getPkValue())) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("报表对象实体【%1$s】存在多个一起进行操作，不允许.",
                                    "ReportExtModelOpValidatePlugin_12",
                                    "mpscmm-msplan-opplugin",
                                    new Object[]{}), reportEntity.getPkValue()));
                    continue;
                }
                Long id = obj.getLong("id");
                // Excluding the record's own id means re-running enable or audit on a model does
                // not conflict with itself.
                QFilter qfilter = new QFilter("reportentity", "=", reportEntity.getPkValue());
                qfilter.and(new QFilter("enable", "=", "1"));
                qfilter.and(new QFilter("status", "=", "C"));
                qfilter.and(new QFilter("id", "<>", id));
                StringBuilder sb = new StringBuilder();
                // try-with-resources closes the DataSet. Each conflicting model, in id order,
                // appends one message, and all of them form a single error.
                try (DataSet ds = QueryServiceHelper.queryDataSet(ReportExtModelOpValidatePlugin.class.getName(),
                        "msplan_reportextmodel", "number", new QFilter[]{qfilter}, "id");) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        sb.append(String.format(ResManager.loadKDString("报表对象实体【%1$s】已经存在审核可用的模型编码【%2$s】,不允许.",
                                "ReportExtModelOpValidatePlugin_13",
                                "mpscmm-msplan-opplugin",
                                new Object[]{}), reportEntity.getPkValue(), row.getString("number")));
                    }
                }

                // An error is added only when at least one conflicting model was found.
                if (sb != null && sb.length() > 0) {
                    addErrorMessage(extendedDataEntity, sb.toString());
                }
            }
        }
    }
}
