/*
 * Sends an HTTPS GET built from a base URL plus query parameters and extra headers, and returns
 * the status code and the body as text. The constructor fixes the URL and the parameter map, and
 * addHeader adds headers one at a time, returning this for chaining. execute then builds the query
 * string, opens the connection and reads the whole response as UTF-8. It closes the stream and
 * disconnects on both the success and the failure path.
 */
package net.rentarex;

import logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
    private final String url;
    private final Map params;
    private final Map headers;

    public HttpGetRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        headers = new HashMap();
    }

    /**
     * Keys are appended as given while each value is URL-encoded as UTF-8, and a null value yields
     * an empty value. For example, a map holding a to "x y" and b to null gives a=x+y&b=, in the
     * map's iteration order; an empty map gives the empty string.
     */
    private String buildQuery(Map map) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Iterator iter = map.entrySet().iterator();
        if (!iter.hasNext()) return "";
        Map.Entry entry = (Map.Entry) iter.next();
        sb.append((String) entry.getKey());
        sb.append("=");
        if (entry.getValue() == null) {
            sb.append("");
        } else {
            sb.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            sb.append("&");
            sb.append((String) entry.getKey());
            sb.append("=");
            if (entry.getValue() == null) {
                sb.append("");
            } else {
                sb.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private String appendQuery(String queryString, Map map) throws UnsupportedEncodingException {
        String query = buildQuery(map);
        return query.isEmpty() ? queryString : queryString
                + (queryString.contains("?")
                ? queryString.endsWith("&") ? query : "&" + query
                : "?" + query);
    }

    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        // Reads in 8192-char chunks until the reader reports end of stream with -1.
        char[] cBuf = new char[8192];
        StringBuilder sb = new StringBuilder();
        while (true) {
            int read = reader.read(cBuf);
            if (read == -1) break;
            sb.append(cBuf, 0, read);
        }
        return sb.toString();
    }

    public HttpGetRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpResponse execute() throws IOException {
        String body = null;
        InputStream inputStream = null;
        HttpsURLConnection connection = null;
        int responseCode;
        try {
            String queryString = appendQuery(url, params);
            Logger.getLogger().i("GET Request URL: ".concat(queryString));
            // The cast needs an https URL; for another scheme the resulting exception passes
            // through the catch below and is rethrown.
            connection = (HttpsURLConnection) new URL(queryString).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                connection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
            connection.connect();
            // For error statuses getInputStream throws an IOException, so such responses leave
            // through the catch rather than as an HttpResponse.
            responseCode = connection.getResponseCode();
            inputStream = connection.getInputStream();
            if (inputStream != null) {
                body = readStream(inputStream);
            }
        } catch (Throwable th) {
            // Cleanup happens before the same throwable is rethrown, and precise rethrow keeps the
            // method's declared IOException.
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
        // The body was already read fully into a string, so nothing depends on the connection
        // after it is disconnected.
        if (inputStream != null) {
            inputStream.close();
        }
        connection.disconnect();
        return new HttpResponse(responseCode, body);
    }
}
