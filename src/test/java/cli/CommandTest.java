package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;

import org.junit.jupiter.api.Test;

/** The rules the commands rest on: port and address checks, command words and status codes. */
class CommandTest {

    @Test
    void checkPortTakesMinusOneAsEmptyAndRejectsPortsOutOfRange() {
        assertEquals("Port is empty", assertThrows(InvalidParameterException.class, () -> Command.checkPort(-1)).getMessage());
        for (int port : new int[] {-2, 65536}) {
            assertEquals("Port out of range:" + port,
                    assertThrows(IllegalArgumentException.class, () -> Command.checkPort(port)).getMessage());
        }
        assertEquals(0, Command.checkPort(0));
        assertEquals(65535, Command.checkPort(65535));
    }

    @Test
    void validateIpAndPortChecksThePortFirstThenNeedsAHost() {
        assertEquals("Port is empty",
                assertThrows(InvalidParameterException.class, () -> Command.validateIpAndPort(null, -1)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Command.validateIpAndPort(null, 8090));
        Command.validateIpAndPort("10.0.0.7", 8090);
    }

    @Test
    void commandWordsMatchWhateverTheirCaseAndUnknownOnesAreNotSupported() {
        assertEquals(Command.COMMANDS.START_RDB, Command.COMMANDS.find("START_RDB"));
        assertEquals(Command.COMMANDS.FETCH_IOS_SYMBOLS, Command.COMMANDS.find("Fetch-iOS-Symbols"));
        assertEquals(Command.COMMANDS.NOT_SUPPORTED, Command.COMMANDS.find("start_rdb2"));
        assertEquals(Command.COMMANDS.NOT_SUPPORTED, Command.COMMANDS.find(null));
    }

    @Test
    void statusCodesAndUnknownCodes() {
        assertEquals(-10, Command.Status.ERR_INVALID_COMMAND.getCode());
        assertEquals(-11, Command.Status.ERR_INVALID_PARAMETER.getCode());
        assertEquals(-100, Command.Status.ERR_OPERATION_FAILED.getCode());
        assertEquals(Command.Status.ERR_TIMEOUT, Command.Status.find(-12));
        assertEquals(Command.Status.ERR_INVALID_COMMAND, Command.Status.find(7));
    }
}
