/*
 * Posts a JSON body to a URL and returns the response text, never throwing: a non-200 status or
 * any exception becomes a string starting with "error:", so callers must test that prefix.
 */
package kd.mpscmm.msplan.mservice.service.check;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP POST调用工具：返回响应内容，调用失败时返回以"error:"开头的错误信息
 */
public class HttpPostUtils {

    private static final Log log = LogFactory.getLog(HttpPostUtils.class);

    public static String sendPost(String url, String body) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        // Both the client and the response are closed by try-with-resources on every path.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            // A response with no entity yields an empty body rather than null.
            String content = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                // A 500 reply with body "x" returns "error:500 x".
                return "error:" + status + " " + content;
            }
            return content;
        } catch (Exception e) {
            log.error("HttpPostUtils.sendPost error:" + e.getMessage());
            // Only the message is logged, without the stack trace.
            return "error:" + e.getMessage();
        }
    }
}
