/*
 * Names the string keys used for resource-check data: five entity numbers, eight entry keys, run
 * and parameter keys, and, in nested classes, the field keys of each head and entry. Nothing is
 * computed. Every member is a public static final constant, and the nested classes only group keys
 * under a shared prefix. Java copies String constants into every class that uses them, so a
 * changed value reaches other classes only after they are recompiled. KEY_PARAMDEFID is a boxed
 * Long and is not copied this way.
 */
package kd.mpscmm.msplan.resourcecheck.consts;

public class ResourceCheckConsts {
    /**
     * 资源校验主数据实体
     */
    public static final String ENTITY_RESOURCECHECK = "msplan_resourcecheck";
    /**
     * 资源校验执行结果
     */
    public static final String ENTITY_RESOURCECHECKRESULT = "msplan_checkresult";
    /**
     * 业务单据资源校验关联结果
     */
    public static final String ENTITY_BIZBILLCHECKRESULT = "msplan_bizbillcheckresult";

    /**
     * 资源校验SQL参数
     */
    public static final String ENTITY_SQLPARAM = "msplan_sqlparam";

    /**
     * 资源校验方案执行参数
     */
    public static final String ENTITY_PARAMSET = "msplan_rc_paramset";

    /**
     * Entry keys name the child row collections. ENTRY_RESULT and ENTRY_BIZRESULT share the value
     * "entryentity", so the entity it is read from decides which rows are meant, not the string.
     */
    public final static String ENTRY_FILTER = "filterentry";
    public final static String ENTRY_MATCH = "fieldmatchentry";
    public final static String ENTRY_CHECKLOGIC = "checklogicentry";
    public final static String ENTRY_RESULTFIELD = "resultfieldentry";
    public final static String ENTRY_GROUPCHECK = "groupcheckentry";
    public final static String ENTRY_RESULT = "entryentity";
    public final static String ENTRY_RESULTSUM = "sumentry";
    public final static String ENTRY_BIZRESULT = "entryentity";

    /**
     * Declared as Long rather than long, so it is a boxed object and not a compile-time constant.
     * Compare it with equals: == on two Long objects of this size compares references, not values.
     */
    public static final Long KEY_PARAMDEFID = 1961740036764381184L;
    /**
     * These keys are in camel case, unlike the lowercase field keys. String matching is
     * case-sensitive, so "resourceCheckId" and "resourcecheckid" are different keys.
     */
    public static final String KEY_RESOURCECHECKOBJ = "resourceCheckObj";
    public static final String KEY_RESOURCECHECKID = "resourceCheckId";
    public static final String KEY_RESULTTABLEID = "resultTableId";
    public static final String KEY_RESULTTABLEENTITY = "resultTableEntityNumber";

    /**
     * JAVA_PARAM_ERRORLIMITCOUNT is "errorlimitcount", which differs from HEAD.ERRCOUNTLIMIT
     * ("errcountlimit"), so the two keys are not interchangeable.
     */
    public static final String JAVA_PARAM_RETURNIDTAG = "idtag";
    public static final String JAVA_PARAM_QFILTER = "qfilter";
    public static final String JAVA_PARAM_ERRORLIMITCOUNT = "errorlimitcount";
    /**
     * A type name held as a plain string. Renaming or moving that interface neither updates this
     * value nor causes a compile error.
     */
    public static final String JAVA_GETDATA_CLASS = "kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService";

    /**
     * 表头字段
     */
    public static class HEAD {
        /**
         * Only the string values matter. Several of them, such as number, name, creator,
         * createtime and id, recur with the same value in the other nested classes.
         */
        public final static String NUMBER = "number";
        public final static String NAME = "name";
        public final static String STATUS = "status";
        public final static String ENABLE = "enable";
        public final static String CHECKRANGE = "checkrange";
        public final static String CHECKTYPE = "checktype";
        public final static String ONETYPE = "onetype";
        public final static String MAINENTITY = "mainentity";
        public final static String SRCENTITY = "srcentity";
        public final static String REMARK = "remark";
        public final static String ID = "id";
        public final static String CREATOR = "creator";
        public final static String CREATETIME = "createtime";
        /**
         * The audit, enable, disable and last-check keys come in user and time pairs:
         * auditor/audittime, enableuser/enabletime, disableuser/disabletime,
         * lastchecker/lastchecktime.
         */
        public static final String AUDITOR = "auditor";
        public static final String AUDITTIME = "audittime";
        public static final String ENABLEUSER = "enableuser";
        public static final String ENABLETIME = "enabletime";
        public static final String DISABLEUSER = "disableuser";
        public static final String DISABLETIME = "disabletime";
        public static final String LASTCHECKER = "lastchecker";
        public static final String LASTCHECKTIME = "lastchecktime";
        public static final String LASTCHECKRESULT = "lastcheckresult";
        public static final String LASTCHECKRESULTID = "lastcheckresultid";
        public static final String CHECKLOGSAVEDAYS = "checklogsavedays";
        public static final String ERRCOUNTLIMIT = "errcountlimit";
        public static final String OPNUMBER = "opnumber";
        public static final String OPNAME = "opname";

