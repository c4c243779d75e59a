// Stand-in for the host platform's HttpClientUtils: plain HTTP calls, allowed to this machine (127.0.0.1) only.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpURLConnection c = open(url, header);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        HttpURLConnection c = open(url + query, header);
        c.setRequestMethod("GET");
        return read(c);
    }

    private static HttpURLConnection open(String url, Map<String, String> header) throws IOException {
        URL u = new URL(url);
        if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
            throw new IOException("only 127.0.0.1 may be called here: " + url);
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        if (header != null) {
            header.forEach(c::setRequestProperty);
        }
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
