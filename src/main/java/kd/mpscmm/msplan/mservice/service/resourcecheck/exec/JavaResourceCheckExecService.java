/*
 * Runs a push-down check through a Java plugin class named in the configuration; the class is
 * created by reflection and must implement IResourceCheckGetDataService. exec passes the plugin a
 * parameter map with the merged filter, the error limit and the id tag, then writes the ids
 * returned by both of its query methods to the result table. validData creates the same plugin and
 * calls both methods with a filter on id -1. Reflection failures and a plugin that does not
 * implement the interface become error results; other exceptions are not caught here.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;

/**
 * @Description : Java插件方式的下推检查结果的查询、结果集的构造
 **/
public class JavaResourceCheckExecService extends AbstractResourceCheckExecService {

    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        // 初始化下推检查信息
        Map<String, Object> resultMap = super.exec(resourceCheckObj, resultTableDataObj);
        // 获取到Java插件名称
        String javaClassPlugin = resourceCheckObj.getString("javapluginclass");

        // 获取到单据下推维度的过滤规则
        String filterContent = resourceCheckObj.getString("javafilterrulevalue_tag");

        // 对过滤规则进行解析，与主实体的过滤条件合并，得到整体的过滤条件
        QFilter javaFilter = null;
        // The rule is parsed against the main entity only when it has text; otherwise the filter
        // starts as null.
        if (filterContent != null && !"".equals(filterContent)) {
            javaFilter = this.getQFilter(filterContent, this.getMainEntityNumber());
        }
        // The id range is merged in even when there is no rule, so the plugin still receives the
        // range.
        javaFilter = this.mergeIdRangeSetData(javaFilter);

        try {
            // 反射创建对象
            Object object = Class.forName(javaClassPlugin).newInstance();
            // The plugin is created before the interface check, so its constructor runs even when
            // it is later rejected.
            if (IResourceCheckGetDataService.class.isInstance(object)) {
                Map<String, Object> paramMap = new HashMap<>(16);
                // 将过滤条件、错误上限数量与ID标签传递到组装的Map中
                paramMap.put("qfilter", javaFilter);
                // The error limit and the id tag are passed so that the plugin can limit its own
                // results and name its id column.
                paramMap.put("errorlimitcount", this.getErrorLimitCount());
                paramMap.put("idtag", this.getIdSetTag());

                // 调用getBizQueryBizIdMap，获取查询出的业务ID映射关系
                Map<Object, Object> queryResultMap = ((IResourceCheckGetDataService) object).getBizQueryBizIdMap(paramMap);
                // Map接口查询结果不为空时，将结果保存到校验结果表中
                if (queryResultMap != null && !queryResultMap.isEmpty()) {
                    // The keys of the returned map are taken as the ids, and the full map is
                    // passed with them.
                    this.addToResultTable(queryResultMap.keySet(), queryResultMap);
                }

                // 调用getBizQueryBizIdSet，得到查询的业务ID集合
                Set<Object> queryIdSet = ((IResourceCheckGetDataService) object).getBizQueryBizIdSet(paramMap);
                // Set接口查询结果不空时，将结果保存到校验结果表中
                if (queryIdSet != null && !queryIdSet.isEmpty()) {
                    // Both plugin methods are always called, and each non-empty result is written
                    // separately.
                    this.addToResultTable(queryIdSet);
                }
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("Java插件：%1$s未继承标准接口%2$s，不允许。",
                        "JavaResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), javaClassPlugin, IResourceCheckGetDataService.class.getName()));
                return this.buildErrrorResult(errorMsg.toString());
            }
            return resultMap;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            // Only these three reflective exceptions are caught; an exception thrown inside the
            // plugin methods reaches the caller.
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("Java插件执行发生错误：%1$s \r\n Java类名如下：%2$s",
                    "JavaResourceCheckExecService_02", "mpscmm-msplan-mservice", new Object[0]), ext, javaClassPlugin));
            return this.buildErrrorResult(errorMsg.toString());
        }
    }

    /**
     * Runs the plugin in trial form; nothing is written to the result table.
     */
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        // 初始化下推检查信息
        Map<String, Object> resultMap = super.validData(resourceCheckObj);
        // 获取到Java插件名称
        String javaClassPlugin = resourceCheckObj.getString("javapluginclass");

        // 使用不会命中数据的过滤条件进行校验
        QFilter javaFilter = new QFilter("id", "=", -1L);

        try {
            // 反射创建对象
            Object object = Class.forName(javaClassPlugin).newInstance();
            // A class that does not implement the interface fails validation with the same message
            // as in exec.
            if (IResourceCheckGetDataService.class.isInstance(object)) {
                Map<String, Object> paramMap = new HashMap<>(16);
                // 将过滤条件传递到组装的Map中
                paramMap.put("qfilter", javaFilter);

                // 试调用插件的两个查询接口
                ((IResourceCheckGetDataService) object).getBizQueryBizIdMap(paramMap);
                ((IResourceCheckGetDataService) object).getBizQueryBizIdSet(paramMap);

            } else {
                errorMsg.append(String.format(ResManager.loadKDString("Java插件：%1$s未继承标准接口%2$s，不允许。",
                        "JavaResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), javaClassPlugin, IResourceCheckGetDataService.class.getName()));
                return this.buildErrrorResult(errorMsg.toString());
            }
            // The map from super.validData is returned when both trial calls finish.
            return resultMap;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("Java插件执行发生错误：%1$s \r\n Java类名如下：%2$s",
                    "JavaResourceCheckExecService_02", "mpscmm-msplan-mservice", new Object[0]), ext, javaClassPlugin));
            return this.buildErrrorResult(errorMsg.toString());
        }
    }
}
