/* Stand-in for the host platform's DecimalReportColumn. */
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
}
