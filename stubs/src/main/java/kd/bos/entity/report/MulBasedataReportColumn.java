/* Stand-in for the host platform's MulBasedataReportColumn. */
package kd.bos.entity.report;

public class MulBasedataReportColumn extends ReportColumn {
}
