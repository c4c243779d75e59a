/* Stand-in for the host platform's DateTimeReportColumn. */
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {
}
