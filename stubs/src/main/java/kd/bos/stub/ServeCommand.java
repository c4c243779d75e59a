/*
 * Part of the host-platform stand-in: the runner's serve command, small working replacements (on
 * 127.0.0.1 only) of the servers the metadata check open API talks to:
 *   serve PORT DIR    runs until stopped, printing each request it answers
 * - artifact server: GET /PATH/NAME.zip sends the folder DIR/PATH/NAME (else DIR/NAME) as a zip; 404 when neither exists;
 * - pipeline API: POST /api/getAppToken.do {appId, appSecret} gives an app token, /api/login.do {apptoken} an
 *   access token; /kapi/app/pipe/LogForwardApi and /kapi/app/pipe/callbackTask take a log and a task state
 *   (header accesstoken required);
 * - bug tracker: POST /kapi/app/dmp/DmpBugApi {"action": "insert", "data": [bugs]} files bugs (numbers BUG-n, status
 *   待修复), {"action": "query", "data": [numbers]} gives their status (signature headers required);
 *   GET /kapi/sys/dmp_module_org/query?filter=... modulecode EQ CODE gives the module row of CODE.
 */
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ServeCommand {
    /** Each request answered: "METHOD PATH BODY". */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> BUGS = new ConcurrentHashMap<>();

    private ServeCommand() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), true);
        System.out.println("serving on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, File dir, boolean print) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (body.isEmpty() ? "" : " " + body);
                REQUESTS.add(line);
                if (print) {
                    System.out.println(line);
                }
                answer(ex, dir, body);
            } catch (RuntimeException e) {
                send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, File dir, String body) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject in = body.startsWith("{") ? JSON.parseObject(body) : new JSONObject();
        JSONObject out = new JSONObject();
        if (path.endsWith(".zip")) {
            File folder = new File(dir, path.substring(1, path.length() - 4));
            folder = folder.isDirectory() ? folder : new File(dir, path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            if (!folder.isDirectory()) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, zip(folder.toPath()));
            }
            return;
        } else if (path.equals("/api/getAppToken.do")) {
            boolean ok = in.getString("appId") != null && !in.getString("appId").isEmpty() && in.getString("appSecret") != null;
            out = ok ? result(true, "app_token", issue("app")) : fail("appId or appSecret missing");
        } else if (path.equals("/api/login.do")) {
            out = TOKENS.contains(in.getString("apptoken")) ? result(true, "access_token", issue("access")) : fail("invalid apptoken");
        } else if (path.startsWith("/kapi/app/pipe/")) {
            out = TOKENS.contains(ex.getRequestHeaders().getFirst("accesstoken")) ? result(true, null, null) : fail("invalid accesstoken");
        } else if (path.equals("/kapi/app/dmp/DmpBugApi")) {
            if (ex.getRequestHeaders().getFirst("signature") == null || ex.getRequestHeaders().getFirst("timestamp") == null) {
                out = fail("signature missing");
            } else {
                out.put("success", true);
                JSONArray data = new JSONArray();
                JSONArray items = in.getJSONArray("data");
                for (int i = 0; i < items.size(); i++) {
                    JSONObject row = new JSONObject();
                    if ("insert".equals(in.getString("action"))) {
                        String number = "BUG-" + (BUGS.size() + 1);
                        BUGS.put(number, "待修复");
                        row.put("dindex", i);
                        row.put("number", number);
                    } else if (BUGS.containsKey(items.getString(i))) {
                        row.put("number", items.getString(i));
                        row.put("processstatus", BUGS.get(items.getString(i)));
                    }
                    data.add(row);
                }
                out.put("data", data);
            }
        } else if (path.equals("/kapi/sys/dmp_module_org/query")) {
            String query = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
            String code = query.substring(query.lastIndexOf("modulecode EQ ") + 14).split("&")[0];
            out = result(true, null, null);
            JSONObject data = new JSONObject();
            data.put("rows", JSON.parseArray("[[\"ROUTE-" + code + "\", \"" + code + "\"]]"));
            out.put("data", data);
        } else {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, out.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static String issue(String kind) {
        String token = kind + "-" + Long.toHexString(System.nanoTime());
        TOKENS.add(token);
        return token;
    }

    private static JSONObject result(boolean ok, String key, String value) {
        JSONObject out = new JSONObject();
        out.put("success", ok);
        out.put("status", ok);
        if (key != null) {
            JSONObject data = new JSONObject();
            data.put(key, value);
            out.put("data", data);
        }
        return out;
    }

    private static JSONObject fail(String message) {
        JSONObject out = result(false, null, null);
        out.put("errorCode", "401");
        out.put("message", message);
        return out;
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
