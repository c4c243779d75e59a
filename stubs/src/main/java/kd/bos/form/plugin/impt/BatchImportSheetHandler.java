/*
 * Stand-in for the host platform's BatchImportSheetHandler: turns an import template sheet into bills.
 * Row 0 names the entity in cell 0 and marks where each entry's columns begin ("caption # entrykey");
 * row 3 holds the field keys; data starts at row 4. A row with header values starts a bill; entry
 * cells add an entry row to the current bill.
 */
package kd.bos.form.plugin.impt;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {
    private final ImportContext ctx;
    private final MainEntityType type;
    private final String url;
    private final TreeMap<Integer, String> entryStarts = new TreeMap<>();
    private Map<Integer, String> keys;
    private JSONObject bill;

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType type, String url) {
        this.ctx = ctx;
        this.type = type;
        this.url = url;
    }

    @Override
    public void handleRow(ParsedRow row) {
        Map<Integer, String> data = row.getData();
        if (row.getRowNum() == 0) {
            data.forEach((col, text) -> {
                if (col > 0 && text.contains("#")) {
                    entryStarts.put(col, text.substring(text.indexOf('#') + 1).trim());
                }
            });
        } else if (row.getRowNum() == 3) {
            keys = data;
        } else if (row.getRowNum() > 3 && keys != null) {
            JSONObject head = new JSONObject(true);
            Map<String, JSONObject> entries = new TreeMap<>();
            data.forEach((col, text) -> {
                String key = keys.get(col);
                if (key == null || text.trim().isEmpty()) {
                    return;
                }
                Map.Entry<Integer, String> entry = entryStarts.floorEntry(col);
                if (entry == null || type.getProperty(entry.getValue()) == null) {
                    head.put(key, text.trim());
                } else {
                    entries.computeIfAbsent(entry.getValue(), k -> new JSONObject(true)).put(key, text.trim());
                }
            });
            if (!head.isEmpty()) {
                bill = head;
                ctx.addBillData(url, new ImportBillData(bill, row.getRowNum(), row.getRowNum()));
            }
            if (bill != null) {
                entries.forEach((entry, item) -> {
                    JSONArray items = bill.getJSONArray(entry);
                    if (items == null) {
                        bill.put(entry, items = new JSONArray());
                    }
                    items.add(item);
                });
            }
        }
    }
}
