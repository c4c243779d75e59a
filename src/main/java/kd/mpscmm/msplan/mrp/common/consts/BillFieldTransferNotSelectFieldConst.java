/*
 * Holds six fixed sets of field keys to leave out, one pair each for supply, demand and BOM data.
 * In each pair, the NotExist set holds full property paths: entry fields are prefixed by
 * "entryentity.", and the ".number" and ".name" sub-properties of reference fields are listed one
 * by one. The ModelNotView set holds bare field keys with no prefix and no sub-property. Every
 * method builds and returns a new HashSet on each call, so a caller may add or remove keys without
 * affecting any other caller, and the methods share no state.
 */
package kd.mpscmm.msplan.mrp.common.consts;

import java.util.HashSet;
import java.util.Set;

public class BillFieldTransferNotSelectFieldConst {

    /**
     * 供给：界面中没有该字段，转换时跳过
     */
    public static Set<String> getSupplyNotExistFields() {
        // The 32 is only an initial capacity. This set receives 37 keys, so HashSet grows as they
        // are added, and membership is not affected.
        Set<String> supplyNotExistFields = new HashSet<String>(32);
        // Head-level keys come first and have no prefix. Matching is exact and case-sensitive, so
        // "number" here does not cover "creator.number", which is listed separately below.
        supplyNotExistFields.add("billhead");
        supplyNotExistFields.add("number");
        supplyNotExistFields.add("name");
        supplyNotExistFields.add("status");
        supplyNotExistFields.add("creator");
        // A reference field needs its own key plus one key per sub-property. Listing creator alone
        // would still let "creator.number" and "creator.name" through.
        supplyNotExistFields.add("creator.number");
        supplyNotExistFields.add("creator.name");
        supplyNotExistFields.add("modifier");
        supplyNotExistFields.add("modifier.number");
        supplyNotExistFields.add("modifier.name");
        supplyNotExistFields.add("enable");
        supplyNotExistFields.add("createtime");
        supplyNotExistFields.add("modifytime");
        // From here the keys are entry-row paths. The "entryentity." prefix is part of each key,
        // so a lookup with the bare name "materialattr" finds nothing in this set.
        supplyNotExistFields.add("entryentity.materialattr");
        supplyNotExistFields.add("entryentity.planstrategy");
        supplyNotExistFields.add("entryentity.planstrategy.number");
        supplyNotExistFields.add("entryentity.planstrategy.name");
        supplyNotExistFields.add("entryentity.isolatedrule");
        supplyNotExistFields.add("entryentity.usablestoqty");
        supplyNotExistFields.add("entryentity.computingperiod");
        supplyNotExistFields.add("entryentity.produnit");
        supplyNotExistFields.add("entryentity.produnit.number");
        supplyNotExistFields.add("entryentity.produnit.name");
        // produnit lists five sub-properties, including precision and conversion settings, not
        // just number and name. A further unit sub-property is skipped only if its full path is
        // added here as well.
        supplyNotExistFields.add("entryentity.produnit.precision");
        supplyNotExistFields.add("entryentity.produnit.precisionaccount");
        supplyNotExistFields.add("entryentity.produnit.conversiontype");
        supplyNotExistFields.add("entryentity.owner");
        supplyNotExistFields.add("entryentity.owner.number");
        supplyNotExistFields.add("entryentity.owner.name");
        supplyNotExistFields.add("entryentity.stockorg");
        supplyNotExistFields.add("entryentity.stockorg.number");
        supplyNotExistFields.add("entryentity.stockorg.name");
        // inter_collabortype, stockorg, relevancebill and preparedate appear in the supply sets
        // but in neither demand set.
        supplyNotExistFields.add("entryentity.inter_collabortype");
        supplyNotExistFields.add("entryentity.onworkqty");
        supplyNotExistFields.add("entryentity.pickedqty");
        supplyNotExistFields.add("entryentity.relevancebill");
        supplyNotExistFields.add("entryentity.preparedate");
        return supplyNotExistFields;
    }

