/*
 * Part of the host-platform stand-in: a small HTTP server on 127.0.0.1 that replaces the monitoring
 * services the container check calls.
 *  - an Elasticsearch-like metrics index: GET / (cluster info) and POST /INDEX/_search, where INDEX may
 *    hold '*' and ','; documents come from a JSON file {"<index>": [doc, ...]} in which "{yyyy-MM-dd}"
 *    in an index name stands for today; the request's "query" (match_all, term, range), "sort", "from"
 *    and "size" are applied. Basic authentication with the given user and password.
 *  - the restart endpoint: POST .../external/scrollRestart checks the body's "auth" and records the
 *    request's scrollRestartForm (see restarts()).
 * start() points the settings monitor.es.url, monitor.es.user, monitor.es.password (index) and monitor.user,
 * monitor.password (restart) at it; the restart URL is the check configuration's monitorurl.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers part of the Elasticsearch search API, plus a restart endpoint, from documents held in
 * memory, so clients get replies shaped like Elasticsearch's without a real cluster.
 */
public final class MonitorServer implements AutoCloseable {
    private final HttpServer server;
    private final JSONObject indices = new JSONObject(true);
    private final String user;
    private final String password;
    private final List<JSONObject> restarts = new ArrayList<>();

    private MonitorServer(JSONObject documents, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (String name : documents.keySet()) {
            indices.put(name.replace("{yyyy-MM-dd}", today), documents.getJSONArray(name));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server with the documents and credentials and points the monitor.es.* settings at it. */
    public static MonitorServer start(JSONObject documents, String user, String password) throws IOException {
        MonitorServer s = new MonitorServer(documents == null ? new JSONObject() : documents, user, password);
        System.setProperty("monitor.es.url", s.url());
        System.setProperty("monitor.es.user", user);
        System.setProperty("monitor.es.password", password);
        System.setProperty("monitor.user", user);
        System.setProperty("monitor.password", password);
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The scrollRestartForm of each accepted restart request. */
    public List<JSONObject> restarts() {
        return restarts;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith("/external/scrollRestart")) {
                JSONObject req = JSON.parseObject(body);
                JSONObject auth = req.getJSONObject("auth");
                JSONObject res = new JSONObject(true);
                if (auth == null || !user.equals(auth.getString("username")) || !password.equals(auth.getString("password"))) {
                    res.put("status", false);
                    res.put("code", "401");
                    res.put("message", "authentication failed");
                } else {
                    restarts.add(req.getJSONObject("scrollRestartForm"));
                    res.put("status", true);
                    res.put("code", "0");
                    res.put("message", "ok");
                    res.put("data", req.getJSONObject("scrollRestartForm").getJSONArray("selectAppNames"));
                }
                send(ex, 200, res);
                return;
            }
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"metrics\"");
                send(ex, 401, JSON.parseObject("{\"error\":\"unauthorized\",\"status\":401}"));
                return;
            }
            if ("/".equals(path)) {
                // The cluster info is a fixed document whatever data is loaded, while
                // Elasticsearch reports its own node and version.
                send(ex, 200, JSON.parseObject("{\"name\":\"stub\",\"cluster_name\":\"metrics\",\"cluster_uuid\":\"stub\","
                        + "\"version\":{\"number\":\"7.17.18\",\"build_flavor\":\"default\",\"build_type\":\"tar\","
                        + "\"build_hash\":\"x\",\"build_date\":\"2024-01-01T00:00:00Z\",\"build_snapshot\":false,"
                        + "\"lucene_version\":\"8.11.1\",\"minimum_wire_compatibility_version\":\"6.8.0\","
                        + "\"minimum_index_compatibility_version\":\"6.0.0-beta1\"},\"tagline\":\"You Know, for Search\"}"));
            } else if (path.endsWith("/_search")) {
                send(ex, 200, search(path.substring(1, path.length() - "/_search".length()), body.isEmpty() ? new JSONObject() : JSON.parseObject(body)));
            } else {
                send(ex, 404, JSON.parseObject("{\"error\":\"no handler\",\"status\":404}"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, new JSONObject(Map.of("error", String.valueOf(e.getMessage()), "status", 500)));
        }
    }

    private JSONObject search(String indexExpr, JSONObject req) {
        List<JSONObject> hits = new ArrayList<>();
        for (String name : indices.keySet()) {
            // An index expression that matches no stored name gives zero hits here, whereas
            // Elasticsearch answers a missing concrete index name with an index_not_found error
            // unless told to ignore it.
            if (matches(indexExpr, name)) {
                JSONArray docs = indices.getJSONArray(name);
                for (int i = 0; i < docs.size(); i++) {
                    JSONObject hit = new JSONObject(true);
                    hit.put("_index", name);
                    hit.put("_type", "_doc");
                    hit.put("_id", name + "-" + i);
                    hit.put("_score", 1.0);
                    hit.put("_source", docs.getJSONObject(i));
                    if (query(req.getJSONObject("query"), docs.getJSONObject(i))) {
                        hits.add(hit);
                    }
                }
            }
        }
        JSONArray sort = req.getJSONArray("sort");
        List<Object> sortValues = new ArrayList<>();
        Comparator<JSONObject> order = null;
        for (int i = 0; sort != null && i < sort.size(); i++) {
            Object s = sort.get(i);
            String field = s instanceof String ? (String) s : ((JSONObject) s).keySet().iterator().next();
            Object spec = s instanceof String ? null : ((JSONObject) s).get(field);
            boolean desc = spec instanceof JSONObject ? "desc".equals(((JSONObject) spec).getString("order")) : "desc".equals(spec);
            Comparator<JSONObject> c = (a, b) -> compare(a.getJSONObject("_source").get(field), b.getJSONObject("_source").get(field));
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
            sortValues.add(field);
        }
        if (order != null) {
            hits.sort(order);
            for (JSONObject hit : hits) {
                JSONArray values = new JSONArray();
                for (Object f : sortValues) {
                    values.add(hit.getJSONObject("_source").get(f));
                }
                hit.put("sort", values);
                hit.put("_score", null);
            }
        }
        int from = req.getIntValue("from");
        int size = req.containsKey("size") ? req.getIntValue("size") : 10;
        JSONObject res = new JSONObject(true);
        // took is always 1, unlike Elasticsearch's measured time.
        res.put("took", 1);
        res.put("timed_out", false);
        res.put("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}"));
        JSONObject outer = new JSONObject(true);
        outer.put("total", JSON.parseObject("{\"value\":" + hits.size() + ",\"relation\":\"eq\"}"));
        outer.put("max_score", order == null && !hits.isEmpty() ? 1.0 : null);
        // from plus size has no cap here, while Elasticsearch rejects windows past
        // index.max_result_window, 10000 by default.
        outer.put("hits", hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size())));
        res.put("hits", outer);
        return res;
    }

    private static boolean matches(String expr, String name) {
        for (String part : expr.split(",")) {
            // Only '*' wildcards and comma lists are understood; Elasticsearch also accepts '-'
            // exclusions and date-math index names.
            if (name.matches(("\\Q" + part + "\\E").replace("*", "\\E.*\\Q"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean query(JSONObject q, JSONObject doc) {
        // Only match_all, term and range at the top level are handled; bool and other queries
        // throw and reach the client as a 500, where Elasticsearch would run them.
        if (q == null || q.containsKey("match_all")) {
            return true;
        }
        if (q.containsKey("term")) {
            JSONObject t = q.getJSONObject("term");
            String field = t.keySet().iterator().next();
            Object v = t.get(field) instanceof JSONObject ? t.getJSONObject(field).get("value") : t.get(field);
            return compare(doc.get(field), v) == 0;
        }
        if (q.containsKey("range")) {
            JSONObject r = q.getJSONObject("range");
            String field = r.keySet().iterator().next();
            JSONObject b = r.getJSONObject(field);
            Object v = doc.get(field);
            // Bounds are compared as numbers or plain strings, so date math such as now-1d and
            // date formats are not parsed as Elasticsearch would parse them.
            return v != null && (b.get("gt") == null || compare(v, b.get("gt")) > 0) && (b.get("gte") == null || compare(v, b.get("gte")) >= 0)
                    && (b.get("lt") == null || compare(v, b.get("lt")) < 0) && (b.get("lte") == null || compare(v, b.get("lte")) <= 0);
        }
        throw new IllegalArgumentException("query not supported: " + q.keySet());
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
