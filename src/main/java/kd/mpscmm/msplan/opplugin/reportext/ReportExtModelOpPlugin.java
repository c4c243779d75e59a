/*
 * Operation plugin for the report extension model: it preloads the header fields plus the column
 * entry and data source entry fields. It then registers the validator, whose checks depend on the
 * operation key.
 */
package kd.mpscmm.msplan.opplugin.reportext;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 操作插件，单据绑定即可使用
 */
public class ReportExtModelOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 字段预加载
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// The report entity is read by the validator for both the save/submit checks and the
    	// enable/audit checks.
    	e.getFieldKeys().add("reportentity");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("issysset");
        // Of the column fields, the validator reads fieldnumber, datasourceentity and srcdsnumber.
        e.getFieldKeys().add("columnentryentity.fieldnumber");
        e.getFieldKeys().add("columnentryentity.datatype");
        e.getFieldKeys().add("columnentryentity.fieldunvisible");
        e.getFieldKeys().add("columnentryentity.datasourceentity");
        e.getFieldKeys().add("columnentryentity.calculateexc");
        e.getFieldKeys().add("columnentryentity.calculatetext");
        e.getFieldKeys().add("columnentryentity.issyssetfield");
        e.getFieldKeys().add("columnentryentity.srcdsnumber");
        
        // Of the data source entry fields, the validator reads extentity, matchdimensions and
        // dsnumber.
        e.getFieldKeys().add("entryentity.extentity");
        e.getFieldKeys().add("entryentity.matchdimensions");
        e.getFieldKeys().add("entryentity.filterrule");
        e.getFieldKeys().add("entryentity.dsnumber");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ReportExtModelOpValidatePlugin());
    }

}
