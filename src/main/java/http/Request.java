package http;

/**
 * What an Interceptor takes in.
 */
public interface Request {
}
