/*
 * Turns the "checklogicentry" rows of a resource-check object into one text filter expression for
 * a DataSet. Each row adds optional brackets, then either a field-to-field comparison built by
 * genConditionStr or a saved filter condition. The saved condition is read from JSON into a
 * QFilter and converted to an algo expression. Rows are then joined with and/or. Fields of a left
 * or right entity type other than "A" are named with the "B" suffix, both in comparisons and in
 * QFilter properties. Before the string is returned, its parentheses are checked for balance, and
 * a mismatch raises KDBizException.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

/**
 * 检查逻辑工具类
 */
public class CheckLogicUtils {
    /**
     * Suffix added to field names whose entity type is not "A", in genFieldNumber and in
     * buildQFilterToStr.
     */
    public static final String AFTERCHAR = "B";
    public static final String SPACECHAR = " ";

    /**
     * 是否为空
     *
     * @param condition 条件
     * @return boolean
     */
    public static boolean isNull(String condition) {
        // "G" is the same code that genConditionStr renders as an is-empty test.
        return "G".equals(condition);
    }

    /**
     * 是否不为空
     *
     * @param condition 条件
     * @return boolean
     */
    public static boolean isNotNull(String condition) {
        return "H".equals(condition);
    }

    /**
     * 将表或实体的字段标志转换成一个字段名称
     *
     * @param oldFieldNumber 老字段编号
     * @param entityType     实体类型
     * @return {@link String}
     */
    public static String genFieldNumber(String oldFieldNumber, String entityType) {
        // Any type other than "A", including null, gets the suffix: ("qty", "A") gives "qty", and
        // ("qty", "X") gives "qtyB".
        return "A".equals(entityType) ? oldFieldNumber : oldFieldNumber + AFTERCHAR;
    }

