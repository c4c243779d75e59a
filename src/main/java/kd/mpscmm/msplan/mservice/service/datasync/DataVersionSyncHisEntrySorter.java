/*
 * Orders sync history entries newest start time first; entries with no start time go last.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据版本同步记录排序: 最近开始的记录在前, 没有开始时间的记录在后
 */
public class DataVersionSyncHisEntrySorter implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        Date d1 = o1.getDate("startdatetime");
        Date d2 = o2.getDate("startdatetime");
        if (d1 == null || d2 == null) {
            // d1 null and d2 set gives 1 - 0 = 1, so o1 goes after o2; both null gives 0.
            return (d1 == null ? 1 : 0) - (d2 == null ? 1 : 0);
        }
        // Reversed comparison puts the later date first.
        return d2.compareTo(d1);
    }
}
