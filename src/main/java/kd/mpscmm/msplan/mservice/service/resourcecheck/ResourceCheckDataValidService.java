/*
 * Validates a resource-check record before an operation and returns a map with a "msg" text and a
 * boolean "result". checkData first requires a main entity and a valid return-field tag. If the
 * check range is "B" (a combination), it validates the group entry that references other check
 * items. Otherwise it validates by check type ("A" configuration, "B" SQL, "C" Java plugin) and
 * then the result-field entry. Each helper appends localized messages to one shared StringBuilder
 * and returns false on failure, and checkData stops at the first helper that fails. When isExec is
 * true, the type validators also pass the record to the matching exec service and turn its result
 * map or exception into error text.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.ConfigResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.JavaResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.SqlResourceCheckExecService;
import kd.mpscmm.msplan.resourcecheck.utils.CheckLogicUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * Holds no instance state apart from constants, and every call builds its own StringBuilder, so
 * results never depend on earlier calls.
 */
public class ResourceCheckDataValidService {
    /**
     * Resource project name passed as the third argument of every ResManager.loadKDString call in
     * this class.
     */
    private static final String APPPARAM = "mpscmm-msplan-mservice";
    /**
     * Keywords that checkSqlData matches as whole words against the upper-cased SQL text; the
     * first one found, in this array order, is named in the message.
     */
    private static final String[] DML_CHAR = {"INSERT", "DELETE", "UPDATE", "MODIFY", "TRUNCATE", "ALTER", "DROP"};

    /**
     * 检查单据数据是否正确
     *
     * @param data    单据数据
     * @param opKey   当前的操作Key
     * @param isExec  是否需要检查执行类型的数据
     * @return    检查结果
     */
    public Map<String, Object> checkData(DynamicObject data, String opKey, boolean isExec) {

        DynamicObject mainEntity = data.getDynamicObject("mainentity");
        String checkRange = data.getString("checkrange");
        String checkType = data.getString("checktype");
        // A missing number becomes "" so that every formatted message still renders; each helper
        // repeats this same defaulting.
        String number = data.get("number") == null ? "" : data.getString("number");
        StringBuilder errorMsg = new StringBuilder();

        //---通用检查 开始----
        if (mainEntity == null) {
            // This must run before checIdSetFieldData, which reads the main entity's primary key
            // without a null check.
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”对应的检查范围为空。", "ResourceCheckDataValidService_01", APPPARAM), number));
            return buildErrrorResult(errorMsg.toString());
        }
        if (!checIdSetFieldData(errorMsg, data)) {
            return buildErrrorResult(errorMsg.toString());
        }

        // Only the single-check path validates the result-field entry; a combination record is
        // validated through its group entry alone.
        if ("B".equals(checkRange)) {
            //组合检查
            if (!checkGroupCheckEntry(errorMsg, data)) {
                return buildErrrorResult(errorMsg.toString());
            }
        } else {

            //A：配置检查  B:sql检测  C：自定义插件检查
            if ("A".equals(checkType)) {
                //检查配置数据
                if (!checkConfigureData(errorMsg, data, isExec)) {
                    return buildErrrorResult(errorMsg.toString());
                }
            } else if ("B".equals(checkType)) {
                if (!checkSqlData(errorMsg, data, isExec)) {
                    return buildErrrorResult(errorMsg.toString());
                }
            } else if ("C".equals(checkType)) {

                if (!checkJavaData(errorMsg, data, isExec)) {
                    return buildErrrorResult(errorMsg.toString());
                }
            }
            //结果字段字段设置
            if (!checkResultFieldEntry(errorMsg, data)) {
                return buildErrrorResult(errorMsg.toString());
            }
        }

        // ---通用检查 结束----
        return buildSuccessResult("");
    }

