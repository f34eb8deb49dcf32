package http;

/**
 * What an Interceptor gives back for a Request.
 */
public interface Response {
}
