/*
 * Narrows a report DataSet by the report's head filters, one filter at a time, in the order they
 * arrive. setHeadFilter chooses the path for each filter: date values become parameterized
 * expressions through getDateFilter, and fields listed in the custom-parameter entity map become
 * id IN-lists through getBaseDynamicObjectSql. Other fields have their text values converted to
 * the column's type before the filter is rendered as an expression string. Several of these paths
 * change the caller's QFilter objects in place, including their property, operator, value and
 * nests.
 */
package kd.mpscmm.msplan.reportext;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ReportExtHeadFilterHelper {

    /**
     * Used by parseDate to record date-parsing failures.
     */
    private static final Log log = LogFactory.getLog(ReportExtHeadFilterHelper.class);
    /**
     * 在插件中保存缓存MAP
     */
    private static final String QUERY_CACHE_ENTITYMAP = "querycacheentity";

    /**
     * ID查询时的最大值限制
     */
    private static final int IDBATCHMAXSIZE = 50000;

    /**
     * 获取字段与实体的对照关系，从自定义参数中按Base64反序列化
     */
    private static Map<String, String> getDynamicObjectCache(ReportQueryParam reportQueryParam) {
        // The custom parameter holds a Base64-serialized map from field name to entity name.
        String param = (String)reportQueryParam.getCustomParam().get(QUERY_CACHE_ENTITYMAP);
        // Without the parameter, an empty map is returned, so every field takes the plain-value
        // path in setHeadFilter.
        if (StringUtils.isEmpty(param)) return new HashMap<>(16);
        return (Map<String, String>)SerializationUtils.deSerializeFromBase64(param);
    }

    /**
     * 获取全部字段（大写）
     */
    private static Set<String> getAllFiledSet(RowMeta rowMeta) {
        // Names are upper-cased so that setHeadFilter can match filter properties against columns
        // regardless of case.
        Field[] allFields = rowMeta.getFields();
        Set<String> fieldSet = new HashSet<>(allFields.length);
        for (Field field : allFields) {
            fieldSet.add(field.getName().toUpperCase());
        }
        return fieldSet;
    }

    /**
     * 设置表头过滤条件的逻辑
     */
    public static DataSet setHeadFilter(ReportQueryParam reportQueryParam, DataSet srcData) {

        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        // With no head filters, the source DataSet is returned unchanged.
        if (headFilters == null || headFilters.isEmpty()) return srcData;
        Map<String, String> fieldEntityMap = getDynamicObjectCache(reportQueryParam);
        RowMeta rowMeta = srcData.getRowMeta();
        Set<String> allFieldSet = getAllFiledSet(rowMeta);

        for (QFilter headFilter : headFilters) {
            Object value = headFilter.getValue();
            String fieldNumber = headFilter.getProperty();
            // Filters whose property is empty or names no column of the DataSet are skipped rather
            // than applied.
            if (StringUtils.isEmpty(fieldNumber) || !allFieldSet.contains(fieldNumber.toUpperCase())) {
                continue;
            }
            Field field = rowMeta.getField(fieldNumber);
            DataType dataType = field.getDataType();
            if (value instanceof Date) {
                Map<String, Object> params = new HashMap<>(1);
                // A fresh parameter map is built for each filter because getDateFilter fills it
                // with keys date1, date2 and so on.
                srcData = srcData.filter(getDateFilter(headFilter, params), params);
            } else {
                //获取属性对应的动态实体的名称
                String entityId = fieldEntityMap.get(fieldNumber);
                if (!StringUtils.isEmpty(entityId)) {
                    srcData = srcData.filter(getBaseDynamicObjectSql(headFilter, entityId, fieldNumber));
                } else {
                    if ("is null".equals(headFilter.getCP()) || "is not null".equals(headFilter.getCP())) {
                        // The value is cleared before the filter is rendered, because a null test
                        // takes no operand.
                        headFilter.__setValue(null);
                        srcData = srcData.filter(headFilter.toString());
                        continue;
                    }
                    if (DataType.TimestampType.equals(dataType)) {
                        // 按天等于：转换为 [当天, 次日) 区间
                        if ("=".equals(headFilter.getCP()) && headFilter.getValue() instanceof String) {
                            // Text that cannot be parsed as yyyy-MM-dd yields null from parseDate.
                            Date startDate = parseDate(headFilter.getValue().toString());
                            // Turns the filter into a range of one whole day. For day D the filter
                            // becomes property >= D (midnight) and property < D+1, so every
                            // timestamp within D matches.
                            headFilter.__setCP(">=");
                            headFilter.__setValue(startDate);
                            Date endDate = ReportExtHeadFilterHelper.addDate(startDate, 1);
                            // Adds the upper bound as a nest, which getDateFilter then reads
                            // through getNests.
                            headFilter.and(headFilter.getProperty(), "<", endDate);
                            Map<String, Object> params = new HashMap<>(1);
                            srcData = srcData.filter(getDateFilter(headFilter, params), params);
                            continue;
                        }
                    }
                    // The value must be a String here, or the cast fails. For example, "12.5" on a
                    // BigDecimal column becomes 12.5 before the filter is rendered.
                    if (DataType.BigDecimalType.equals(dataType)) {
                        headFilter.__setValue(new BigDecimal((String)headFilter.getValue()));
                    } else if (DataType.LongType.equals(dataType)) {
                        headFilter.__setValue(Long.parseLong((String)headFilter.getValue()));
                    } else if (DataType.IntegerType.equals(dataType)) {
                        headFilter.__setValue(Integer.parseInt((String)headFilter.getValue()));
                    }
                    srcData = srcData.filter(headFilter.toString());
                }
            }
        }
        return srcData;
    }

    /**
     * 日期加减
     */
    private static Date addDate(Date date, int day) {
        // Uses the default calendar and time zone. Adding 1 to a date moves it to the same clock
        // time on the next calendar day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, day);
        return calendar.getTime();
    }

    /**
     * 字符串转日期
     */
    private static Date parseDate(String dateStr) {
        Date date = null;
        // Both empty input and unparsable input return null; a parse failure is only logged.
        if (StringUtils.isEmpty(dateStr)) return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            log.error(e);
        }
        return date;
    }

    /**
     * 生成日期过滤的表达式，日期值以参数date1、date2...传入
     */
    private static String getDateFilter(QFilter headFilter, Map<String, Object> params) {
        // Each date is passed as a named parameter instead of being written into the expression
        // text.
        StringBuilder filter = new StringBuilder();
        int index = 1;
        Date date = (Date)headFilter.getValue();
        params.put("date" + index, date);
        filter.append(headFilter.getProperty()).append(" ").append(headFilter.getCP()).append(" ")
            .append("date" + index).append(" ");
        // Example: a filter for bizdate >= X with a nested bizdate < Y gives "bizdate >= date1
        // <op> bizdate < date2", where <op> is the nest's operator, with date1=X and date2=Y in
        // params. Every nest value must be a Date.
        List<QFilterNest> nests = headFilter.getNests(true);
        for (QFilterNest nest : nests) {
            QFilter qFilter = nest.getFilter();
            index++;
            date = (Date)qFilter.getValue();
            params.put("date" + index, date);
            filter.append(nest.getOp()).append(" ").append(qFilter.getProperty()).append(" ")
                .append(qFilter.getCP()).append(" ").append("date" + index).append(" ");
        }
        return filter.toString();
    }

    /**
     * 获取基础资料类型的显示值过滤的IN字符串
     */
    private static String getBaseDynamicObjectSql(QFilter qFilter, String entityName, String fieldName) {
        StringBuilder partSql = new StringBuilder();
        String filterCP = qFilter.getCP();
        // For base-data fields, the null and not-null tests are expressed on the id column as 0 or
        // greater than 0, and no query is made.
        if (filterCP.contains("is null")) return fieldName + " = 0";
        if (filterCP.contains("not null")) return fieldName + " > 0";
        // The filter compared the displayed number, so its property, and that of each nest, is
        // rewritten to "number" before querying the entity.
        qFilter.__setProperty("number");
        List<QFilterNest> nests = qFilter.getNests(true);
        if (nests != null) {
            // The nests are removed first and then added back with the rewritten property, so none
            // is left behind with the old field name.
            qFilter.clearNests();
            for (QFilterNest qFilterNest : nests) {
                QFilter nestFilter = qFilterNest.getFilter();
                nestFilter.__setProperty("number");
                qFilter.addFirstNest(nestFilter, qFilterNest.getOp());
            }
        }
        // Fetches the ids of the entity rows that match the number condition.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        Iterator<DynamicObject> iterator = dynamicObjects.iterator();
        List<String> ids = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            ids.add(dynamicObject.getString("id"));
        }

        if (!ids.isEmpty()) {
            // More than IDBATCHMAXSIZE matching ids raises a business exception instead of
            // building the IN-list.
            if (ids.size() > IDBATCHMAXSIZE) {
                throw new KDBizException(
                    new ErrorCode("ReportExtBaseQueryPlugin",
                        String.format(ResManager.loadKDString(
                            "实体[%1$s]下的字段[%2$s]在依据过滤条件[%3$s]进行ID查询时数据量超过了最大值[%4$s],请调整。",
                            "ReportExtHeadFilterHelper_0", "mpscmm-msplan-report"), entityName, fieldName, qFilter,
                            IDBATCHMAXSIZE)));
            }
            partSql.append(fieldName).append(" in (");
            // Example: ids [10, 20] give "material in (10,20)" and id [5] gives "material in (5)".
            // The ids are written unquoted.
            if (ids.size() == 1) {
                partSql.append(ids.get(0));
            } else {
                for (String idValue : ids) {
                    partSql.append(idValue).append(",");
                }
                partSql.deleteCharAt(partSql.length() - 1);
            }
            partSql.append(')');
        } else {
            // When no entity row matches, the expression can never be true, so the DataSet filter
            // removes every row.
            partSql.append("1 = 0");
        }
        return partSql.toString();
    }
}
