/*
 * Stand-in for the SDK's HTTP helper: a real POST of the body as form fields through Apache
 * HttpClient. The timeouts are in seconds; a status other than 2xx throws.
 */
package kd.sdk.bos.util.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class HttpClient {
    private HttpClient() {
    }

    public static String post(String url, Map<String, String> headers, Map<String, Object> body, int connTimeout,
        int readTimeout) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connTimeout * 1000)
            .setSocketTimeout(readTimeout * 1000).build();
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        List<NameValuePair> fields = new ArrayList<>();
        if (body != null) {
            body.forEach((k, v) -> fields.add(new BasicNameValuePair(k, v == null ? null : String.valueOf(v))));
        }
        post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
            CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(),
                StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + ": " + text);
            }
            return text;
        }
    }
}
