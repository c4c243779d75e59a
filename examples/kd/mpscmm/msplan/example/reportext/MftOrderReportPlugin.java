package kd.mpscmm.msplan.example.reportext;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

/**
 * Example report on the extension base: its rows are the production orders; the report's extension
 * model (msplan_reportextmodel for pom_mftorderrpt) adds its columns, head filters and sort apply after.
 */
public class MftOrderReportPlugin extends ReportExtBaseQueryPlugin {

    /**
     * Names the report entity whose extension model supplies the extra columns.
     */
    @Override
    public String getReportEntity(ReportQueryParam queryParam) {
        return "pom_mftorderrpt";
    }

    @Override
    public DataSet doQuery(ReportQueryParam param, Object obj) {
        // Reads every production order, with no filter, ordered by bill number; the report's own
        // filters and sort apply afterwards.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "pom_mftorder", "billno, org, material, qty, bizdate",
                null, "billno");
    }
}