    /**
     * 检查数据返回字段标识
     */
    private boolean checIdSetFieldData(StringBuilder errorMsg, DynamicObject data) {
        String number = data.get("number") == null ? "" : data.getString("number");
        String idSetFieldTag = data.getString("idsetfieldtag");
        // Both null and empty tags are rejected here, so later code can call methods on the tag.
        if (StringUtils.isEmpty(idSetFieldTag)) {
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的“返回字段标识”未录入。", "ResourceCheckDataValidService_06", APPPARAM), number));
            return false;
        }
        // "id", "ID" or any other casing is accepted without looking up an entry.
        if ("id".equalsIgnoreCase(idSetFieldTag)) {
            return true;
        }
        // The tag is split on literal dots. For example, "billentry.id" gives ["billentry", "id"]
        // and passes; "billentry" gives one part and fails; "a.b.ID" passes the suffix test, and
        // only "a" is then looked up as the entry.
        String[] fieldArray = idSetFieldTag.split("[.]");
        int splitLength = fieldArray.length;
        if (splitLength == 1 || !"id".equalsIgnoreCase(fieldArray[splitLength - 1])) {
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的“返回字段标识”字段录入不符合规范：只允许录入id或者分录标识.id的数据。", "ResourceCheckDataValidService_21", APPPARAM), number));
            return false;
        }

        //处理分录
        String entryField = fieldArray[0];
        DynamicObject mainEntity = data.getDynamicObject("mainentity");
        // The main entity's primary key is cast to String and used as the entity identifier. A
        // null or empty field map means the named entry does not exist on that entity.
        Map<String, IDataEntityProperty> allFields = ResourceCheckUtils.getEntityEntryFields((String) mainEntity.getPkValue(), entryField);
        if (allFields == null || allFields.isEmpty()) {
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的“返回字段标识”%2$s不存在于检查范围中。", "ResourceCheckDataValidService_22", APPPARAM), number, idSetFieldTag));
            return false;
        }
        return true;

    }

