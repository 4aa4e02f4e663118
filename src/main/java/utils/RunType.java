/*
 * Enum with two constants: SERVICE and PROCESS.
 */
package utils;

public enum RunType {
    SERVICE, PROCESS
}
