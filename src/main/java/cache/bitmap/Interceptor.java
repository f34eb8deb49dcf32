/*
 * Single-method hook that turns a Request into a Response and may fail with an IOException.
 */
package cache.bitmap;

import java.io.IOException;

import http.Request;
import http.Response;

public interface Interceptor {
   Response intercept(Request request) throws IOException;
}
