/*
 * Creates a fresh HttpGetRequest from a URL and a parameter map on each call.
 */
package net.rentarex;

import java.util.Map;

public class HttpRequestFactory {
    public HttpGetRequest create(String url, Map params) {
        return new HttpGetRequest(url, params);
    }
}
