/*
 * Sends one HTTP POST and returns the response body as text.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * POST 请求，返回响应体
     */
    public static String post(String url, HttpEntity entity) throws IOException {
        // Each call builds and closes its own client, so no connection is kept from one call to
        // the next.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);
            try (CloseableHttpResponse response = client.execute(post)) {
                // The body is read whatever the status code; a charset named by the response wins,
                // and UTF-8 is used otherwise.
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        }
    }
}
