/*
 * Static helpers for building SQL parameter values: day, month and year boundary dates in the JVM
 * default time zone, a trimmed copy of long text and a parser for id-list text. Each boundary
 * getter starts from the current time, moves to the wanted day, then pins the clock to the first
 * or last millisecond of that day through the two private helpers.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SQL参数的日期计算，以及id集合文本、长文本的转换
 */
public class SqlParamUtils {

    /**
     * 普通文本字段的最大长度，超长内容另存于对应的"_tag"大文本字段
     */
    private static final int MAX_TEXT_LENGTH = 255;

    private SqlParamUtils() {
    }

    /**
     * 截取为普通文本字段可保存的简要内容，超长时以"..."结尾
     */
    public static String getSimpleSql(String text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        // A 300-character text keeps its first 252 characters plus the three dots, giving exactly
        // 255.
        return text.substring(0, MAX_TEXT_LENGTH - 3) + "...";
    }

    /**
     * 解析id集合文本，如"[1, 2, 3]"、"1,2,3"或JSON数组，空文本返回空集合
     */
    public static Set<Long> ParseStringToLongSet(String text) {
        Set<Long> idSet = new LinkedHashSet<>(16);
        if (text == null) {
            return idSet;
        }
        // Brackets and double quotes are dropped before splitting, so ["1", "2"] and 1,2 parse
        // alike; empty pieces from an empty string or a trailing comma are skipped, duplicates
        // collapse in first-seen order, and a non-numeric piece throws NumberFormatException.
        String[] items = text.replace("[", "").replace("]", "").replace("\"", "").split(",");
        for (String item : items) {
            String id = item.trim();
            if (!id.isEmpty()) {
                idSet.add(Long.parseLong(id));
            }
        }
        return idSet;
    }

    public static Date addDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static Date getTodayBeginDate() {
        return getDayBegin(Calendar.getInstance());
    }

    public static Date getTodayEndDate() {
        return getDayEnd(Calendar.getInstance());
    }

    public static Date getCurrentMonthFirstDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return getDayBegin(cal);
    }

    public static Date getCurrentMonthLastDay() {
        Calendar cal = Calendar.getInstance();
        // Uses the month's real length, so in February of a leap year the end is the 29th at
        // 23:59:59.999.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDayEnd(cal);
    }

    public static Date getCurrentYearFirstDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return getDayBegin(cal);
    }

    public static Date getCurrentYearLastDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        return getDayEnd(cal);
    }

    /**
     * 当天00:00:00.000
     */
    private static Date getDayBegin(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 当天23:59:59.999
     */
    private static Date getDayEnd(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }
}