    /**
     * 供给：单据转换模型中没有该字段
     */
    public static Set<String> getSupplyModelNotViewFields() {
        // Keys here are bare names. Entry fields drop the "entryentity." prefix and reference
        // fields list no sub-properties, so "produnit" alone stands for the whole unit field. The
        // set ends with 24 keys.
        Set<String> supplyModelNotViewFields = new HashSet<String>(32);
        supplyModelNotViewFields.add("billhead");
        supplyModelNotViewFields.add("number");
        supplyModelNotViewFields.add("name");
        supplyModelNotViewFields.add("status");
        supplyModelNotViewFields.add("creator");
        supplyModelNotViewFields.add("modifier");
        supplyModelNotViewFields.add("enable");
        supplyModelNotViewFields.add("createtime");
        supplyModelNotViewFields.add("modifytime");
        supplyModelNotViewFields.add("materialattr");
        supplyModelNotViewFields.add("planstrategy");
        supplyModelNotViewFields.add("isolatedrule");
        supplyModelNotViewFields.add("usablestoqty");
        supplyModelNotViewFields.add("computingperiod");
        supplyModelNotViewFields.add("produnit");
        // isonwork and finishqty appear only in this model set, not in getSupplyNotExistFields.
        // The two supply sets are therefore not mirror images, and each must be edited on its own.
        supplyModelNotViewFields.add("isonwork");
        supplyModelNotViewFields.add("finishqty");
        supplyModelNotViewFields.add("owner");
        supplyModelNotViewFields.add("stockorg");
        supplyModelNotViewFields.add("inter_collabortype");
        supplyModelNotViewFields.add("onworkqty");
        supplyModelNotViewFields.add("pickedqty");
        supplyModelNotViewFields.add("relevancebill");
        supplyModelNotViewFields.add("preparedate");
        return supplyModelNotViewFields;
    }

    /**
     * 需求：界面中没有该字段，转换时跳过
     */
    public static Set<String> getDemandNotExistFields() {
        // This set receives 39 keys, more than the initial capacity of 32. Its first 13 head keys
        // are the same as those of the supply set.
        Set<String> demandNotExistFields = new HashSet<String>(32);
        demandNotExistFields.add("billhead");
        demandNotExistFields.add("number");
        demandNotExistFields.add("name");
        demandNotExistFields.add("status");
        demandNotExistFields.add("creator");
        demandNotExistFields.add("creator.number");
        demandNotExistFields.add("creator.name");
        demandNotExistFields.add("modifier");
        demandNotExistFields.add("modifier.number");
        demandNotExistFields.add("modifier.name");
        demandNotExistFields.add("enable");
        demandNotExistFields.add("createtime");
        demandNotExistFields.add("modifytime");
        demandNotExistFields.add("entryentity.materialattr");
        demandNotExistFields.add("entryentity.planstrategy");
        demandNotExistFields.add("entryentity.planstrategy.number");
        demandNotExistFields.add("entryentity.planstrategy.name");
        demandNotExistFields.add("entryentity.isolatedrule");
        demandNotExistFields.add("entryentity.computingperiod");
        demandNotExistFields.add("entryentity.produnit");
        demandNotExistFields.add("entryentity.produnit.number");
        demandNotExistFields.add("entryentity.produnit.name");
        demandNotExistFields.add("entryentity.produnit.precision");
        demandNotExistFields.add("entryentity.produnit.precisionaccount");
        demandNotExistFields.add("entryentity.produnit.conversiontype");
        // From isdemand to the workcenter sub-properties the keys occur only in the demand sets.
        // usablestoqty, which the supply set lists, is absent here.
        demandNotExistFields.add("entryentity.isdemand");
        demandNotExistFields.add("entryentity.ecnversion");
        demandNotExistFields.add("entryentity.ecnversion.number");
        demandNotExistFields.add("entryentity.ecnversion.name");
        demandNotExistFields.add("entryentity.safeinvdays");
        demandNotExistFields.add("entryentity.configproperties");
        demandNotExistFields.add("entryentity.owner");
        demandNotExistFields.add("entryentity.owner.number");
        demandNotExistFields.add("entryentity.owner.name");
        demandNotExistFields.add("entryentity.workcenter");
        demandNotExistFields.add("entryentity.workcenter.number");
        demandNotExistFields.add("entryentity.workcenter.name");
        demandNotExistFields.add("entryentity.onworkqty");
        demandNotExistFields.add("entryentity.pickedqty");
        return demandNotExistFields;
    }