        public static final String IDSETFIELDTAG = "idsetfieldtag";
        public static final String FIELDAPPID = "fieldappid";
        public static final String SQLEXECDB = "sqlexecdb";
        public static final String TXTSQL = "txtsql";
        /**
         * Each _TAG key is its base key with "_tag" appended, as with txtsql and txtsql_tag. Base
         * and tag are separate keys, and renaming one does not rename the other.
         */
        public static final String TXTSQL_TAG = "txtsql_tag";
        public static final String CODESQL = "codesql";
        public static final String JAVAPLUGINCLASS = "javapluginclass";
        public static final String JAVAFILTERRULE = "javafilterrule";
        public static final String JAVAFILTERRULEVALUE = "javafilterrulevalue";
        public static final String JAVAFILTERRULEVALUE_TAG = "javafilterrulevalue_tag";
        public static final String RESULTENTITYNUMBER = "resultentitynumber";
        public static final String ISDEFAULT = "isdefault";
        public static final String BIZRESULTFIELDNAME = "bizresultfieldname";
        public static final String BIZRESULTFIELDNUMBER = "bizresultfieldnumber";
    }

    /**
     * 过滤条件分录
     */
    public static class FILTERENTRY {
        /**
         * The value of FILTERRULEVALUE_TAG follows the same base-plus-"_tag" rule as the head
         * keys.
         */
        public final static String ENTITYTYPE="entitytype";
        public final static String FILTERENTITY="filterentity";
        public final static String FILTERRULE="filterrule";
        public final static String FILTERRULEVALUE="filterrulevalue";
        public static final String FILTERRULEVALUE_TAG = "filterrulevalue_tag";
        /**
         * Every entry class repeats SEQ as "seq", so taking it from any of them gives the same
         * string.
         */
        public final static String SEQ = "seq";
    }

    /**
     * 字段匹配分录
     */
    public static class MATCHENTRY {
        /**
         * The keys form a target group (entrytargetentity, targetfieldnumber, targetfieldname) and
         * a source group (entrysrcentity, srcfieldnumber, srcfieldname), with converttype and the
         * calculate keys beside them.
         */
        public final static String ENTRYTARGETENTITY = "entrytargetentity";
        public final static String TARGETFIELDNUMBER = "targetfieldnumber";
        public final static String TARGETFIELDNAME = "targetfieldname";
        public final static String CONVERTTYPE = "converttype";
        public final static String ENTRYSRCENTITY = "entrysrcentity";
        public final static String SRCFIELDNUMBER = "srcfieldnumber";
        public final static String SRCFIELDNAME = "srcfieldname";
        public final static String CALCULATETEXT = "calculatetext";
        public final static String CALCULATEEXC = "calculateexc";
        public final static String CALCULATEEXC_TAG = "calculateexc_tag";
        public final static String SEQ = "seq";
    }

    /**
     * 校验逻辑分录
     */
    public static class CHECKLOGICENTRY {
        public final static String LEFTCHAR = "leftchar";
        public final static String ENTRYFILTERTYPE = "entryfiltertype";

        /**
         * The left and right sides each have four matching keys (entity type, entity, field number
         * and field name), differing only in the "left" and "right" part of the value.
         */
        public final static String ENTRYLEFTENTITYTYPE = "entryleftentitytype";
        public final static String ENTRYLEFTENTITY = "entryleftentity";
        public final static String ENTRYLEFTFIELDNUMBER = "entryleftfieldnumber";
        public final static String ENTRYLEFTFIELDNAME = "entryleftfieldname";
        public final static String CONDITION = "condition";
        public final static String ENTRYRIGHTENTITYTYPE = "entryrightentitytype";
        public final static String ENTRYRIGHTENTITY = "entryrightentity";
        public final static String ENTRYRIGHTFIELDNUMBER = "entryrightfieldnumber";
        public final static String ENTRYRIGHTFIELDNAME = "entryrightfieldname";
        public final static String RIGHTCHAR = "rightchar";
        public final static String ENTRYFILTERRULE = "entryfilterrule";
        public final static String ENTRYFILTERVALUE = "entryfiltervalue";
        public static final String ENTRYFILTERVALUE_TAG = "entryfiltervalue_tag";
        public final static String ORAND = "orand";
        public final static String SEQ = "seq";

    }

