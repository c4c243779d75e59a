/*
 * Column keys and cell texts for importing plan calendars: the calendar header columns, the date
 * entry columns, and the localized words for date types and for yes or no.
 */
package kd.mpscmm.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日历 导入数据 表头 常量
 *
 */
public class PlanCalendarImportConst {

	// 日历
	public static final String NUMBER="number";
	/**
	 * The name column reads only the Simplified Chinese value.
	 */
	public static final String NAME="name.zh_CN";
	public static final String CREATEORG_NUMBER="createorg.number";
	public static final String CREATEORG_NAME="createorg.name";
	
	// 日历条目
	public static final String DATETYPE="datetype";
	public static final String STARTDATE="startdate";
	public static final String ENDDATE="enddate";
	
	/**
	 * These texts are loaded once when the class is initialized, so they stay in the language that
	 * was current at that moment.
	 */
	public static final String FREEDAY=getFreeday();
	
	private static String getFreeday() {
		return ResManager.loadKDString("休息日","PlanCalendarImportConst_0","mpscmm-msplan-common", new Object[0]);
	}
	
	public static final String HOLIDAY=getHoliday();
	
	private static String getHoliday() {
		return ResManager.loadKDString("节假日","PlanCalendarImportConst_1","mpscmm-msplan-common",new Object[0]);
	}
	
	public static final String WorkDAY=getWorkDay();
	
	private static String getWorkDay() {
		return ResManager.loadKDString("工作日","PlanCalendarImportConst_2","mpscmm-msplan-common",new Object[0]);
	}
	
	/**
	 * Localized yes text; FREEDAY_FALSE holds the matching no text.
	 */
	public static final String FREEDAY_TRUE=getTrue();
	
	private static String getTrue() {
		return ResManager.loadKDString("是","PlanCalendarImportConst_3","mpscmm-msplan-common",new Object[0]);
	}
	
	public static final String FREEDAY_FALSE=getFalse();
	
	public static final int LINE=17;
	
	private static String getFalse() {
		return ResManager.loadKDString("否","PlanCalendarImportConst_4","mpscmm-msplan-common",new Object[0]);
	}
	
}