    /**
     * 需求：单据转换模型中没有该字段
     */
    public static Set<String> getDemandModelNotViewFields() {
        Set<String> demandModelNotViewFields = new HashSet<String>(32);
        demandModelNotViewFields.add("billhead");
        demandModelNotViewFields.add("number");
        demandModelNotViewFields.add("name");
        demandModelNotViewFields.add("status");
        demandModelNotViewFields.add("creator");
        demandModelNotViewFields.add("modifier");
        demandModelNotViewFields.add("enable");
        demandModelNotViewFields.add("createtime");
        demandModelNotViewFields.add("modifytime");
        demandModelNotViewFields.add("materialattr");
        demandModelNotViewFields.add("planstrategy");
        demandModelNotViewFields.add("isolatedrule");
        demandModelNotViewFields.add("computingperiod");
        demandModelNotViewFields.add("produnit");
        demandModelNotViewFields.add("isdemand");
        demandModelNotViewFields.add("ecnversion");
        demandModelNotViewFields.add("safeinvdays");
        demandModelNotViewFields.add("configproperties");
        // recqty and supplybillid exist only in this model set. The demand NotExist set has no
        // entryentity.recqty or entryentity.supplybillid path, so it has 22 bare names against 24
        // here.
        demandModelNotViewFields.add("recqty");
        demandModelNotViewFields.add("supplybillid");
        demandModelNotViewFields.add("owner");
        demandModelNotViewFields.add("workcenter");
        demandModelNotViewFields.add("onworkqty");
        demandModelNotViewFields.add("pickedqty");
        return demandModelNotViewFields;
    }

    /**
     * BOM：界面中没有该字段，转换时跳过
     */
    public static Set<String> getBomNotExistFields() {
        Set<String> bomNotExistFields = new HashSet<String>(32);
        // Unlike the supply and demand sets, the BOM sets leave out billhead, status and enable,
        // so those keys are not skipped for BOM. The head part starts at number.
        bomNotExistFields.add("number");
        bomNotExistFields.add("name");
        bomNotExistFields.add("creator");
        bomNotExistFields.add("creator.number");
        bomNotExistFields.add("creator.name");
        bomNotExistFields.add("modifier");
        bomNotExistFields.add("modifier.number");
        bomNotExistFields.add("modifier.name");
        bomNotExistFields.add("createtime");
        bomNotExistFields.add("modifytime");
        bomNotExistFields.add("entryentity.materialattr");
        bomNotExistFields.add("entryentity.planstrategy");
        bomNotExistFields.add("entryentity.planstrategy.number");
        bomNotExistFields.add("entryentity.planstrategy.name");
        bomNotExistFields.add("entryentity.isolatedrule");
        // bomdate, comboxmaterielattr, projectnumber, the two track-number fields and
        // entryauxproperty appear only in the BOM sets. projectnumber and both track-number fields
        // again carry their number and name paths.
        bomNotExistFields.add("entryentity.bomdate");
        bomNotExistFields.add("entryentity.comboxmaterielattr");
        bomNotExistFields.add("entryentity.projectnumber");
        bomNotExistFields.add("entryentity.projectnumber.number");
        bomNotExistFields.add("entryentity.projectnumber.name");
        bomNotExistFields.add("entryentity.endtracknumber");
        bomNotExistFields.add("entryentity.endtracknumber.number");
        bomNotExistFields.add("entryentity.endtracknumber.name");
        bomNotExistFields.add("entryentity.begintracknumber");
        bomNotExistFields.add("entryentity.begintracknumber.number");
        bomNotExistFields.add("entryentity.begintracknumber.name");
        bomNotExistFields.add("entryentity.entryauxproperty");
        return bomNotExistFields;
    }

    /**
     * BOM：单据转换模型中没有该字段
     */
    public static Set<String> getBomModelNotViewFields() {
        Set<String> bomModelNotViewFields = new HashSet<String>(32);
        // These 15 bare keys match the 27 BOM NotExist paths one to one once the prefixes and
        // sub-properties are stripped, so an edit to one BOM set usually needs the matching edit
        // in the other.
        bomModelNotViewFields.add("number");
        bomModelNotViewFields.add("name");
        bomModelNotViewFields.add("creator");
        bomModelNotViewFields.add("modifier");
        bomModelNotViewFields.add("createtime");
        bomModelNotViewFields.add("modifytime");
        bomModelNotViewFields.add("materialattr");
        bomModelNotViewFields.add("planstrategy");
        bomModelNotViewFields.add("isolatedrule");
        bomModelNotViewFields.add("bomdate");
        bomModelNotViewFields.add("comboxmaterielattr");
        bomModelNotViewFields.add("projectnumber");
        bomModelNotViewFields.add("endtracknumber");
        bomModelNotViewFields.add("begintracknumber");
        bomModelNotViewFields.add("entryauxproperty");
        return bomModelNotViewFields;
    }
}
