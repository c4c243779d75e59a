/*
 * Part of the host-platform stand-in: the runner's import command, as the platform runs an import:
 *   import ENTITY FILE PLUGIN [OPPLUGIN...]
 * FILE is an .xlsx import template (put into the attachment file service and read by the plug-in's
 * resolveExcel), or a JSON data file: {DATA..., "import": [rows] | "file": "x.xlsx"}; its other
 * entities are loaded first, "import" rows are the bills to import (field keys as in a template).
 * The bills are saved by the plug-in's save, through the save operation with the OPPLUGINs (op
 * plug-ins and validators of the entity). Prints the log by row, the counts, then the stored rows.
 */
package kd.bos.stub;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;

public final class ImportCommand {
    private ImportCommand() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = args[1].endsWith(".json") ? Runner.read(args[1]) : new JSONObject();
        if (!args[1].endsWith(".json")) {
            data.put("file", args[1]);
        }
        ImportContext ctx = run(args[0], data, args[2], Arrays.asList(args).subList(3, args.length));
        for (String url : ctx.getAllUrls()) {
            ctx.getLogger(url).getMessages().forEach((row, msgs) -> msgs.forEach(m -> System.out.println("row " + (row + 1) + ": " + m)));
        }
        for (DynamicObject o : Store.loadAll(MetaLoader.get(args[0]))) {
            System.out.println(Runner.print(o));
        }
    }

    /** Runs the import of a data file's "import" rows or "file", prints the save result; returns the context with the log. */
    public static ImportContext run(String entity, JSONObject data, String plugin, List<String> opPlugins) throws Exception {
        JSONObject rest = new JSONObject(new LinkedHashMap<>(data));
        JSONArray rows = (JSONArray) rest.remove("import");
        String xlsx = (String) rest.remove("file");
        Runner.load(rest);
        String url = xlsx == null ? "import.json" : "import/" + new File(xlsx).getName();
        if (xlsx != null) {
            try (InputStream in = Files.newInputStream(new File(xlsx).toPath())) {
                FileServiceFactory.getAttachmentFileService().upload(url, in);
            }
        }
        ImportContext ctx = new ImportContext(entity, Collections.singletonList(url), opPlugins);
        BatchImportPlugin p = (BatchImportPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
        p.setContext(ctx);
        if (xlsx != null) {
            call(p, "resolveExcel");
        }
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ctx.addBillData(url, new ImportBillData(rows.getJSONObject(i), i, i));
        }
        List<ImportBillData> bills = new ArrayList<>(ctx.getBillData(url));
        ApiResult result = (ApiResult) call(p, "save", bills, ctx.getLogger(url));
        System.out.println("result: " + Runner.print(result.getData()));
        return ctx;
    }

    private static Object call(BatchImportPlugin p, String name, Object... args) throws Exception {
        for (Method m : BatchImportPlugin.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(p, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
