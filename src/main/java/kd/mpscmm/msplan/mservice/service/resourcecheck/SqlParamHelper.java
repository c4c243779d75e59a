/*
 * Resolves named SQL parameters stored in msplan_sqlparam and substitutes them into SQL text.
 * formatParamSql finds each @@ token and calls getValue with the whole token, so a parameter
 * record's number must include the @@ prefix. For type B, getValue returns the stored literal.
 * Otherwise it returns the value computed by a configured AbstractSqlParamService plugin, and an
 * empty string when nothing resolves.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;

/**
* SQL参数读取及转换服务类
*/
public class SqlParamHelper {

    private static final Log logger = LogFactory.getLog(SqlParamHelper.class);

    public static String getValue(String paramNumber) {
        QFilter qfilter = new QFilter("number", "=", paramNumber);
        String selectFields = "type,pluginclass,paramvalue";
        Object value = null;
        DynamicObjectCollection coll = QueryServiceHelper.query("msplan_sqlparam", selectFields, new QFilter[] {qfilter});
        // When no record has this number the result is an empty string rather than null; when
        // several match, only the first row is read.
        if (coll == null || coll.isEmpty()) {
            return "";
        }
        String type = coll.get(0).getString("type");
        String paramvalue = coll.get(0).getString("paramvalue");
        if ("B".equals(type)) {
            return paramvalue;
        } else {
            String pluginclass = coll.get(0).getString("pluginclass");
            if (!StringUtils.isEmpty(pluginclass)) {
                try {
                    // Any other type is resolved by instantiating the configured class by name; a
                    // class that is not an AbstractSqlParamService, or that fails to load, leaves
                    // the value null.
                    Object object = Class.forName(pluginclass).newInstance();
                    if (object instanceof AbstractSqlParamService) {
                        value = ((AbstractSqlParamService) object).getParamValue();
                    }
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1) {
                    logger.error(e1);
                }
            }
        }
        value = value == null ? "" : value;
        return (String) value;
    }

    public static String formatParamSql(String sql) {
        if (StringUtils.isEmpty(sql)) {
            return sql;
        }
        if (!sql.contains("@@")) {
            return sql;
        }
        // The trailing space lets a token at the very end satisfy the lookahead; e.g. "x = @@org"
        // then matches "@@org", which is replaced by getValue("@@org").
        sql = sql + " ";
        String regex = "@@([^\\s']+)(?=\\s|')";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sql);
        // Each match is replaced at its own position by the literal value, so a name that is a
        // prefix of another, or "$" or "\" in a value, does not change the result.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(getValue(matcher.group())));
        }
        matcher.appendTail(sb);
        sql = sb.toString();
        return sql;
    }
}
