/*
 * Turns an uploaded planning-calendar spreadsheet, with one header row per calendar plus optional
 * continuation rows of rest-day specs, into a one-row-per-date workbook and hands that workbook to
 * the platform's batch import reader. resolveExcel reads each attachment through readExcel, then
 * overWriteList validates the rows and groups them by number. overWriteData expands each group
 * into one row for every date in its range, marked as a listed type, a weekly rest day or a work
 * day. The rows are written under four header rows from createExcelTemp, and the resulting stream
 * is parsed by BatchImportSheetHandler. The shared sdf does all date parsing and formatting, and
 * validation errors are gathered per row index and logged for the file.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import static kd.mpscmm.common.enums.PlanCalendarImportEnum.*;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.common.consts.PlanCalendarImportConst;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 计划日历引入组件类
 */
public class PlanCalendarImportOp extends BatchImportPlugin {

    private static Log log = LogFactory.getLog(PlanCalendarImportOp.class);

    /**
     * Single formatter used by every parse and format in this instance; output is always
     * zero-padded yyyy-MM-dd. Once isDate has been called with it, it stays non-lenient for all
     * later calls.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * For each uploaded file, rewrites the sheet and passes the rewritten stream to the platform
     * reader. Any throwable for one URL is logged under one generic localized message, and that
     * URL gets empty bill data and is marked resolved, so the loop moves on to the next file.
     */
    @Override
    protected void resolveExcel() {

        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        // Each URL is handled independently; its stream, error map and rewritten workbook are
        // local to one pass of the loop.
        for (String url : ctx.getAllUrls()) {
            InputStream in = null;
            try {
                String importErrMsg;
                in = service.getInputStream(url);
                InputStream newIn = null;
                // Keyed by the 0-based sheet row index from overWriteList; each value already
                // contains the 1-based row number in its text.
                Map<Integer, String> error = Maps.newHashMapWithExpectedSize(1);
                Map<Integer, Integer> oldExcelRelIndex = new HashMap<>();
                try {
                    // readExcel closes this stream itself. in is then reassigned, and the finally
                    // closes only whatever in refers to last.
                    List<Map<Integer, String>> excelList = readExcel(in);
                    newIn = this.overWriteList(excelList, error, oldExcelRelIndex);
                    // When any row failed, all messages are joined one per line into a single log
                    // entry, and the URL gets empty bill data and is flagged complete. Execution
                    // still continues to the read below with the rewritten stream.
                    if (error != null && error.size() > 0) {
                        StringBuilder allError = new StringBuilder();
                        for (Map.Entry<Integer, String> map : error.entrySet()) {
                            allError.append(map.getValue()).append("\n\r");
                        }
                        ctx.getLogger(url).log(0, allError.toString());
                        ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                        ctx.setResolveComplete(url);
                    }
                    // overWriteList returns a stream whenever it completes without throwing; the
                    // null branch reopens the original attachment.
                    if (newIn == null) {
                        in = service.getInputStream(url);
                    } else {
                        in = newIn;
                    }
                    // The entity type is built from an empty JSON object; a query entity type is
                    // unwrapped to its main entity type before the handler gets it.
                    mainEntityType = buildMainEntityType(new JSONObject());
                    if (mainEntityType instanceof QueryEntityType) {
                        mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                    }
                    // The handler parses the rewritten 17-column, one-row-per-date layout, not the
                    // rows the user uploaded.
                    reader.read(in, new BatchImportSheetHandler(ctx, mainEntityType, url));
                } catch (Throwable ex) {
                    importErrMsg = ResManager.loadKDString("输入的数据不合法，请按照批注正确填写。", "PlanCalendarImportOp_0", "mpscmm-msplan-opplugin");
                    log.error("计划日历引入失败，异常为：", ex);
                    ctx.getLogger(url).log(0, importErrMsg);
                    ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                    ctx.setResolveComplete(url);
                }
            } catch (Throwable e) {
                String importErrMsg = ResManager.loadKDString("输入的数据不合法，请按照批注正确填写。", "PlanCalendarImportOp_0", "mpscmm-msplan-opplugin");
                log.error("计划日历引入失败，异常为：", e);
                ctx.getLogger(url).log(0, importErrMsg);
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                ctx.setResolveComplete(url);
            } finally {
                safeClose(in);
            }
        }
    }

