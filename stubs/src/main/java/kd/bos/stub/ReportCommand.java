/*
 * Part of the host-platform stand-in: the runner's report command, as the platform runs a report list:
 *   report PLUGIN FILTER.json   FILTER: {"data": DATA, "filter": {name: value | {"entity","id"} | [ids of "entity"]},
 *                               "entity": {name: entity of the values}, "headFilters": [[property, cp, value]],
 *                               "customParam": {...}, "sortInfo": "..."}
 * It runs the plug-in's query, then prints its columns and the rows of the DataSet the query returned.
 * With head filters it runs as the form does: the report is shown first (query, then columns), and the
 * head filters come with the next query on the same query parameter, whose rows are printed.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public final class ReportCommand {
    private ReportCommand() {
    }

    public static void main(String[] args) throws Throwable {
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        JSONObject spec = Runner.read(args[1]);
        ReportQueryParam param = param(spec);
        List<AbstractReportColumn> columns = new ArrayList<>();
        DataSet ds = show(plugin, param, spec.getJSONArray("headFilters"), columns);
        StringBuilder head = new StringBuilder("columns:");
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn && !c.isHide()) {
                head.append(' ').append(((ReportColumn) c).getFieldKey());
            }
        }
        System.out.println(head);
        System.out.println(Runner.print(ds));
        if (param.getMessage() != null) {
            System.out.println("message: " + param.getMessage());
        }
    }

    /** Shows the report as the form does: query, then columns; head filters come with the next query. */
    public static DataSet show(AbstractReportListDataPlugin plugin, ReportQueryParam param, JSONArray heads,
            List<AbstractReportColumn> columns) throws Throwable {
        plugin.setQueryParam(param);
        DataSet ds = plugin.query(param, null);
        columns.addAll(plugin.getColumns(new ArrayList<>()));
        if (heads == null || heads.isEmpty()) {
            return ds;
        }
        for (int i = 0; i < heads.size(); i++) {
            JSONArray h = heads.getJSONArray(i);
            param.getFilter().getHeadFilters().add(new QFilter(h.getString(0), h.getString(1), h.get(2)));
        }
        return plugin.query(param, null);
    }

    /** The query parameter a report form would hand over, from the FILTER file (its data loaded first). */
    public static ReportQueryParam param(JSONObject spec) {
        Runner.load(spec.getJSONObject("data"));
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        JSONObject values = spec.getJSONObject("filter");
        JSONObject entities = spec.getJSONObject("entity");
        for (Map.Entry<String, Object> e : values == null ? new JSONObject().entrySet() : values.entrySet()) {
            String entity = entities == null ? null : entities.getString(e.getKey());
            Object v = e.getValue();
            if (entity != null && v instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection(MetaLoader.get(entity), null);
                for (Object id : (JSONArray) v) {
                    rows.add(Store.loadSingle(entity, id));
                }
                v = rows;
            } else if (entity != null && v != null) {
                DynamicObject row = Store.loadSingle(entity, v);
                v = row;
            }
            filter.addFilterItem(e.getKey(), v);
        }
        if (spec.getJSONObject("customParam") != null) {
            param.getCustomParam().putAll(spec.getJSONObject("customParam"));
        }
        param.setSortInfo(spec.getString("sortInfo"));
        return param;
    }
}