    /**
     * 校验结果字段
     */
    public static class RESULTFIELDENTRY {
        public final static String RESULTENTITYFLAG = "resultentityflag";
        public final static String RESULTFIELDFLAG = "resultfieldflag";
        /**
         * The constant name RESULTFIELDDATATYPE does not match its value "resultdatatype". The
         * value is what is stored and looked up.
         */
        public final static String RESULTFIELDDATATYPE = "resultdatatype";
        public final static String RESULTFIELDNAME = "resultfieldname";
        public final static String RESULTCONVERTTYPE = "resultconverttype";
        public final static String RESULTSRCENTITYFLAG = "resultsrcentityflag";
        public final static String RESULTSRCFIELDFLAG = "resultsrcfieldflag";
        public final static String RESULTSRCFIELDNAME = "resultsrcfieldname";
        public final static String RESULTCALCULATEEXC = "resultcalculateexc";
        public static final String RESULTCALCULATEEXC_TAG = "resultcalculateexc_tag";
        public final static String RESULTCALCULATETEXT = "resultcalculatetext";
        public final static String SEQ = "seq";

    }

    /**
     * 明细项组合校验逻辑分录
     */
    public static class GROUPENTRY {
        /**
         * This entry has just two keys: resourcecheckitem and the shared seq.
         */
        public final static String RESOURCECHECKITEM = "resourcecheckitem";
        public final static String SEQ = "seq";

    }

    /**
     * 校验逻辑结果主表
     */
    public static class RESULT {
        /**
         * billno and billstatus are used here instead of the head keys number and status. The same
         * pair appears again in BIZRESULT.
         */
        public final static String BILLNO = "billno";
        public final static String BILLSTATUS = "billstatus";
        public final static String RESOURCECHECK = "resourcecheck";
        public final static String REMARK = "remark";
        public final static String COST = "cost";
        public final static String TAGID = "tagid";
        public final static String CHECKSTATUS = "checkstatus";
        public final static String EXECDATAS = "execdatas";
        /**
         * EXECDATAS and ERRORMSG each have a _tag companion key built by the same suffix rule.
         */
        public final static String EXECDATAS_TAG = "execdatas_tag";
        public final static String ERRORMSG = "errormsg";
        public final static String ERRORMSG_TAG = "errormsg_tag";
        public final static String ID = "id";
        public final static String CREATOR = "creator";
        public final static String CREATETIME = "createtime";
        /**
         * errorcount is a different string from the head limit key errcountlimit.
         */
        public final static String ERRORCOUNT = "errorcount";
    }
    /**
     * 校验逻辑结果-校验结果分录
     */
    public static class RESULTENTRY {
        /**
         * bizbillid, bizbillno, bizorg and bizmaterial also appear in BIZRESULT with the same
         * values, while bizbillentryid and bizotherinfo appear only here.
         */
        public final static String BIZBILLID = "bizbillid";
        public final static String BIZBILLENTRYID = "bizbillentryid";
        public final static String BIZBILLNO = "bizbillno";
        public final static String BIZORG = "bizorg";
        public final static String BIZMATERIAL = "bizmaterial";
        public final static String BIZOTHERINFO = "bizotherinfo";
        public final static String SEQ = "seq";
    }

    /**
     * 校验逻辑结果-校验汇总分录
     */
    public static class RESULTSUMENTRY {
        /**
         * DETIALITEM and its two companions keep the spelling "detial" in both names and values,
         * so any lookup must use that spelling.
         */
        public final static String DETIALITEM = "detialitem";
        public final static String DETIALITEMERRCOUNT = "detialitemerrcount";
        public final static String DETIALITEMREMARK = "detialitemremark";
        public final static String SEQ = "seq";
    }

    /**
     * 业务单据资源校验关联结果主表
     */
    public static class BIZRESULT {
        public final static String BILLNO = "billno";
        public final static String BILLSTATUS = "billstatus";
        public final static String CREATOR = "creator";
        public final static String CREATETIME = "createtime";
        public final static String MODIFIER = "modifier";
        public final static String MODIFYTIME = "modifytime";
        public final static String BIZBILLID = "bizbillid";
        public final static String BIZBILLNO = "bizbillno";
        public final static String BIZORG = "bizorg";
        public final static String BIZMATERIAL = "bizmaterial";
        public final static String BIZIDTAG = "bizidtag";
        /**
         * The constant name BIZENTRY does not match its value "bizentity".
         */
        public final static String BIZENTRY = "bizentity";
        public final static String TAGID = "tagid";
        public final static String CHECKRESULT = "checkresult";
        public final static String ID = "id";
        public final static String CHECKREMARK = "checkremark";
        public final static String SRCRESOURCECHECK = "srcresourcecheck";


    }

    /**
     * 业务单据资源校验关联结果分录
     */
    public static class BIZRESULTENTRY {

        /**
         * Every key except seq carries the "entry" prefix, such as entryresourcecheck and
         * entrycheckresult, which keeps them apart from the BIZRESULT keys srcresourcecheck and
         * checkresult.
         */
        public final static String ENTRYRESOURCECHECK = "entryresourcecheck";
        public final static String ENTRYCHECKRESULT = "entrycheckresult";
        public final static String ENTRYRESULTBILLID = "entryresultbillid";
        public final static String ENTRYRESULTBILLNO = "entryresultbillno";
        public final static String SEQ = "seq";
    }
}
