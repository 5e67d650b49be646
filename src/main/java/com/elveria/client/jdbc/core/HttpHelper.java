package com.elveria.client.jdbc.core;

import cz.shade.org.apache.http.client.methods.CloseableHttpResponse;
import cz.shade.org.apache.http.client.methods.HttpPost;
import cz.shade.org.apache.http.entity.ContentType;
import cz.shade.org.apache.http.entity.StringEntity;
import cz.shade.org.apache.http.impl.client.CloseableHttpClient;
import cz.shade.org.apache.http.impl.client.HttpClients;
import cz.shade.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP connection pool a connection uses to reach the lakehouse gateway, sized by the URL key
 * httppoolsize. Serializable, as the CZConnectContext holding it is: the pool itself is made on
 * first use.
 */
public class HttpHelper implements Serializable {
    private static final long serialVersionUID = 1L;
    static final String TOKEN_HEADER = "token";
    private final int poolSize;
    private transient CloseableHttpClient client;

    public HttpHelper(int poolSize) {
        this.poolSize = poolSize;
    }

    /**
     * POSTs a JSON body, with the token in TOKEN_HEADER unless it is empty, and returns the body of
     * the answer; an answer other than 200 fails.
     */
    String post(String url, String json, String token) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        if (token != null && !token.isEmpty()) {
            post.setHeader(TOKEN_HEADER, token);
        }
        try (CloseableHttpResponse response = client().execute(post)) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(url + " answered http " + response.getStatusLine().getStatusCode() + ": " + body);
            }
            return body;
        }
    }

    private synchronized CloseableHttpClient client() {
        if (client == null) {
            client = HttpClients.custom().setMaxConnTotal(poolSize).setMaxConnPerRoute(poolSize).build();
        }
        return client;
    }

    synchronized void close() throws IOException {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
