package internal;

/**
 * Handed to a BroadcastRegistration and kept there for its subclasses. It has no members yet.
 */
public class ServiceLogger {
}
