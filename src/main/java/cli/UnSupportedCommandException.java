/*
 * Checked exception with no fields, thrown by UnSupportedCommand.act.
 */
package cli;

public class UnSupportedCommandException extends Exception {
}
