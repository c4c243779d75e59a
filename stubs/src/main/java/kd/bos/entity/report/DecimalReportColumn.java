/* Stand-in for the host platform's DecimalReportColumn. */
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private int summary;

    /** 1 shows the column's sum, 0 none. */
    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
