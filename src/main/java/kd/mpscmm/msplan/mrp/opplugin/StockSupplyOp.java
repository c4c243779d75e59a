/*
 * Operation plugin for stock supply policies. It registers StockSupplyValidator and lists the
 * fields the operation loads. Before a save runs, it fills default entries for new policies. Any
 * policy that is not yet stored and has no stock type rows gets one stockstypeentity row for each
 * bd_invtype id and one entryentity2 row for each bd_invstatus id, all marked for MRP. A policy
 * counts as stored when its id is among those found in mrp_stocksupply_policy.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockSupplyOp extends AbstractOperationServicePlugIn {

    private static final String Save="save";
    /**
     * The class name is passed as the algorithm key of each dataset query below.
     */
    private final String algokey =this.getClass().getName();
    private final static String INVTYPE = "bd_invtype";
    private final static String INVSTATUS = "bd_invstatus";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new StockSupplyValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every property read here or by the validators must be in this list; a property left out
        // is not loaded onto the entities the operation receives.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("stocksetupentry.id");
        e.getFieldKeys().add("stocksetupentry.stocknumber");
        e.getFieldKeys().add("stocksetupentry.stockorg");
        e.getFieldKeys().add("stocksetupentry.seq");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("stocksetupentry.stockindex");
        e.getFieldKeys().add("stockstypeentity.id");
        e.getFieldKeys().add("stockstypeentity.stocktype");
        e.getFieldKeys().add("stockstypeentity.seq");
        e.getFieldKeys().add("entryentity2.id");
        e.getFieldKeys().add("entryentity2.seq");
        e.getFieldKeys().add("entryentity2.stocktype1");
        e.getFieldKeys().add("materialsetup.id");
        e.getFieldKeys().add("materialsetup.stock");
        e.getFieldKeys().add("materialsetup.seq");
        e.getFieldKeys().add("materialsetup.stockindexs");
        e.getFieldKeys().add("materialsetup.materiel");
        e.getFieldKeys().add("materialsetup.materialorg");
        e.getFieldKeys().add("stocksetup");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if(objs==null) return ;
        String key= e.getOperationKey();
        List<Long> typeIds=new ArrayList<>();
        List<Long> statusIds=new ArrayList<>();
        List<Long> stockIds=new ArrayList<>();
        List<Long> saveIds =new ArrayList<>(16);

        // All three queries run for any operation key, before the save check; each dataset is
        // closed by try-with-resources.
        try (DataSet typeSet = QueryServiceHelper.queryDataSet(algokey,INVTYPE,"id",new QFilter[]{null},null)) {
            for (Row type:typeSet){
                typeIds.add(type.getLong("id"));
            }
        }
        try (DataSet typeSet1 = QueryServiceHelper.queryDataSet(algokey,INVSTATUS,"id",new QFilter[]{null},null)) {
            for (Row status:typeSet1){
                statusIds.add(status.getLong("id"));
            }
        }

        // Unsaved entities add the id they carry, but the query keeps only ids already stored, so
        // stockIds lists existing policies only.
        for (DynamicObject obj:objs)
            saveIds.add((Long) obj.getLong("id"));
        QFilter saveFilter = new QFilter("id","in",saveIds);
        try (DataSet stockSet = QueryServiceHelper.queryDataSet(algokey, "mrp_stocksupply_policy", "id", new QFilter[]{saveFilter}, null)) {
            for (Row status:stockSet){
                stockIds.add(status.getLong("id"));
            }
        }

        if (Save.equals(key)){
            for (DynamicObject obj:objs){
                DynamicObjectCollection  typeCollection = obj.getDynamicObjectCollection("stockstypeentity");
                DynamicObjectCollection  statusCollection= obj.getDynamicObjectCollection("entryentity2");
                // new policies without stock types get all inventory types and statuses by default
                if ((obj.get("id")==null || 0L ==obj.getLong("id")  || !stockIds.contains(obj.getLong("id")) ) && typeCollection.isEmpty()){
                    // Each collection numbers its new rows from 1, so three inventory types get
                    // seq 1, 2 and 3.
                    int  typeseq = 1;
                    int  statusseq =1;
                    for (Long typeId:typeIds){
                        DynamicObject stock = typeCollection.addNew();
                        stock.set("stocktype",typeId);
                        stock.set("ismrp",true);
                        stock.set("seq",typeseq++);
                    }
                    // Status rows are added in the same branch, so whether they are added depends
                    // only on the type collection being empty; any status rows already present
                    // stay, and the new ones are appended after them.
                    for (Long statusId:statusIds){
                        DynamicObject status = statusCollection.addNew();
                        status.set("stocktype1",statusId);
                        status.set("ismrp1",true);
                        status.set("seq",statusseq++);
                    }
                }
            }
        }
    }
}