    /**
     * 覆写list,对数据进行处理
     *
     * @param excelList
     * @param error
     * @param oldExcelRelIndex
     * @return
     * @throws ParseException
     * @throws IOException
     */
    private InputStream overWriteList(List<Map<Integer, String>> excelList, Map<Integer, String> error,
                                      Map<Integer, Integer> oldExcelRelIndex) throws ParseException, IOException {
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream newIn = null;
        SXSSFWorkbook newExcel = null;
        try {
            // Collects output rows in the order groups are flushed; each inner list is one row of
            // up to 17 cells.
            List<List<String>> overrideList = new ArrayList<>(16);
            newExcel = new SXSSFWorkbook();
            // createExcelTemp fills rows 0-3, so the data rows appended below start at row 4.
            newExcel = createExcelTemp(excelList, newExcel);
            int year = getYear(new Date());
            // Accepted years are relative to the current year on the server clock; in 2025 the
            // window is 2022 to 2035 inclusive.
            int startYear = year - 3;
            int endYear = year + 10;
            Sheet newSheet = newExcel.getSheetAt(0);
            if (excelList != null && excelList.size() > 0) {
                Map<String, String> dataCellMap = new HashMap<>(16);
                Set<String> datetypes = new HashSet<>(2);
                // Input row 2 holds the field key of each column, such as number or startdate, and
                // turns every data row into a key-to-value map. Data rows are read from index 4,
                // so rows 0-3 count as headers; a sheet with fewer than three rows throws here.
                Map<Integer, String> attrMap = excelList.get(2);
                for (int i = 4; i < excelList.size(); i++) {
                    StringBuilder errmessagebd = new StringBuilder(
                            ResManager.loadKDString("计划日历引入错误信息：第%1$s行", "PlanCalendarImportOp_1", "mpscmm-msplan-opplugin"));
                    Map<Integer, String> dataMap = excelList.get(i);
                    Map<String, String> attrDataMap = new HashMap<>(dataMap.size());
                    for (int j = 0; j < attrMap.size(); j++) {
                        String data = dataMap.get(j);
                        String key = attrMap.get(j);
                        // Slashes become dashes only in the two date columns, so 2024/03/01 is
                        // checked as 2024-03-01. Cells past the width of the key row are ignored.
                        if (data != null && ("startdate".equals(key) || "enddate".equals(key))) {
                            data = data.replaceAll("/", "-");
                        }
                        attrDataMap.put(key, data);
                    }
                    // Header fields are read by their keys from this row; a missing column simply
                    // yields null.
                    String number = attrDataMap.get("number");
                    String datetype = attrDataMap.get("datetype");
                    String startdate = attrDataMap.get("startdate");
                    String enddate = attrDataMap.get("enddate");
                    // restdatetype and datetype read the same key. datetype is only tested for
                    // null in the continuation branch, while restdatetype is the text that is
                    // actually parsed.
                    String restdatetype = attrDataMap.get("datetype");
                    // 单据头不为空,且不等于上一行单据头
                    if (number != null && number.length() > 0 && !number.equals(dataCellMap.get("number"))) {
                        // 上一行单据头不为空
                        if (dataCellMap.get("number") != null && dataCellMap.get("number").length() > 0) {
                            // 数据覆写
                            overrideList = overWriteData(dataCellMap, datetypes, overrideList);
                            // 数据清理
                            dataCellMap.clear();
                        }
                        // A row starts a new calendar only when its number is non-blank and
                        // differs from the group held in dataCellMap; the previous group is
                        // flushed first, and the rest-day specs reset. A row whose number equals
                        // the current group's number is handled as a continuation row. If this row
                        // then fails a check, dataCellMap stays empty, so a later row with the
                        // same number is again treated as a new calendar, and blank-number rows
                        // reach analysisDatetype without dates and get its parse error.
                        datetypes.clear();
                        // 校验
                        if (StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)
                                || StringUtils.isBlank(restdatetype)) {
                            // Error text is the row prefix containing %1$s plus the message,
                            // formatted with i + 1, so index 4 reports row 5. continue keeps this
                            // row out of any group.
                            error.put(i, String.format(
                                    // 第%1$s行
                                    errmessagebd
                                            // 请填写开始时间，结束时间，休息日类型
                                            .append(ResManager.loadKDString("请填写开始时间，结束时间，休息日类型。",
                                                    "PlanCalendarImportOp_2", "mpscmm-msplan-opplugin"))
                                            .toString(),
                                    // 行位置加1
                                    i + 1));
                            continue;
                        }
                        // 开始时间校验
                        String errormessage = analysisDate(startdate);
                        if (StringUtils.isNotBlank(errormessage)) {
                            // 校验失败
                            error.put(i, String.format(
                                    errmessagebd
                                            .append(errormessage).toString(),
                                    // 行位置加1
                                    i + 1));
                            continue;
                        }
                        // 获取开始日期年份
                        Date date = sdf.parse(startdate);
                        // This parse matches the text analysisDate has just accepted with the same
                        // formatter. The year must lie in the window, so 2019-05-01 is rejected in
                        // 2025.
                        int impStartYear = getYear(date);
                        if (impStartYear < startYear || impStartYear > endYear) {
                            error.put(i, String.format(
                                    // 第%1$s行
                                    errmessagebd
                                            // 开始日期超出有效期间可选范围：%2$s年~%3$s年。
                                            .append(ResManager.loadKDString("开始日期超出有效期间可选范围：%2$s年~%3$s年。",
                                                    "PlanCalendarImportOp_3", "mpscmm-msplan-opplugin"))
                                            .toString(),
                                    // 行位置加1
                                    i + 1, startYear, endYear));
                            continue;
                        }
                        // Re-formatting zero-pads the date, turning 2024-3-1 into 2024-03-01. The
                        // string comparison below and getBetweenDate's exact end match depend on
                        // this form.
                        startdate = sdf.format(date);
                        errormessage = analysisDate(enddate);
                        if (StringUtils.isNotBlank(errormessage)) {
                            // 校验失败
                            error.put(i, String.format(
                                    errmessagebd
                                            .append(errormessage).toString(),
                                    // 行位置加1
                                    i + 1));
                            continue;
                        }
                        // 获取结束日期年份
                        date = sdf.parse(enddate);
                        int impEndYear = getYear(date);
                        if (impEndYear < startYear || impEndYear > endYear) {
                            error.put(i, String.format(
                                    // 第%1$s行
                                    errmessagebd
                                            // 结束日期超出有效期间可选范围：%2$s年~%3$s年。
                                            .append(ResManager.loadKDString("结束日期超出有效期间可选范围：%2$s年~%3$s年。",
                                                    "PlanCalendarImportOp_4", "mpscmm-msplan-opplugin"))
                                            .toString(),
                                    // 行位置加1
                                    i + 1, startYear, endYear));
                            continue;
                        }
                        enddate = sdf.format(date);
                        // 如果开始时间比结束时间大，则不校验休息日类型。
                        if (startdate.compareTo(enddate) > 0) {
                            error.put(i, String.format(
                                    // 第%1$s行
                                    errmessagebd
                                            // 开始时间大于结束时间，请修改。
                                            .append(ResManager.loadKDString("开始时间大于结束时间，请修改。",
                                                    "PlanCalendarImportOp_5", "mpscmm-msplan-opplugin"))
                                            .toString(),
                                    // 行位置加1
                                    i + 1));
                            continue;
                        }
                        // 休息日类型进行校验，并放入set。
                        errormessage = analysisDatetype(restdatetype, datetypes, startdate, enddate, null);
                        if (StringUtils.isNotBlank(errormessage)) {
                            // 校验失败
                            error.put(i, String.format(
                                    errmessagebd
                                            .append(errormessage).toString(),
                                    // 行位置加1
                                    i + 1));
                            continue;
                        }
                        // 放入dataCellMap
                        dataCellMap.put("number", number);
                        dataCellMap.put("name.zh_CN", attrDataMap.get("name.zh_CN"));
                        dataCellMap.put("createorg.number", attrDataMap.get("createorg.number"));
                        dataCellMap.put("createorg.name", attrDataMap.get("createorg.name"));
                        dataCellMap.put("startdate", startdate);
                        dataCellMap.put("enddate", enddate);
                    } else {
                        // datetype不为空
                        if (datetype != null) {
                            // Continuation rows only add rest-day specs to the current group,
                            // checked against the group's stored dates; their other columns are
                            // ignored. A row with no datetype cell at all is skipped silently.
                            String errormessage = analysisDatetype(restdatetype, datetypes, null, null, dataCellMap);
                            if (StringUtils.isNotBlank(errormessage)) {
                                // 校验失败
                                error.put(i, String.format(
                                        errmessagebd
                                                .append(errormessage).toString(),
                                        // 行位置加1
                                        i + 1));
                            }
                        }
                    }
                }
                // 循环结束数据覆写
                if (dataCellMap.size() > 0) {
                    // 数据覆写
                    overrideList = overWriteData(dataCellMap, datetypes, overrideList);
                }
            }
            // The last group is flushed after the loop, because no later number change triggers
            // its flush. Each output row is appended after the sheet's current last row, so rows
            // follow the order of overrideList.
            for (int i = 0; i < overrideList.size(); i++) {
                int num = newSheet.getLastRowNum() + 1;
                Row newRow = newSheet.createRow(num);
                List<String> sub_list = overrideList.get(i);
                for (int j = 0; j < sub_list.size(); j++) {
                    newRow.createCell(j).setCellValue(sub_list.get(j));
                }
            }
            // The workbook is serialized to memory and exposed again as a byte stream; closing the
            // ByteArrayOutputStream does not affect the copied bytes.
            baos = new ByteArrayOutputStream(1024);
            newExcel.write(baos);
            newIn = new ByteArrayInputStream(baos.toByteArray());
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (newExcel != null) {
                newExcel.close();
            }
        }
        return newIn;
    }

    /**
     * 获取年份
     *
     * @param date
     * @return
     */
    private int getYear(Date date) {
        // Reads the year from a default-time-zone calendar, the same zone sdf uses when it parses.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Returns an empty string when the text parses with sdf, and the localized format message
     * otherwise; callers treat any non-blank result as failure. DateFormat.parse accepts a valid
     * date prefix followed by other text, and reassigning datetemp does not reach the caller.
     */
    private String analysisDate(String datetemp) {
        String error = "";
        try {
            Date date = sdf.parse(datetemp);
            datetemp = sdf.format(date);
            return error;
        } catch (Exception e) {
            error = ResManager.loadKDString("时间格式必须为yyyy-MM-dd或yyyy/MM/dd。", "PlanCalendarImportOp_6",
                    "mpscmm-msplan-opplugin");
            return error;
        }
    }

    /**
     * Builds a new list on each call that holds only the key btndownload.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockList = new ArrayList<>();
        lockList.add("btndownload");
        return lockList;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Delegates unchanged to the base batch-import save.
        return super.save(rowdatas, logger);
    }

    /**
     * 数据覆写
     *
     * @param dataCellMap
     * @param datetypes
     * @param overrideList
     * @return
     * @throws ParseException
     */
    private List<List<String>> overWriteData(Map<String, String> dataCellMap, Set<String> datetypes,
                                             List<List<String>> overrideList) throws ParseException {
        // Holds the 17 output cells by column index. For example, 2024-03-01 to 2024-12-31 gives
        // 2024, 03, 2024 and 12 in columns 0-3, because the substrings assume zero-padded
        // yyyy-MM-dd.
        Map<Integer, String> datamap = new HashMap<>(32);
        String startDate = dataCellMap.get("startdate");
        String endDate = dataCellMap.get("enddate");

        datamap.put(0, startDate.substring(0, 4));
        datamap.put(1, startDate.substring(5, 7));
        datamap.put(2, endDate.substring(0, 4));
        datamap.put(3, endDate.substring(5, 7));
        datamap.put(4, dataCellMap.get("number"));
        datamap.put(5, dataCellMap.get("name.zh_CN"));
        // Columns 6-12 are the weekday flags from Sunday to Saturday, in the same order as
        // threeLineCell. Each starts as FREEDAY_FALSE and is switched below only when that weekday
        // is named.
        datamap.put(6, PlanCalendarImportConst.FREEDAY_FALSE);
        datamap.put(7, PlanCalendarImportConst.FREEDAY_FALSE);
        datamap.put(8, PlanCalendarImportConst.FREEDAY_FALSE);
        datamap.put(9, PlanCalendarImportConst.FREEDAY_FALSE);
        datamap.put(10, PlanCalendarImportConst.FREEDAY_FALSE);
        datamap.put(11, PlanCalendarImportConst.FREEDAY_FALSE);
        datamap.put(12, PlanCalendarImportConst.FREEDAY_FALSE);
        datamap.put(13, dataCellMap.get("createorg.number"));
        datamap.put(14, dataCellMap.get("createorg.name"));
        // key是日期，value休息日类型
        Map<String, String> dateentryMap = new HashMap<>();
        Set<String> freeDateSet = new HashSet<>();
        // Each spec reads type=list. The type is the text before the first '=', and the list is
        // split on ASCII or full-width commas, with line breaks removed from each item.
        for (String datetype : datetypes) {
            String type = datetype.substring(0, datetype.indexOf('='));
            String data = datetype.substring(datetype.indexOf('=') + 1);
            data = data.replace('，', ',');
            String[] dates = data.split(",");
            for (String date : dates) {
                if (date != null && date.length() > 0) {
                    date = date.replaceAll("\n", "");
                    date = date.replaceAll("\r", "");
                    // 如果是日期格式进行overwrite日期
                    if (isDate(date, sdf)) {
                        Date datenew = sdf.parse(date);
                        dateentryMap.put(sdf.format(datenew), type);
                    } else {
                        // 如果是星期
                        if (!isDate(date, sdf) && PlanCalendarImportConst.FREEDAY.equals(type)) {
                            switch (date) {
                                case "周日":
                                    datamap.put(6, PlanCalendarImportConst.FREEDAY_TRUE);
                                    freeDateSet.add(ISSUNREST.getValue());
                                    break;
                                case "周一":
                                    datamap.put(7, PlanCalendarImportConst.FREEDAY_TRUE);
                                    freeDateSet.add(ISMONREST.getValue());
                                    break;
                                case "周二":
                                    datamap.put(8, PlanCalendarImportConst.FREEDAY_TRUE);
                                    freeDateSet.add(ISTUEREST.getValue());
                                    break;
                                case "周三":
                                    datamap.put(9, PlanCalendarImportConst.FREEDAY_TRUE);
                                    freeDateSet.add(ISWEDREST.getValue());
                                    break;
                                case "周四":
                                    datamap.put(10, PlanCalendarImportConst.FREEDAY_TRUE);
                                    freeDateSet.add(ISTHUREST.getValue());
                                    break;
                                case "周五":
                                    datamap.put(11, PlanCalendarImportConst.FREEDAY_TRUE);
                                    freeDateSet.add(ISFRIREST.getValue());
                                    break;
                                case "周六":
                                    datamap.put(12, PlanCalendarImportConst.FREEDAY_TRUE);
                                    freeDateSet.add(ISSATREST.getValue());
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // 未指定类型的日期按周休息日或工作日填充
        List<String> alldate = getBetweenDate(startDate, endDate);
        // Every date from start to end gets an entry: its listed type, else FREEDAY when its
        // weekday was named, else WorkDAY. With 周六,周日 over 2024-03-01..2024-03-03, the 1st (a
        // Friday) is WorkDAY and the 2nd and 3rd are FREEDAY.
        for (String date : alldate) {
            Date freedate = sdf.parse(date);
            if (dateentryMap.get(date) != null) {
                continue;
            } else {
                if (freeDateSet != null && freeDateSet.contains(getWeekOfDate(freedate))) {
                    dateentryMap.put(date, PlanCalendarImportConst.FREEDAY);
                } else {
                    dateentryMap.put(date, PlanCalendarImportConst.WorkDAY);
                }
            }
        }
        if (dateentryMap != null && dateentryMap.size() > 0) {
            // Writes one row per date in HashMap iteration order, not date order. initCellList
            // removes each cell it uses from datamap, so the first row carries all 17 cells, while
            // later rows hold only the date and type in columns 15-16 with columns 0-14 blank.
            // bool is never changed, so every entry takes the first branch.
            Iterator<Entry<String, String>> it = dateentryMap.entrySet().iterator();
            boolean bool = true;
            while (it.hasNext()) {
                Entry<String, String> e = it.next();
                String date = e.getKey();
                if (bool) {
                    datamap.put(15, date);
                    datamap.put(16, dateentryMap.get(date));
                    overrideList.add(initCellList(datamap, 17));
                } else {
                    overrideList.add(initCellList(datamap, 17));
                }
            }
        }
        return overrideList;
    }

    /**
     * 休息日类型校验，并且将合法的放入名字对应的set。
     *
     * @param datetype
     * @param datetypes
     * @param dataCellMap
     * @return
     */
    private String analysisDatetype(String datetype, Set<String> datetypes, String startDate, String endDate,
                                    Map<String, String> dataCellMap) {
        String error = "";
        try {
            // Splits the cell into one piece per FREEDAY or HOLIDAY spec. All pieces join the
            // shared datetypes before any check, so they stay in the set even when an error is
            // returned.
            Set<String> datatypeSet = Sets.newHashSetWithExpectedSize(16);
            datatypeSet.add(datetype);
            datatypeSet = getDateType(datatypeSet, PlanCalendarImportConst.FREEDAY);
            datatypeSet = this.getDateType(datatypeSet, PlanCalendarImportConst.HOLIDAY);
            datetypes.addAll(datatypeSet);
            // Header rows pass their own dates; continuation rows pass null and use the group's
            // stored dates. When dataCellMap is empty, the dates stay null, getBetweenDate throws,
            // and the catch returns the parse error.
            if (StringUtils.isBlank(startDate)) {
                startDate = dataCellMap.get("startdate");
            }
            if (StringUtils.isBlank(endDate)) {
                endDate = dataCellMap.get("enddate");
            }
            List<String> alldate = getBetweenDate(startDate, endDate);
            for (String datatypestr : datatypeSet) {
                // The '=' position comes from the whole cell text, not from the piece. A cell
                // without '=' gives index -1, so substring throws and the catch returns the parse
                // error; a cell starting with '=' yields a blank type and is rejected here.
                String type = datatypestr.substring(0, datetype.indexOf('='));
                if (StringUtils.isBlank(type)) {
                    error = ResManager.loadKDString("休息日类型解析错误，请正确填写。", "PlanCalendarImportOp_7",
                            "mpscmm-msplan-opplugin");
                    return error;
                }
                String data = datatypestr.substring(datetype.indexOf('=') + 1);
                data = data.replace('，', ',');
                String[] dates = data.split(",");
                // 日期校验
                for (String date : dates) {
                    if (date != null && date.length() > 0) {
                        date = date.replaceAll("\n", "");
                        date = date.replaceAll("\r", "");
                        // 如果是日期格式验证日期
                        if (isDate(date, sdf)) {
                            Date datenew = sdf.parse(date);
                            String dateStr = sdf.format(datenew);
                            if (!alldate.contains(dateStr)) {
                                error = ResManager.loadKDString("休息日类型配置时间未在可用范围内，请正确填写。", "PlanCalendarImportOp_8",
                                        "mpscmm-msplan-opplugin");
                                return error;
                            }
                        } else {
                            // 如果是星期
                            if (isDate(date, sdf) || !PlanCalendarImportConst.FREEDAY.equals(type)) {
                                error = ResManager.loadKDString("休息日类型解析错误，请正确填写。", "PlanCalendarImportOp_7",
                                        "mpscmm-msplan-opplugin");
                                return error;
                            }
                            switch (date) {
                                case "周日":
                                case "周一":
                                case "周二":
                                case "周三":
                                case "周四":
                                case "周五":
                                case "周六":
                                    break;
                                default:
                                    error = ResManager.loadKDString("休息日类型解析错误，请正确填写。", "PlanCalendarImportOp_7",
                                            "mpscmm-msplan-opplugin");
                                    return error;
                            }
                        }
                    }
                }
            }
            return error;
        } catch (Exception e) {
            // Any runtime failure, such as a null date or a bad substring index, becomes the
            // generic parse error.
            error = ResManager.loadKDString("休息日类型解析错误，请正确填写。", "PlanCalendarImportOp_7", "mpscmm-msplan-opplugin");
            return error;
        }
    }

    /**
     * 获取中间休息
     *
     * @param datatypeSet
     * @param datetype
     * @return
     */
    private Set<String> getDateType(Set<String> datatypeSet, String datetype) {
        // Splits each string on the delimiter, which String.split treats as a regular expression,
        // and puts the delimiter back on parts that start with '='. Other non-blank parts, such as
        // text before the first delimiter, are kept as they are. Writing F for FREEDAY and H for
        // HOLIDAY, F=周六,周日H=2024-10-01 passes the F split unchanged, and the H split then gives
        // F=周六,周日 and H=2024-10-01.
        Set<String> result = Sets.newHashSetWithExpectedSize(datatypeSet.size() * 2);
        for (String datatypes : datatypeSet) {
            String[] splits = datatypes.split(datetype);
            if (splits.length >= 2) {
                for (String split : splits) {
                    if (StringUtils.isNotBlank(split)) {
                        if (split.startsWith("=")) {
                            result.add(datetype + split);
                        } else {
                            result.add(split);
                        }
                    }
                }
            } else if (splits.length <= 1) {
                result.addAll(Arrays.asList(splits));
            }
        }
        return result;
    }

    /**
     * 判断字符串的日期时间是否合法
     *
     * @param value 字符串日期
     * @param sdf   要用于解析value参数的日期格式。
     * @return 合法返回true，否则返回false
     */
    public static boolean isDate(String value, SimpleDateFormat sdf) {
        // Does a strict parse with the given format, and leaves that formatter non-lenient for all
        // its later users, including this class's sdf. 周六 parses to nothing and returns false;
        // 2024-02-30 is refused by strict mode; 2024-03-08 is accepted.
        ParsePosition pos = new ParsePosition(0);
        try {
            sdf.setLenient(false);
            Date date = sdf.parse(value, pos);
            if (date == null) {
                return false;
            }
            // A parse that used more characters than the re-formatted date has, such as a month
            // written with extra leading zeros, returns false.
            if (pos.getIndex() > sdf.format(date).length()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Writes the display names for columns 0-16 in the same order as the datamap cells built in
     * overWriteData.
     */
    private void threeLineCell(Row row3) {
        row3.createCell(0).setCellValue(EXPIRINGYEARFROM.getName());
        row3.createCell(1).setCellValue(EXPIRINGMONTHFROM.getName());
        row3.createCell(2).setCellValue(EXPIRINGYEARTO.getName());
        row3.createCell(3).setCellValue(EXPIRINGMONTHTO.getName());
        row3.createCell(4).setCellValue(NUMBER.getName());
        row3.createCell(5).setCellValue(NAME.getName());
        row3.createCell(6).setCellValue(ISSUNREST.getName());
        row3.createCell(7).setCellValue(ISMONREST.getName());
        row3.createCell(8).setCellValue(ISTUEREST.getName());
        row3.createCell(9).setCellValue(ISWEDREST.getName());
        row3.createCell(10).setCellValue(ISTHUREST.getName());
        row3.createCell(11).setCellValue(ISFRIREST.getName());
        row3.createCell(12).setCellValue(ISSATREST.getName());
        row3.createCell(13).setCellValue(CREATEORG_NUMBER.getName());
        row3.createCell(14).setCellValue(CREATEORG_NAME.getName());
        row3.createCell(15).setCellValue(WORKDATE.getName());
        row3.createCell(16).setCellValue(DATETYPE.getName());
    }

    /**
     * Copies cell A1 of the input sheet, puts the entry marker at column 15 where the per-date
     * columns begin, adds the hint in row 1, then writes the name row 2 and the key row 3. It
     * returns the same workbook it was given. Because excelList.get(0) is read here, an empty
     * sheet throws before overWriteList's own size check, and resolveExcel's catch reports it.
     */
    private SXSSFWorkbook createExcelTemp(List<Map<Integer, String>> excelList, SXSSFWorkbook newExcel) {
        Sheet newExcelSheet = newExcel.createSheet();
        Row row1 = newExcelSheet.createRow(0);
        Row row2 = newExcelSheet.createRow(1);
        Row row3 = newExcelSheet.createRow(2);
        Row row4 = newExcelSheet.createRow(3);
        row1.createCell(0).setCellValue(excelList.get(0).get(0));
        row1.createCell(15).setCellValue(
                ResManager.loadKDString("单据体 # dateentry", "PlanCalendarImportOp_9", "mpscmm-msplan-opplugin"));
        row2.createCell(0).setCellValue(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求", "PlanCalendarImportOp_10",
                "mpscmm-msplan-opplugin"));
        // 创建三行固定标题列
        this.threeLineCell(row3);
        // 四行固定字段
        this.fourLineCell(row4);
        return newExcel;
    }

    /**
     * 创建四行固定字段
     *
     * @param row4
     */
    private void fourLineCell(Row row4) {
        // Writes the field keys for columns 0-16 in the same order as the name row above.
        row4.createCell(0).setCellValue(EXPIRINGYEARFROM.getValue());
        row4.createCell(1).setCellValue(EXPIRINGMONTHFROM.getValue());
        row4.createCell(2).setCellValue(EXPIRINGYEARTO.getValue());
        row4.createCell(3).setCellValue(EXPIRINGMONTHTO.getValue());
        row4.createCell(4).setCellValue(NUMBER.getValue());
        row4.createCell(5).setCellValue(NAME.getValue());
        row4.createCell(6).setCellValue(ISSUNREST.getValue());
        row4.createCell(7).setCellValue(ISMONREST.getValue());
        row4.createCell(8).setCellValue(ISTUEREST.getValue());
        row4.createCell(9).setCellValue(ISWEDREST.getValue());
        row4.createCell(10).setCellValue(ISTHUREST.getValue());
        row4.createCell(11).setCellValue(ISFRIREST.getValue());
        row4.createCell(12).setCellValue(ISSATREST.getValue());
        row4.createCell(13).setCellValue(CREATEORG_NUMBER.getValue());
        row4.createCell(14).setCellValue(CREATEORG_NAME.getValue());
        row4.createCell(15).setCellValue(WORKDATE.getValue());
        row4.createCell(16).setCellValue(DATETYPE.getValue());
    }

    private List<String> initCellList(Map<Integer, String> map, Integer number) {
        // Builds up to number cells, taking each index's value from map or "" when the index is
        // absent, and removes every entry it uses from map; overWriteData depends on that removal.
        // Once the map is empty the remaining indices are skipped, so {15:a, 16:b} gives 15 blanks
        // then a and b, while {0:x} gives a single cell.
        List<String> cellList = new ArrayList<>(number);
        for (int i = 0; i < number; i++) {
            // 如果map为空，则跳过
            if (map == null || map.size() <= 0) {
                continue;
            }
            boolean iscell = false;
            if (map != null) {
                for (Entry<Integer, String> entry : map.entrySet()) {
                    if (entry.getKey() == i) {
                        iscell = true;
                        cellList.add(entry.getValue());
                        map.remove(entry.getKey());
                        break;
                    }
                }
            }
            if (!iscell) {
                cellList.add("");
            }
        }
        return cellList;
    }

    /**
     * 读取Excel内容
     *
     * @param inputStream excel工作簿输入流
     * @return excel内容，每一行为一个Map，key为单元格索引，从0开始，value为单元格内容
     */
    public static List<Map<Integer, String>> readExcel(InputStream inputStream) throws Exception {
        // Collects each row's cell map in the order ExcelReader reports them. The stream is closed
        // even when reading fails, so callers cannot reuse it.
        final List<Map<Integer, String>> sheet = new LinkedList<Map<Integer, String>>();
        try {
            new ExcelReader().read(inputStream, new SheetHandler() {

                @Override
                public void handleRow(ParsedRow row) {
                    sheet.add(row.getData());
                }
            });
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        return sheet;
    }

    public static String getWeekOfDate(Date dt) {
        String[] weekDays = {ISSUNREST.getValue(), ISMONREST.getValue(), ISTUEREST.getValue(), ISWEDREST.getValue(),
                ISTHUREST.getValue(), ISFRIREST.getValue(), ISSATREST.getValue()};
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // Sunday-first array. 2024-03-02 gives 7 - 1 = 6, the Saturday key that overWriteData
        // stores in freeDateSet.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w <= 0) {
            w = 0;
        }
        return weekDays[w];
    }

    // 返回yyyy-MM-dd类型日期数组
    public List<String> getBetweenDate(String begin, String end) throws ParseException {
        // Returns every date with both ends included; begin is stepped back one day so the loop's
        // first add lands on begin. The loop stops only on an exact string match, so end must
        // already be in sdf's output form and not before begin. For example, 2024-02-28 to
        // 2024-03-01 gives 2024-02-28, 2024-02-29 and 2024-03-01.
        List<String> betweenList = new ArrayList<>();
        Calendar startDay = Calendar.getInstance();
        startDay.setTime(sdf.parse(begin));
        startDay.add(Calendar.DATE, -1);
        // The parsed value is discarded; the call only makes a non-date end throw ParseException
        // before the loop.
        sdf.parse(end);
        while (true) {
            startDay.add(Calendar.DATE, 1);
            Date newDate = startDay.getTime();
            String newend = sdf.format(newDate);
            betweenList.add(newend);
            if (end.equals(newend)) {
                break;
            }
        }
        return betweenList;
    }

    /**
     * 关闭输入流
     *
     * @param in
     */
    public static void safeClose(InputStream in) {
        // A failure on close is logged and swallowed, so it cannot replace the import result or
        // stop the URL loop.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }
}
