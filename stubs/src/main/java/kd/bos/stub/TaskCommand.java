/*
 * Part of the host-platform stand-in: the runner's task command, as the schedule framework runs a task:
 *   task CLASS PARAMS.json
 * PARAMS: {"schema": [SQL resources run first], "system": {setting: value},
 *          "monitor": {"documents": FILE | {index: [docs]}, "user": ..., "password": ...} (starts MonitorServer;
 *                     "${monitor.url}" in PARAMS then stands for its address),
 *          "data": DATA or [DATA, ...] (loaded in turn; a DATA may be a file), "params": {...} (the job's parameters), "stop": true (stop requested),
 *          "broadcast": {"index": i, "total": n} (one shard of a broadcast task),
 *          "click": {"taskId", "taskEnd", "caption", "appId", "jobParams", "pages": [page ids open in the session]}
 *                   (CLASS is a task-click handler; the click's views print what they are asked to do),
 *          "print": [entity | "select ..."] (printed after the run)}
 * It prints the task's feedback, "done" or "error: MESSAGE", the restart requests and the printed rows.
 */
package kd.bos.stub;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.sample.MyTaskClick;

public final class TaskCommand {
    private TaskCommand() {
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        JSONObject spec = JSON.parseObject(text, Feature.OrderedField);
        MonitorServer monitor = null;
        if (spec.containsKey("monitor")) {
            JSONObject m = spec.getJSONObject("monitor");
            Object docs = m.get("documents");
            monitor = MonitorServer.start(docs instanceof String ? Runner.read((String) docs) : (JSONObject) docs,
                    m.getString("user"), m.getString("password"));
            spec = JSON.parseObject(text.replace("${monitor.url}", monitor.url()), Feature.OrderedField);
        }
        try {
            run(args[0], spec, monitor);
        } finally {
            if (monitor != null) {
                monitor.close();
            }
        }
    }

    /** Runs the schema scripts, sets the settings and loads the data a PARAMS file names. */
    public static void prepare(JSONObject spec) throws java.io.IOException {
        JSONArray schema = spec.getJSONArray("schema");
        for (int i = 0; schema != null && i < schema.size(); i++) {
            schema(schema.getString(i));
        }
        JSONObject system = spec.getJSONObject("system");
        if (system != null) {
            system.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        }
        Object data = spec.get("data");
        for (Object d : data instanceof JSONArray ? (JSONArray) data : java.util.Collections.singletonList(data)) {
            Runner.load(d instanceof String ? Runner.read((String) d) : (JSONObject) d);
        }
    }

    private static void run(String cls, JSONObject spec, MonitorServer monitor) throws Exception {
        prepare(spec);
        Object target = Class.forName(cls).getDeclaredConstructor().newInstance();
        try {
            if (target instanceof MyTaskClick) {
                click((MyTaskClick) target, spec.getJSONObject("click"));
            } else {
                AbstractTask task = (AbstractTask) target;
                if (spec.getBooleanValue("stop")) {
                    task.requestStop();
                }
                try {
                    execute(task, spec);
                } finally {
                    for (Object f : task.getFeedbacks()) {
                        System.out.println("feedback: " + f);
                    }
                    if (task.isStopped()) {
                        System.out.println("stopped");
                    }
                }
            }
            System.out.println("done");
        } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
        }
        if (monitor != null) {
            for (JSONObject r : monitor.restarts()) {
                System.out.println("restart: " + r);
            }
        }
        JSONArray print = spec.getJSONArray("print");
        for (int i = 0; print != null && i < print.size(); i++) {
            String p = print.getString(i);
            System.out.println(p + ":");
            if (p.trim().toLowerCase().startsWith("select")) {
                try (DataSet ds = DB.queryDataSet("TaskCommand", DBRoute.of("sys"), p)) {
                    System.out.println(Runner.print(ds));
                }
            } else {
                for (Object o : Store.loadAll(MetaLoader.get(p))) {
                    System.out.println(Runner.print(o));
                }
            }
        }
    }

    /** Runs the task as the schedule framework does, with the job's parameters. */
    public static void execute(AbstractTask task, JSONObject spec) {
        Map<String, Object> params = new LinkedHashMap<>();
        JSONObject p = spec.getJSONObject("params");
        if (p != null) {
            params.putAll(p);
        }
        JSONObject b = spec.getJSONObject("broadcast");
        if (b != null) {
            ((BroadcastTask) task).execute(RequestContext.get(), params, new ShardingUtil.BroadcastVO(b.getIntValue("index"), b.getIntValue("total")));
        } else {
            task.execute(RequestContext.get(), params);
        }
    }

    /** Runs a schema script shipped on the classpath (statements end with ';'). */
    public static void schema(String resource) throws java.io.IOException {
        try (InputStream in = TaskCommand.class.getClassLoader().getResourceAsStream(resource)) {
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String s : sql.split(";")) {
                if (!s.trim().isEmpty()) {
                    Db.update(s);
                }
            }
        }
    }

    private static void click(MyTaskClick handler, JSONObject c) {
        JobInfo job = new JobInfo();
        job.setAppId(c.getString("appId"));
        if (c.getJSONObject("jobParams") != null) {
            job.getParams().putAll(c.getJSONObject("jobParams"));
        }
        JobFormInfo form = new JobFormInfo();
        form.setJobInfo(job);
        form.setCaption(c.getString("caption"));
        form.setCloseCallBack(new CloseCallBack(handler.getClass().getName(), "taskcallback"));
        JSONArray pages = c.getJSONArray("pages");
        for (int i = 0; pages != null && i < pages.size(); i++) {
            SessionManager.getCurrent().put(pages.getString(i), view(pages.getString(i)));
        }
        handler.init(c.getString("taskId"), c.getBooleanValue("taskEnd"), form, view("main"));
        ClickEventArgs e = new ClickEventArgs();
        handler.click(e);
        System.out.println("clearTask: " + e.isClearTask());
    }

    /** A view that prints what it is asked to do. */
    public static IFormView view(String pageId) {
        return (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class<?>[] {IFormView.class}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return "view " + pageId;
            }
            Object arg = a == null || a.length == 0 ? "" : a[0];
            if (arg instanceof FormShowParameter) {
                FormShowParameter f = (FormShowParameter) arg;
                arg = f.getFormId() + " " + f.getOpenStyle().getShowType() + " caption=" + f.getCaption() + " " + new java.util.TreeMap<>(f.getCustomParams());
            }
            System.out.println("view " + pageId + "." + m.getName() + " " + (a != null && a.length > 1 ? Arrays.toString(a) : arg));
            return null;
        });
    }
}