    /**
     * 生成条件的字符串表达式
     *
     * @param conditionCombType 条件comb类型
     * @param leftFieldNumber   左侧字段编号
     * @param rightFieldNumber  右侧字段编号
     * @param fieldType         字段类型
     * @return {@link String}
     */
    public static String genConditionStr(String conditionCombType, String leftFieldNumber,
        String rightFieldNumber, Field fieldType) {
        StringBuilder sb = new StringBuilder();
        // Computed before the switch but read only by the "G" and "H" cases, to add an empty-value
        // test next to the null test.
        String nullValue = getNullValueByFieldType(fieldType);
        // The whole condition sits inside its own parentheses so that the or/and added by "G" and
        // "H" stays grouped with its null test.
        sb.append("" + " ( ").append(leftFieldNumber);
        // 条件比较关系
        switch (conditionCombType) {
            case "A":
                // "A": "等于"
                sb.append(" = ");
                break;
            case "B":
                // "B": "不等于"
                sb.append(" <> ");
                break;
            case "C":
                // "C": "大于"
                sb.append(" > ");
                break;
            case "D":
                // "D": "大于等于"
                sb.append(" >= ");
                break;
            case "E":
                // "E": "小于"
                sb.append(" < ");
                break;
            case "F":
                // "F": "小于等于"
                sb.append(" <= ");
                break;
            case "G":
                // "G": "为空"
                sb.append(" = null ");
                if (nullValue != null) {
                    sb.append(" or ").append(leftFieldNumber).append(" = ").append(nullValue);
                }
                break;
            case "H":
                // "H": "不为空"
                sb.append(" <> null ");
                if (nullValue != null) {
                    // For a string field "name" this gives " ( name <> null  and name <> '')", so
                    // a blank string counts as empty.
                    sb.append(" and ").append(leftFieldNumber).append(" <> ").append(nullValue);
                }
                break;
            default:
                break;
        }
        // The right operand follows the operator directly, e.g. condition "C" with "qty" and
        // "stockB" gives " ( qty > stockB)".
        if (!StringUtils.isEmpty(rightFieldNumber)) {
            sb.append(rightFieldNumber);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 根据字段类型获取NULL值的字符串表达式
     *
     * @param fieldType 字段类型
     * @return {@link String}
     */
    public static String getNullValueByFieldType(Field fieldType) {
        // Boolean, date and timestamp fields have no empty value here, so only the null test is
        // produced for them.
        if (DataType.BooleanType.equals(fieldType.getDataType()) || DataType.DateType.equals(fieldType.getDataType())
            || DataType.TimestampType.equals(fieldType.getDataType())) {
            return null;
        }
        if (DataType.IntegerType.equals(fieldType.getDataType()) || DataType.LongType.equals(
            fieldType.getDataType()) || DataType.BigDecimalType.equals(fieldType.getDataType())
            || DataType.DoubleType.equals(fieldType.getDataType())) {
            // All four numeric types treat zero as the empty value.
            return "0";
        }
        // 字符串，字符串排除空串的情况
        return "''";
    }

    /**
     * 生成括号字符串
     *
     * @param charCombType 括号类型
     * @param isLeft       是在表达式左侧
     * @return {@link String}
     */
    public static String genChar(String charCombType, boolean isLeft) {
        if (isLeft) {
            // "C" gives a double bracket and "B" a single one, matched case-insensitively; any
            // other value, including null, adds nothing.
            return "C".equalsIgnoreCase(charCombType) ? "((" : ("B".equalsIgnoreCase(charCombType) ? "(" : "");
        } else {
            return "C".equalsIgnoreCase(charCombType) ? "))" : ("B".equalsIgnoreCase(charCombType) ? ")" : "");
        }
    }

    /**
     * 生成或者与字符串
     *
     * @param orandCombType 或者与类型
     * @return {@link String}
     */
    public static String genOrAnd(String orandCombType) {
        // Only "A" (ignoring case) gives "and"; every other value, null included, gives "or".
        return "A".equalsIgnoreCase(orandCombType) ? "and" : "or";
    }

    /**
     * 构建过滤器
     *
     * @param resourceCheckObj 资源检查对象
     * @param ds               DS
     * @return {@link String}
     */
    public static String buildFilter(DynamicObject resourceCheckObj, DataSet ds) {
        // Rows are read in collection order, and that order sets the order of terms and brackets
        // in the expression.
        DynamicObjectCollection checkLogicEntryColl = resourceCheckObj.getDynamicObjectCollection("checklogicentry");
        int size = checkLogicEntryColl.size();
        StringBuilder filterSb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            DynamicObject checkLogicEntry = checkLogicEntryColl.get(i);
            // 条件行类型
            String filterType = checkLogicEntry.getString("entryfiltertype");
            // 左括号
            String leftChar = checkLogicEntry.getString("leftchar");
            // Only the left entity type matters to the non-"A" row branch, where it decides
            // whether QFilter properties get the suffix.
            String entryLeftEntityType = checkLogicEntry.getString("entryleftentitytype");
            // 左实体
            String entryLeftEntityNumber = (String) checkLogicEntry.getDynamicObject("entryleftentity").getPkValue();
            // 左字段
            String entryLeftFieldNumber = checkLogicEntry.getString("entryleftfieldnumber");
            // 比较符： =,!=,>,>=,<,<=,为，不为（自定义的字符串，在使用前需要转换为实际的字符串）
            String condition = checkLogicEntry.getString("condition");
            // 右实体类型
            String entryRightEntityType = checkLogicEntry.getString("entryrightentitytype");
            // 右字段
            String entryRightFieldNumber = checkLogicEntry.getString("entryrightfieldnumber");
            // 过滤条件
            String filterValue = checkLogicEntry.getString("entryfiltervalue_tag");
            // 右括号
            String rightChar = checkLogicEntry.getString("rightchar");
            // 右逻辑
            String orAnd = checkLogicEntry.getString("orand");

            // 左括号
            filterSb.append(genChar(leftChar, true));

            // The spaces around each row body keep brackets and the and/or keyword apart from
            // field names and values.
            filterSb.append(SPACECHAR);
            // 条件行类型
            if ("A".equals(filterType)) {
                // Row type "A" compares two fields, each named with its entity suffix rule.
                String leftFieldNumber = genFieldNumber(entryLeftFieldNumber, entryLeftEntityType);
                String rightFieldNumber = genFieldNumber(entryRightFieldNumber, entryRightEntityType);
                // Empty and not-empty tests take no right operand, so it is cleared before the
                // condition is built.
                if (isNull(condition) || isNotNull(condition)) {
                    rightFieldNumber = null;
                }
                // The field type comes from the DataSet row meta under the suffixed left name, so
                // the DataSet must hold a column with that exact name.
                filterSb.append(genConditionStr(condition, leftFieldNumber, rightFieldNumber,
                    ds.getRowMeta().getField(leftFieldNumber)));
            } else {
                // Any other row type holds a saved filter as JSON, parsed against the metadata of
                // the left entity whose key was read above.
                QFilter qfilter = getQFilter(filterValue, entryLeftEntityNumber);
                filterSb.append(buildQFilterToStr(qfilter, "A".equals(entryLeftEntityType)));
            }
            filterSb.append(SPACECHAR);

            // 右括号
            filterSb.append(genChar(rightChar, false));

            // 添加与或字符
            if (i < size - 1) {
                // A connector goes only between rows. It is appended right after the closing
                // bracket, and the row's own "orand" value is used.
                filterSb.append(genOrAnd(orAnd));
            }
        }
        String expression = filterSb.toString();
        // Only parenthesis balance is checked. An empty result means the expression passed.
        String validResult = isValid(expression);
        if (!StringUtils.isEmpty(validResult)) {
            throw new KDBizException(new ErrorCode("isValid",
                String.format(
                    ResManager.loadKDString("检查逻辑的字符串校验失败：%1$s，表达式为：%2$s", "CheckLogicUtils_01", "mpscmm-msplan-common"),
                    validResult, expression)));
        }
        return expression;
    }

    /**
     * 构建QFilter为字符串
     *
     * @param qfilter      过滤器
     * @param isMainEntity 是主实体
     * @return {@link String}
     */
    public static String buildQFilterToStr(QFilter qfilter, boolean isMainEntity) {
        // 过滤条件
        String filterExpress = "";
            if (isMainEntity) {
                // Main-entity filters keep their property names, so the filter is converted as it
                // is.
                filterExpress = qfilter.tryConvertToAlgoExpression();
            } else {
                // The passed filter is changed in place, so converting the same instance twice
                // would add the suffix twice.
                QFilter[] qs = qfilter.toArray();
                for (QFilter qf : qs) {
                    String fieldNumber = qf.getProperty();
                    // Properties equal to "1" are left without the suffix, both here and in the
                    // nested filters below.
                    if (!"1".equals(fieldNumber)) {
                        qf.__setProperty(qf.getProperty() + AFTERCHAR);
                    }
                    List<QFilter.QFilterNest> allFilters = qf.getNests(true);
                    for (QFilter.QFilterNest sub : allFilters) {
                        QFilter qfSub = sub.getFilter();
                        String subfieldNumber = qfSub.getProperty();
                        if (!"1".equals(subfieldNumber)) {
                            qfSub.__setProperty(subfieldNumber + AFTERCHAR);
                        }
                    }
                }
                filterExpress = qfilter.tryConvertToAlgoExpression();
            }
            if (filterExpress != null) {
                // Backslashes are removed from the converted text. A null result from the
                // conversion is passed on unchanged.
                filterExpress = filterExpress.replace("\\", "");
            }
        return filterExpress;
    }

    /**
     * 是否有效
     *
     * @param expression 表达式文本
     * @return {@link String}
     */
    public static String isValid(String expression) {
        // The stack only holds unmatched opening brackets, so its size is the count still open.
        Stack<Character> stack = new Stack<>();
        int size = expression.length();
        for (int i = 0; i < size; i++) {
            char c = expression.charAt(i);

            if (c == '(') {
                stack.push(c);
            } else if (c == ')') {
                if (stack.isEmpty()) {
                    // The reported position is the index of the closing bracket that has no
                    // partner, e.g. ") (" gives 0.
                    return String.format(ResManager.loadKDString("在位置  %1$s 处缺少左括号。", "CheckLogicUtils_02", "mpscmm-msplan-common"), i);
                }
                stack.pop();
            }
        }
        if (!stack.isEmpty()) {
            // Position is the length minus the count still open, e.g. "((a)" has length 4 and one
            // open bracket, so it reports 3.
            return String.format(ResManager.loadKDString("在位置  %1$s 处缺少右括号。", "CheckLogicUtils_03", "mpscmm-msplan-common"), expression.length() - stack.size());
        }
        // An empty string means the brackets balance, which is what buildFilter tests with
        // isEmpty.
        return "";
    }



    /**
     * 获取过滤字段
     *
     * @param qfilter 过滤器
     * @return {@link Set}<{@link String}>
     */
    public static Set<String> getQFilterFields(QFilter qfilter) {
        // Walks filters and nests the same way as buildQFilterToStr but only collects names,
        // without changing them. Names equal to "1" are skipped.
        QFilter[] qs = qfilter.toArray();
        // Using a set means a field used in several conditions is listed once.
        Set<String> sets = new HashSet<>(16);
        for (QFilter qf : qs) {
            String fieldNumber = qf.getProperty();
            if (!"1".equals(fieldNumber)) {
                sets.add(fieldNumber);
            }
            List<QFilter.QFilterNest> allFilters = qf.getNests(true);
            for (QFilter.QFilterNest sub : allFilters) {
                QFilter qfSub = sub.getFilter();
                String subfieldNumber = qfSub.getProperty();
                if (!"1".equals(subfieldNumber)) {
                    sets.add(subfieldNumber);
                }
            }
        }
        return sets;
    }

    /**
     * 获取QFilter
     *
     * @param filterContent 筛选器内容
     * @param entityName    实体名称
     * @return {@link QFilter}
     */
    public static QFilter getQFilter(String filterContent, String entityName){
        FilterBuilder fb = getFilterBuilder(filterContent, entityName);
        // getFilterBuilder has already run buildFilter, which getQFilter needs before it can
        // return the built filter.
        return  fb.getQFilter();
    }

    /**
     * 获取构建器
     *
     * @param filterContent 筛选器内容
     * @param entityName    实体名称
     * @return {@link FilterBuilder}
     */
    public static FilterBuilder getFilterBuilder(String filterContent, String entityName) {
        // The entity name is the left entity's primary key value from buildFilter, used as the
        // metadata key.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        // The filter content must be a JSON-serialized FilterCondition.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
        UserService userService = new UserService();
        // The user service is set before buildFilter so it is in place when the builder runs.
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb;
    }
}
