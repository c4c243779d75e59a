/*
 * Checks priority type definitions on save and submit, adding an error to the entity for each
 * problem found rather than stopping at the first. validate runs two passes over the same
 * entryentity rows. verifySave checks each row's element object table, the required sort field and
 * duplicate rows. hasSamePriority checks which priority methods the rows mix. Duplicates are found
 * by grouping row seq numbers into sets keyed by a value; verifyErrorMessage and verifyNameMessage
 * then report each key whose set holds more than one row.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PriorityTypeSaveValidator extends AbstractValidator {

    private final static String SAVE = "save";
    private final static String SUBMIT = "submit";
    private final static String ENTRYENTITY = "entryentity";
    /**
     * Reads the id of the referenced element object, not the object itself, so rows can be grouped
     * and looked up by that id.
     */
    private final static String ELEMENTOBJ = "elementobject.id";
    private final static String ELEMENTNAME = "elementname";
    private final static String ELEMENTTYPE = "elementtype";
    private final static String SEQ = "seq";

    @Override
    public void validate() {
        // Any other operation key passes with no checks at all.
        String operate = this.getOperateKey();
        if (SAVE.equals(operate) || SUBMIT.equals(operate)) {
            this.verifySave();
            this.hasSamePriority();
        }
    }

    private void verifySave() {
        ExtendedDataEntity[] objs = this.getDataEntities();
        for (ExtendedDataEntity obj : objs) {
            DynamicObjectCollection dyns = obj.getDataEntity().getDynamicObjectCollection(ENTRYENTITY);
            Iterator<DynamicObject> its = dyns.iterator();
            // map groups seqs by element object id and nameMap by element name plus type; both are
            // rebuilt for each entity, so duplicates are only found within one entity.
            Map<String, Set<Integer>> map = new HashMap<>(16);
            Map<String, Set<Integer>> nameMap = new HashMap<>(16);
            while (its.hasNext()) {
                DynamicObject dyn = its.next();
                int seq = dyn.getInt(SEQ);
                // Rows whose entry type has no elementobject property skip the table check and the
                // id grouping.
                if (dyn.getDynamicObjectType().getProperty("elementobject") != null) {
                    if (dyn.get(ELEMENTOBJ) != null) {
                        String id = dyn.getString(ELEMENTOBJ);
                        Set<Integer> seqSet = new HashSet<>();
                        // The existing set is reused, so an id seen in rows 2 and 5 ends with the
                        // set {2, 5}.
                        if (map.get(id) != null) {
                            seqSet = map.get(id);
                        }
                        seqSet.add(seq);
                        map.put(id, seqSet);

                        // The row's id is used to look up entity metadata; its alias is the table
                        // name and its route key picks the database that is searched.
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(id);
                        String tableName = dataEntityType.getAlias();
                        String dbroute = dataEntityType.getDBRouteKey();
                        // A non-empty alias is tested first, so exitsTable is never called with an
                        // empty name; a missing table and an unbound table give different errors.
                        if (StringUtils.isNotEmpty(tableName) && !exitsTable(new DBRoute(dbroute), tableName)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("请重新选择，优先级类型定义第%s行分录的要素对象的数据库表不存在。",
                                    "PriorityTypeSaveValidator_1", "mpscmm-msplan-opplugin", new Object[]{}), seq));
                        } else if (StringUtils.isEmpty(tableName)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("请重新选择，优先级类型定义第%s行分录的要素对象未绑定数据库表。",
                                    "PriorityTypeSaveValidator_2", "mpscmm-msplan-opplugin", new Object[]{}), seq));
                        }
                    }
                }

                // Null fields become "" so they match none of the "0" and "1" tests below.
                String elementType = "";
                if (dyn.get(ELEMENTTYPE) != null) {
                    elementType = dyn.getString(ELEMENTTYPE);
                }
                String proprityDefine = "";
                if (dyn.get("prioritydefine") != null) {
                    proprityDefine = dyn.getString("prioritydefine");
                }

                // For element type "0" the sort field is required; isBlank also rejects a value
                // that is only whitespace.
                if ("0".equals(elementType)) {
                    String sort = "";
                    if (dyn.get("sort") != null) {
                        sort = dyn.getString("sort");
                    }
                    if (StringUtils.isBlank(sort)) {
                        String message = String.format(ResManager.loadKDString("详细信息中%1$s行要素类型为数值时，排序方式必填。\n",
                                "PriorityTypeSaveValidator_5", "mpscmm-msplan-opplugin", new Object[]{}), seq);
                        this.addErrorMessage(obj, message);
                    }
                }

                // For element type "1" the sort field is only required when prioritydefine is also
                // "1".
                if ("1".equals(elementType) && "1".equals(proprityDefine)) {
                    String sort = "";
                    if (dyn.get("sort") != null) {
                        sort = dyn.getString("sort");
                    }
                    if (StringUtils.isBlank(sort)) {
                        String message = String.format(ResManager.loadKDString("详细信息中%1$s行要素类型为日期且优先级方式为排序时，排序方式必填。\n",
                                "PriorityTypeSaveValidator_7", "mpscmm-msplan-opplugin", new Object[]{}), seq);
                        this.addErrorMessage(obj, message);
                    }
                }

                // The key joins name and type, so name "qty" with type "0" becomes "qty0"; rows
                // missing either value are left out of the duplicate check.
                if (dyn.getString(ELEMENTNAME) != null && dyn.getString(ELEMENTTYPE) != null) {
                    String name = dyn.getString(ELEMENTNAME);
                    String type = dyn.getString(ELEMENTTYPE);
                    String all = name + type;
                    Set<Integer> seqSet = new HashSet<>();
                    if (nameMap.get(all) != null) {
                        seqSet = nameMap.get(all);
                    }
                    seqSet.add(dyn.getInt(SEQ));
                    nameMap.put(all, seqSet);
                }
            }

            // Reporting happens only after every row is grouped, so each duplicated key gives one
            // message that lists all of its rows.
            this.verifyErrorMessage(obj, map);
            this.verifyNameMessage(obj, nameMap);
        }
    }

    private boolean exitsTable(final DBRoute route, String tableName) {
        Boolean exist = DB.exitsTable(route, tableName);
        return exist;
    }

    /**
     * The whole set is formatted through %s, so the message shows its string form, such as [2, 5].
     */
    private void verifyErrorMessage(ExtendedDataEntity obj, Map<String, Set<Integer>> map) {
        Collection<Set<Integer>> coll = map.values();
        Iterator<Set<Integer>> setIts = coll.iterator();
        while (setIts.hasNext()) {
            Set<Integer> set = setIts.next();
            if (set.size() > 1) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("优先级类型定义，第%s行分录存在相同要素对象的数据，请处理重复行数据。",
                        "PriorityTypeSaveValidator_3", "mpscmm-msplan-opplugin", new Object[]{}), set));
            }
        }
    }

    /**
     * Works the same way as verifyErrorMessage, but over the name-plus-type groups.
     */
    private void verifyNameMessage(ExtendedDataEntity obj, Map<String, Set<Integer>> map) {
        Collection<Set<Integer>> coll = map.values();
        Iterator<Set<Integer>> setIts = coll.iterator();
        while (setIts.hasNext()) {
            Set<Integer> set = setIts.next();
            if (set.size() > 1) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("优先级类型定义第%s行分录存在有要素类型和要素名称都相同的数据,请处理重复行数据。",
                        "PriorityTypeSaveValidator_4", "mpscmm-msplan-opplugin", new Object[]{}), set));
            }
        }
    }

    /**
     * Groups rows by prioritydefine; a row where that value is null is grouped under a null key.
     */
    private void hasSamePriority() {
        ExtendedDataEntity[] objs = this.getDataEntities();
        for (ExtendedDataEntity obj : objs) {
            DynamicObjectCollection dyns = obj.getDataEntity().getDynamicObjectCollection(ENTRYENTITY);
            Iterator<DynamicObject> its = dyns.iterator();
            Map<String, Set<Integer>> sortMap = new HashMap<>(16);
            while (its.hasNext()) {
                DynamicObject dyn = its.next();
                int seq = dyn.getInt(SEQ);

                String priority = dyn.getString("prioritydefine");
                Set<Integer> seqSet = new HashSet<>();
                if (sortMap.get(priority) != null) {
                    seqSet = sortMap.get(priority);
                }
                seqSet.add(seq);
                sortMap.put(priority, seqSet);

            }
            // Only the pair "1" and "2" is rejected; rows with other values or null never trigger
            // it, and the message names no rows.
            if (sortMap.size() > 1) {
                if (sortMap.get("1") != null && sortMap.get("2") != null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("同一优先级类型中，不允许同时存在 排序和步长两种优先级方式。",
                            "PriorityTypeSaveValidator_6", "mpscmm-msplan-opplugin", new Object[]{})));
                }
            }
        }

    }

}
