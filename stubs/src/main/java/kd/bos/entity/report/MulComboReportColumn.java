/* Stand-in for the host platform's MulComboReportColumn. */
package kd.bos.entity.report;

public class MulComboReportColumn extends ComboReportColumn {
}
