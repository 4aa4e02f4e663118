/*
 * Unchecked exception with no message or fields of its own.
 */
package cli;

public class DaemonIsNotRunningException extends RuntimeException {
}
