/*
 * Unit checks of Command's static validators, with no CLI run and no I/O.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;

import org.junit.jupiter.api.Test;

/** The rules the commands rest on: port and address checks. */
class CommandTest {

    @Test
    void checkPortTakesMinusOneAsEmptyAndRejectsPortsOutOfRange() {
        // -1 counts as an empty port and gets InvalidParameterException. 65536 gets
        // IllegalArgumentException, and 65535 is returned unchanged.
        assertEquals("Port is empty", assertThrows(InvalidParameterException.class, () -> Command.checkPort(-1)).getMessage());
        assertEquals("Port out of range:65536",
                assertThrows(IllegalArgumentException.class, () -> Command.checkPort(65536)).getMessage());
        assertEquals(65535, Command.checkPort(65535));
    }

    @Test
    void validateIpAndPortChecksThePortFirstThenNeedsAHost() {
        assertEquals("Port is empty",
                assertThrows(InvalidParameterException.class, () -> Command.validateIpAndPort(null, -1)).getMessage());
        // With a valid port, a null host still throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Command.validateIpAndPort(null, 8090));
        Command.validateIpAndPort("10.0.0.7", 8090);
    }
}
