/*
 * Stand-in for the Graph API client that the plug-in imports and that no registry serves: a small
 * working replacement with only the members the plug-in calls. It does real HTTP against the base
 * URL in the system property facebook.graph.url (by default the public Graph host); runs and tests
 * point it at the local GraphStandIn.
 */
package com.sonymobile.facebook.proxy.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Graph API client: GET of a path with parameters and an optional validator, and form POST.
 */
public class FacebookProxy {
    private static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com/";

    /**
     * The answer of one request. A 304 is a success without content that keeps the sent etag.
     */
    public static class GraphResponse {
        public boolean success;
        public String content;
        public String etag;
        public int responseCode;
    }

    public GraphResponse getGraphRequest(String path, Map<String, String> params, String etag,
            String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                baseUrl() + path + "?" + encode(params, token)).openConnection();
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        return read(connection, etag);
    }

    public GraphResponse post(String path, Map<String, String> params, String token)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path)
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(encode(params, token).getBytes(StandardCharsets.UTF_8));
        }
        return read(connection, null);
    }

    private static String baseUrl() {
        return System.getProperty("facebook.graph.url", DEFAULT_GRAPH_URL);
    }

    private static String encode(Map<String, String> params, String token) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
            }
        }
        return query.append("access_token=").append(URLEncoder.encode(token, "UTF-8")).toString();
    }

    private static GraphResponse read(HttpURLConnection connection, String etag)
            throws IOException {
        GraphResponse response = new GraphResponse();
        try {
            response.responseCode = connection.getResponseCode();
            if (response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                response.success = true;
                response.etag = etag;
            } else if (response.responseCode / 100 == 2) {
                response.success = true;
                response.content = readAll(connection.getInputStream());
                response.etag = connection.getHeaderField("ETag");
            } else {
                response.content = readAll(connection.getErrorStream());
            }
        } finally {
            connection.disconnect();
        }
        return response;
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