    /**
     * 检查单据配置数据是否正确
     *
     * @param data 单据数据
     * @return    检查结果
     */
    private boolean checkConfigureData(StringBuilder errorMsg, DynamicObject data, boolean isExec) {
        String number = data.get("number") == null ? "" : data.getString("number");
        DynamicObjectCollection matchColl = data.getDynamicObjectCollection("fieldmatchentry");

        DynamicObject srcEntity = data.getDynamicObject("srcentity");
        // A source entity requires at least one field-match row. Without a source entity, an empty
        // collection simply gives the loop below nothing to check.
        if (srcEntity != null && (matchColl == null || matchColl.isEmpty())) {
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”存在检查对象，但是未维护字段匹配信息分录数据，不允许。", "ResourceCheckDataValidService_15", APPPARAM), number));
            return false;
        }

        // The loop stops at the first faulty row, and messages show a 1-based row number (i + 1).
        // Every row needs a target field. Conversion type "0" (source field) also needs a source
        // field, and type "1" (formula) also needs formula text. Any other type needs nothing
        // more.
        for (int i = 0; i < matchColl.size(); i++) {
            DynamicObject matchEntry = (DynamicObject) matchColl.get(i);
            String targetFieldNumber = matchEntry.getString("targetfieldnumber");
            String srcFieldNumber = matchEntry.getString("srcfieldnumber");
            String calCulateText = matchEntry.getString("calculatetext");
            if (StringUtils.isEmpty(targetFieldNumber)) {
                errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的字段匹配信息分录中，第“%2$s”行未维护检查范围字段编码数据，不允许。", "ResourceCheckDataValidService_16", APPPARAM), number, i + 1));
                return false;
            }
            String converttype = matchEntry.getString("converttype");
            if ("0".equals(converttype)) {
                if (StringUtils.isEmpty(srcFieldNumber)) {
                    errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的字段匹配信息分录中，第“%2$s”行映射类型为源单字段，但未维护检查对象字段编码，不允许。", "ResourceCheckDataValidService_17", APPPARAM), number, i + 1));
                    return false;
                }
            } else if ("1".equals(converttype)) {
                if (StringUtils.isEmpty(calCulateText)) {
                    errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的字段匹配信息分录中，第“%2$s”行映射类型为计算公式，但未维护计算公式信息，不允许。",
                            "ResourceCheckDataValidService_18", APPPARAM), number, i + 1));
                    return false;
                }
            }
        }
        //检查逻辑分录
        DynamicObjectCollection checkLogicColl = data.getDynamicObjectCollection("checklogicentry");
        if (!checkLogicColl.isEmpty()) {
            int size = checkLogicColl.size();
            for (int i = 0; i < size; i++) {
                DynamicObject logicEntry = (DynamicObject) checkLogicColl.get(i);
                String filterType = logicEntry.getString("entryfiltertype");
                String leftFieldNumber = logicEntry.getString("entryleftfieldnumber");
                String rightFieldNumber = logicEntry.getString("entryrightfieldnumber");
                String condition = logicEntry.getString("condition");
                // Filter type "A" compares a source field against a range field. Any other filter
                // type is treated as a value filter and needs only its filter-value text.
                if ("A".equals(filterType)) {

                    if (StringUtils.isEmpty(leftFieldNumber)) {
                        errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的字段检查逻辑分录中，第“%2$s”行未录入“源实体字段”数据。", "ResourceCheckDataValidService_19", APPPARAM), number, i + 1));
                        return false;
                    }
                    if (StringUtils.isEmpty(condition)) {
                        errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的字段检查逻辑分录中，第“%2$s”行未录入“条件”字段数据。", "ResourceCheckDataValidService_24", APPPARAM), number, i + 1));
                        return false;
                    }
                    // Null and not-null conditions test the left field alone, so a right-hand
                    // range field is rejected for them. Every other condition requires one.
                    if (CheckLogicUtils.isNull(condition) || CheckLogicUtils.isNotNull(condition)) {
                        if (!StringUtils.isEmpty(rightFieldNumber)) {
                            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的字段检查逻辑分录中，第“%2$s”行不允许录入“检查范围字段”数据。", "ResourceCheckDataValidService_23", APPPARAM), number, i + 1));
                            return false;
                        }
                    } else {

                        if (StringUtils.isEmpty(rightFieldNumber)) {
                            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的字段检查逻辑分录中，第“%2$s”行未录入“检查范围字段”数据。", "ResourceCheckDataValidService_20", APPPARAM), number, i + 1));
                            return false;
                        }
                    }

                } else {
                    String filterValue = logicEntry.getString("entryfiltervalue_tag");
                    if (StringUtils.isEmpty(filterValue)) {
                        errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的字段检查逻辑分录中，第“%2$s”行未录入“值过滤条件”数据。", "ResourceCheckDataValidService_25", APPPARAM), number, i + 1));
                        return false;
                    }
                }
            }
        }

        if (isExec) {
            // The configuration is executed only after all structural checks have passed. The exec
            // service's verdict then becomes this method's result.
            return isExec ? validDataByService(errorMsg, data, isExec, new ConfigResourceCheckExecService()) : true;
        } else {
            return true;
        }
    }

    /**
     * 运行结果是否为错误
     */
    private boolean isError(Map<String, Object> execResultMap) {

        // Only an explicit false under "result" counts as an error. A null map or a missing
        // "result" key is treated as success. For example, {"result": false, "msg": "x"} is an
        // error, while {"msg": "x"} is not.
        return execResultMap != null && execResultMap.get("result") != null && !((boolean) execResultMap.get("result"));
    }

    /**
     * 获取错误消息
     */
    private String getErrorMsg(Map<String, Object> execResultMap) {
        // Returns the exec service's "msg" text, or "" when the map or the message is absent, so
        // that appending it never adds "null".
        return execResultMap == null ? "" : execResultMap.get("msg") == null ? "" : (String) execResultMap.get("msg");
    }

    /**
     * 检查java插件类型的数据
     *
     * @param data  单据数据
     * @return  true:检查验证通过
     */
    private boolean checkJavaData(StringBuilder errorMsg, DynamicObject data, boolean isExec) {

        String number = data.get("number") == null ? "" : data.getString("number");
        String classPlugin = data.getString("javapluginclass");
        // The plugin class name is only checked for presence here. Loading and running it is left
        // to JavaResourceCheckExecService, and only when isExec is true.
        if (StringUtils.isEmpty(classPlugin)) {
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的检查插件类为空，不允许。", "ResourceCheckDataValidService_09", APPPARAM), number));
            return false;
        }
        if (isExec) {
            return validDataByService(errorMsg, data, isExec, new JavaResourceCheckExecService());
        } else {
            return true;
        }
    }

    /**
     * 检查SQL类型的数据是否正确
     *
     * @param data  单据数据
     * @return    true：检查验证通过
     */
    private boolean checkSqlData(StringBuilder errorMsg, DynamicObject data, boolean isExec) {
        String number = data.get("number") == null ? "" : data.getString("number");
        //sql类型的检查
        String txtSql = data.getString("txtsql_tag");
        if (StringUtils.isEmpty(txtSql)) {
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的SQL语句未录入，不允许。", "ResourceCheckDataValidService_07", APPPARAM), number));
            return false;
        } else {
            //判断是否存在修改数据库语句
            String tmpsql = txtSql.toUpperCase(Locale.ENGLISH);
            for (String dmlStr : DML_CHAR) {
                // The \b word boundaries treat letters, digits and underscores as word characters.
                // So "UPDATETIME" and "LAST_UPDATE" do not match, while "T.UPDATE" or 'DROP'
                // inside quotes does.
                if (Pattern.compile("\\b" + dmlStr + "\\b").matcher(tmpsql).find()) {
                    errorMsg.append(String.format(ResManager.loadKDString("SQL语句不允许包含“%1$s”等字符。", "ResourceCheckDataValidService_27", APPPARAM), dmlStr));
                    return false;
                }
            }
            if (isExec) {
                return validDataByService(errorMsg, data, isExec, new SqlResourceCheckExecService());
            } else {
                return true;
            }

        }
    }

    /**
     * 根据检查执行服务校验数据
     *
     * @param errorMsg  错误消息
     * @param data  单据数据
     * @param isExec    是否是要进行检查验证 false:只检查数据
     * @param service   检查执行服务类型
     * @return   true:检查验证通过
     */

    private boolean validDataByService(StringBuilder errorMsg, DynamicObject data, boolean isExec, IResourceCheckExecService service) {
        try {
            // Any exception from the service is caught. Its stack-trace text is placed into the
            // user message, and the method returns false instead of propagating the exception.
            Map<String, Object> execResultMap = service.validData(data);

            if (!isError(execResultMap)) {
                return true;

            } else {
                errorMsg.append(getErrorMsg(execResultMap));
                return false;
            }

        } catch (Exception ex) {
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("校验执行发生错误：%1$s", "ResourceCheckDataValidService_08", APPPARAM), ext));
            return false;
        }
    }

    /**
     * 获取组合项资源检查项的查询字段
     *
     * @return String
     **/
    private String getChildSelectProperties() {
        // These are the fields that checkGroupCheckEntry reads from each reloaded item: the tag,
        // the main entity and the number. A field left out of this list would not be loaded for
        // that read.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",").append("idsetfieldtag");
        sb.append(",").append("mainentity");
        sb.append(",").append("number");
        return sb.toString();
    }

    /**
     * 检查组合检查分录的数据
     *
     * @param errorMsg  错误消息
     * @param data  单据数据
     * @return true:检查验证通过
     */
    private boolean checkGroupCheckEntry(StringBuilder errorMsg, DynamicObject data) {

        String number = data.get("number") == null ? "" : data.getString("number");
        DynamicObjectCollection checkColl = data.getDynamicObjectCollection("groupcheckentry");
        if (checkColl == null || checkColl.isEmpty()) {
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”为组合检查，但资源检查组合项分录无数据。", "ResourceCheckDataValidService_02", APPPARAM), number));
            return false;
        }
        // The id set detects duplicate rows and later drives the status query. The number set
        // collects items whose tags match, so their status can be checked. The entity set collects
        // main entities, to detect mixing.
        Set<Long> repeatIdSet = new HashSet<>(16);
        Set<String> repeatNumberSet = new HashSet<>(16);
        Set<String> repeatEntityNumberSet = new HashSet<>(16);

        int size = checkColl.size();
        String itemSelectProperties = this.getChildSelectProperties();
        String idSetFieldTag = data.getString("idsetfieldtag");
        // Unlike the other helpers, this loop does not return at the first error. It appends
        // messages for every faulty row, and the final result is whether errorMsg stayed empty.
        // This works because checkData only reaches here with an empty buffer.
        for (int i = 0; i < size; i++) {
            DynamicObject checkItemEntry = (DynamicObject) checkColl.get(i);
            DynamicObject checkItem = checkItemEntry.getDynamicObject("resourcecheckitem");
            if (checkItem == null) {
                // A row with no item adds nothing to the sets. A repeated id is reported, and the
                // item is not reloaded.
                errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的组合检查分录中，第“%2$s”行未设置“资源检查项编码”。", "ResourceCheckDataValidService_03", APPPARAM), number, i + 1));
            } else if (!repeatIdSet.add((Long) checkItem.getPkValue())) {
                //有重复的数据
                errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的组合检查分录中，第“%2$s”行的“资源检查项编码”重复。", "ResourceCheckDataValidService_04", APPPARAM), number, i + 1));
            } else {
                //读取一次数据
                checkItem = BusinessDataServiceHelper.loadSingleFromCache(checkItem.getPkValue(), "msplan_resourcecheck", itemSelectProperties);

                // The referenced item is reloaded from cache to read its own tag, which is
                // compared with this record's tag regardless of case.
                String idSetFieldTagChild = checkItem.getString("idsetfieldtag");
                if (!idSetFieldTag.equalsIgnoreCase(idSetFieldTagChild)) {
                    //返回字段标识与组合项不一致
                    errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的组合检查分录中，第“%2$s”行的“返回字段标识”与组合项的“返回字段标识”不一致。", "ResourceCheckDataValidService_10", APPPARAM), number, i + 1));
                } else {
                    DynamicObject tmpEntity = checkItem.getDynamicObject("mainentity");

                    // Only items whose tags match contribute an entity and a number. An item whose
                    // tag differs still keeps its id in repeatIdSet, but its number is never
                    // reported as disabled.
                    repeatEntityNumberSet.add((String) tmpEntity.getPkValue());
                    repeatNumberSet.add(checkItem.getString("number"));
                }
            }
        }
        // For example, two items on different main entities give a set of size 2, and the message
        // lists both entity keys.
        if (repeatEntityNumberSet.size() > 1) {
            //有不同的实体数据
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的组合检查分录中，存在不同的“检查范围实体”的组合项。%2$s", "ResourceCheckDataValidService_11", APPPARAM), number, repeatEntityNumberSet));
        }

        // Matching items that are enabled ("1") and audited ("C") have their numbers removed, and
        // any numbers left over are reported. For example, if items X and Y match but only X is
        // enabled and audited, then {Y} is reported.
        if (!repeatIdSet.isEmpty()) {
            //查询已启用且已审核的检查项
            QFilter qfilter = new QFilter("id", "in", repeatIdSet);
            qfilter.and(new QFilter("enable", "=", "1"));
            qfilter.and(new QFilter("status", "=", "C"));
            DynamicObjectCollection coll2 = QueryServiceHelper.query("msplan_resourcecheck", "number,id", new QFilter[] {qfilter});
            Set<String> enableNumberSet = coll2.stream().map(p -> p.getString("number")).collect(Collectors.toSet());
            if (!enableNumberSet.isEmpty()) {
                repeatNumberSet.removeAll(enableNumberSet);
            }
            //是否有不处于审核可用状态的检查项
            if (!repeatNumberSet.isEmpty()) {
                errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的组合检查分录中，资源检查项编码“%2$s”不处于审核可用状态。", "ResourceCheckDataValidService_05", APPPARAM), number, repeatNumberSet));
            }
        }

        return errorMsg.length() == 0;
    }

    /**
     * 检查结果字段设置分录数据
     *
     * @param data  单据数据
     * @return  true：验证通过
     */
    private boolean checkResultFieldEntry(StringBuilder errorMsg, DynamicObject data) {
        String number = data.get("number") == null ? "" : data.getString("number");

        //结果字段设置类型固定为B
        String resultFieldSetType = "B";
        // A result-table entity is required before its field-mapping rows are looked at.
        DynamicObject resultentitynumber = data.getDynamicObject("resultentitynumber");
        if (resultentitynumber == null) {
            errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”结果表实体标识未录入，不允许。", "ResourceCheckDataValidService_12", APPPARAM), number));
            return false;
        }
        String idTagSet = data.getString("idsetfieldtag");
        // The type is fixed to "B", so the mapping-entry checks below always run.
        if ("B".equals(resultFieldSetType)) {
            DynamicObjectCollection fieldColl = data.getDynamicObjectCollection("resultfieldentry");
            if (fieldColl == null || fieldColl.isEmpty()) {
                errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的结果表字段分录中，未设置字段映射配置分录数据。", "ResourceCheckDataValidService_13", APPPARAM), number));
                return false;
            }

            boolean hasSet = false;
            boolean idTagSetExists = false;
            // hasSet becomes true if any row sets a source field or formula text. idTagSetExists
            // becomes true if any row's source field or formula-exec tag equals the return-field
            // tag exactly. This comparison is case-sensitive, unlike the other tag comparisons.
            // For example, the tag "billentry.id" is satisfied by a row whose source field is
            // "billentry.id".
            for (DynamicObject fieldEntry : fieldColl) {
                String srcField = fieldEntry.getString("resultsrcfieldflag");
                String calculatetext = fieldEntry.getString("resultcalculatetext");
                if (!StringUtils.isEmpty(srcField) || !StringUtils.isEmpty(calculatetext)) {
                    hasSet = true;
                }
                String calculateExec = fieldEntry.getString("resultcalculateexc_tag");
                if (idTagSet.equals(srcField) || idTagSet.equals(calculateExec)) {
                    idTagSetExists = true;
                }
            }
            if (!hasSet) {
                errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的结果表字段分录中，字段映射配置分录数据未设置任何映射关系，不允许。", "ResourceCheckDataValidService_14", APPPARAM), number));
                return false;
            }
            if (!idTagSetExists) {
                errorMsg.append(String.format(ResManager.loadKDString("编码“%1$s”的结果表字段分录中，字段映射配置分录数据未设置“返回字段标识”%2$s对应的数据，不允许。", "ResourceCheckDataValidService_26", APPPARAM), number, idTagSet));
                return false;
            }

        }
        return true;

    }

    /**
     * Wraps a failure message. Callers pass the accumulated buffer, which may hold several
     * messages when it comes from checkGroupCheckEntry.
     */
    private Map<String, Object> buildErrrorResult(String errorMsg) {
        return buildResult(errorMsg, Boolean.FALSE);
    }

    private Map<String, Object> buildSuccessResult(String msg) {
        return buildResult(msg, Boolean.TRUE);
    }

    private Map<String, Object> buildResult(String msg, boolean resultValue) {
        // Uses the same "msg" and "result" keys that isError and getErrorMsg read from the exec
        // services' maps.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("msg", msg);
        resultMap.put("result", resultValue);
        return resultMap;
    }

}
