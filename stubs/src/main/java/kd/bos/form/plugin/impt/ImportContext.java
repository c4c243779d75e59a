/* Stand-in for the host platform's import context: the files of one import, their logs and resolved bills. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {
    private final String entity;
    private final List<String> opPlugins;
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Map<String, List<ImportBillData>> bills = new LinkedHashMap<>();
    private final Set<String> resolved = new HashSet<>();

    /** An import of the files (urls of the attachment file service) into the entity; its save runs these op plug-ins. */
    public ImportContext(String entity, List<String> urls, List<String> opPlugins) {
        this.entity = entity;
        this.opPlugins = opPlugins;
        for (String url : urls) {
            loggers.put(url, new ImportLogger());
            bills.put(url, new ArrayList<>());
        }
    }

    public String getEntity() {
        return entity;
    }

    public List<String> getOpPlugins() {
        return opPlugins;
    }

    public List<String> getAllUrls() {
        return new ArrayList<>(loggers.keySet());
    }

    public ImportLogger getLogger(String url) {
        return loggers.get(url);
    }

    public void addBillData(String url, ImportBillData data) {
        bills.get(url).add(data);
    }

    public List<ImportBillData> getBillData(String url) {
        return bills.get(url);
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }
}
